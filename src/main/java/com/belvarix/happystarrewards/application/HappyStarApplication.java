/*
 * Holds app-wide state for a tabbed UI. Tab activities and the TabHost register themselves here,
 * and the registry keeps only weak references to them. Navigation methods pick a tab by index (0
 * check-in, 1 rewards, 2 maps, 3 menu, 4 extras, 5 settings) and then call into the registered
 * activity for that tab to choose a screen. showResolve and logOut post their work through a
 * Handler so that callers on other threads can use them. onCreate installs a crash handler that
 * logs the crash and reports it to analytics before passing it on to the previous default handler.
 */
package com.belvarix.happystarrewards.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.belvarix.happystarrewards.Logging;
import com.belvarix.happystarrewards.activity.CheckInActivity;
import com.belvarix.happystarrewards.activity.ExtrasActivity;
import com.belvarix.happystarrewards.activity.ResolveGenerator;
import com.belvarix.happystarrewards.activity.RewardsActivity;
import com.belvarix.happystarrewards.activity.SettingsActivity;
import com.belvarix.happystarrewards.model.SMIL;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class HappyStarApplication extends Application{
	/**
	 * Set by the constructor, so it is null until the platform creates the application object;
	 * getContext and getInstance return it as is.
	 */
	private static HappyStarApplication instance = null;
	/**
	 * Created along with the application object, so it is bound to the looper of the constructing
	 * thread; showResolve and logOut run their tab and activity calls there.
	 */
	private Handler handler = new Handler();
	public boolean appShouldFinish = true;
	
	public static final String APP_NAME = "HappyStarApplication";
	
	/**
	 * showView handles only some of these values; NONE, CHECKIN, RESOLVE and REDEMPTION reach its
	 * default case and do nothing.
	 */
	public enum ViewRegistry {NONE,CHECKIN,RESOLVE,REWARDS,REDEMPTION,MAPS,MENU,EXTRAS,HAPPYSTARLIVE,MOVIES,FAQ,STATUS,TOURWHEEL,SETTINGS_MY_NETWORKS,SETTINGS_ALERTS};
	public enum Brand {CARLS, HARDEES, NONE};
	
	/**
	 * Each reference is null until its register method runs, and get() returns null once the
	 * activity has been collected, so callers test both before use.
	 */
	private WeakReference<CheckInActivity> checkInActivity = null;
	private WeakReference<RewardsActivity> rewardsActivity = null;
	private WeakReference<ExtrasActivity> extrasActivity = null;
	private WeakReference<TabHost> tabHost = null;
	private WeakReference<SettingsActivity> settingsActivity = null;
	
	public HappyStarApplication() {
		super();
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}
	public static HappyStarApplication getInstance() {
		return instance;
	}
	
	/**
	 * Stores the check-in activity that showResolve, showCheckIn and logOut drive.
	 */
	public void registerResolveActivity(CheckInActivity activity) {
		checkInActivity = new WeakReference<CheckInActivity>(activity);
	}
	
	public void registerRewardsActivity(RewardsActivity activity) {
		rewardsActivity = new WeakReference<RewardsActivity>(activity);
	}
	
	public void registerExtrasActivity(ExtrasActivity activity) {
		extrasActivity = new WeakReference<ExtrasActivity>(activity);
	}

	public void registerTabHost(TabHost host) {
		tabHost = new WeakReference<TabHost>(host);
	}
	
	public void registerSettingsActivity(SettingsActivity activity) {
		settingsActivity = new WeakReference<SettingsActivity>(activity);
	}
	
	public void showSettings() {
		// Index 5 is the same settings tab that the SETTINGS_ cases of showView select.
		tabHost.get().setCurrentTab(5);
	}
	
	public void showResolve(final ResolveGenerator gen) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The checks run when the posted task executes, not when showResolve is called,
				// because the references can be cleared in between.
				if(checkInActivity != null && tabHost != null && 
				   checkInActivity.get() != null && tabHost.get() != null) {
					checkInActivity.get().displayResolve(gen);
					tabHost.get().setCurrentTab(0);
				}
			}
		});
	}
	
	public void showCheckIn() {
		if(checkInActivity.get() != null && tabHost.get() != null) {
			tabHost.get().setCurrentTab(0);
			// Fakes a back press on the check-in activity after switching to tab 0.
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
			checkInActivity.get().onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
	}
	
	public void logOut(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(checkInActivity.get() != null && tabHost.get() != null) {
					//Stop the current activity, then log out
		            KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
					// The back press runs first so the check-in activity leaves its current screen
					// before it is told to log out.
					checkInActivity.get().onKeyDown(KeyEvent.KEYCODE_BACK, event);
					tabHost.get().setCurrentTab(0);
					checkInActivity.get().logOut(message);
				}
			}
		});
	}
	
	public void showLocator() {
		if(tabHost.get() != null) {
			tabHost.get().setCurrentTab(2);	
		}
	}
	
	public void showView(ViewRegistry view) {
		if(tabHost != null && tabHost.get() != null) {
			// Each case selects a tab and then asks that tab's activity for a screen; for example,
			// MOVIES selects tab 4 and then calls showVideos. Only tabHost is null-checked before
			// the switch.
			switch(view) {
			case REWARDS:
				tabHost.get().setCurrentTab(1);
				rewardsActivity.get().showSavedRewards();
				break;
			case MAPS:
				tabHost.get().setCurrentTab(2);
				break;
			case MENU:
				tabHost.get().setCurrentTab(3);
				break;
			case EXTRAS:
				tabHost.get().setCurrentTab(4);
				extrasActivity.get().showMainMenu();
				break;
			case HAPPYSTARLIVE:
				tabHost.get().setCurrentTab(4);
				extrasActivity.get().showHappyStarLive();
				break;
			case MOVIES:
				tabHost.get().setCurrentTab(4);
				extrasActivity.get().showVideos();
				break;
			case FAQ:
				tabHost.get().setCurrentTab(4);
				extrasActivity.get().showFAQs();
				break;
			case STATUS:
				tabHost.get().setCurrentTab(1);
				rewardsActivity.get().showMyStatus();
				break;
			case TOURWHEEL:
				tabHost.get().setCurrentTab(1);
				rewardsActivity.get().showWheelOfAwesome();
				break;
			case SETTINGS_MY_NETWORKS:
				tabHost.get().setCurrentTab(5);
				settingsActivity.get().showMyNetworks();
				break;	
			case SETTINGS_ALERTS:
				tabHost.get().setCurrentTab(5);
				settingsActivity.get().showAlerts();
				break;
			default:
				break;
			}
		}
	}
	
	@Override
    public void onCreate() {
            super.onCreate();
            // Wraps the current default handler so that the platform's normal crash handling still
            // runs after reporting.
            Thread.setDefaultUncaughtExceptionHandler(new HappyStarExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }
	 
	@Override
    public void onTerminate() {
            super.onTerminate();
    }
	 
    @Override
    public void onLowMemory() {
            super.onLowMemory();
            // Frees cached images when the system is short on memory.
            SMIL.getInstance().flushImageCache();
    }
    
	public class HappyStarExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler oldHandler;

        HappyStarExceptionHandler(Thread.UncaughtExceptionHandler oldHandler) {
                this.oldHandler = oldHandler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
        		Logging.logCrashReport(e);
        		Map<String,String> parameters = new HashMap<String,String>();	
        		// String.valueOf turns a missing cause into the text "null" instead of failing.
        		parameters.put("reason", e.getMessage());
        		parameters.put("kind", e.getClass().getSimpleName());
        		parameters.put("cause", String.valueOf(e.getCause()));
        		FlurryAgent.onEvent("crash", parameters);

                // Passes the crash on to the handler that was installed before this one.
                this.oldHandler.uncaughtException(t, e);
        }
    }
}
