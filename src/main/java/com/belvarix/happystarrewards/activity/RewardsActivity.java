/*
 * Drives the rewards screen, a ViewFlipper whose child 0 is a three-entry menu list, child 1 the
 * member status panel and child 2 the saved-rewards list. The State field follows which child is
 * showing, so the Back key can return to the menu and every entry into a panel sets both together.
 * Profile and saved-reward data arrive through SMIL callbacks that fill the text views or hand a
 * new list to SavedRewardsListAdapter. The adapter's row clicks come back here and lead to the
 * redeem, check-in-required or delete dialogs; redemption and the wheel preview run as separate
 * activities.
 */
package com.belvarix.happystarrewards.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvarix.happystarrewards.BuildSupportEmail;
import com.belvarix.happystarrewards.Datum;
import com.belvarix.happystarrewards.Logging;
import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.Profile;
import com.belvarix.happystarrewards.model.Reward;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;
import com.belvarix.happystarrewards.wheel.WOAActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class RewardsActivity extends ListActivity
{
    /**
     * Mirrors the flipper: MENU is child 0, MY_STATUS child 1 and SAVED_REWARDS child 2;
     * REDEEMING_REWARD is set only when RedemptionActivity is launched, and onResume puts the
     * state back to MENU.
     */
    private enum State
    {
        MENU,
        MY_STATUS,
        SAVED_REWARDS,
        TOUR_WHEEL,
        REDEEMING_REWARD
    }
    
    protected static final int CONTEXTMENU_DELETEITEM = 0;
    
    private static final int REDEEM_REWARD = 100;
    
    private State state;
    
    private ViewFlipper flipper;
    
    private TextView txtCheckins;
    
    private TextView txtNeeded;
    
    private TextView txtSpins;
    
    private TextView txtRedeemed;
    
    private TextView txtSaved;
    
    private TextView txtLastLocation;
    
    private TextView txtMemberSince;
    
    private ListView lvRewards;
    
    private SavedRewardsListAdapter rewardsAdapter;
    
    private BasicListAdapter mainAdapter;
    
    /**
     * Once a load succeeds this is the same list object the adapter holds, so its indexes match
     * the button tags the adapter sets. It is null before the first load completes and again from
     * each onResume until the reload answers.
     */
    private ArrayList<Reward> rewards;
    
    private Profile profile;
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Registers this instance with the application object before any view exists.
        HappyStarApplication.getInstance()
            .registerRewardsActivity( this );
        
        state = State.MENU;
        
        setContentView( R.layout.rewards_flipper );
        
        flipper = (ViewFlipper) findViewById( R.id.flipper );
        
        LockableListView lv;
        lv = (LockableListView) getListView();
        // The menu has only three fixed entries, so scrolling is turned off on the main list.
        lv.setScrollingEnabled( false );
        
        txtCheckins = (TextView) findViewById( R.id.checkin_count );
        txtNeeded = (TextView) findViewById( R.id.needed_count );
        txtSpins = (TextView) findViewById( R.id.text_spins );
        txtRedeemed = (TextView) findViewById( R.id.text_redeemed );
        txtSaved = (TextView) findViewById( R.id.text_saved_rewards );
        txtLastLocation = (TextView) findViewById( R.id.text_location );
        txtMemberSince = (TextView) findViewById( R.id.text_member_since );
        
        lvRewards = (ListView) findViewById( R.id.rewards_list );
        
        // Passing null makes the adapter start with its own empty list. The listener reads the row
        // index from the button tag, which the adapter sets only on real reward rows; the empty
        // check below runs before that tag is used, so the placeholder row does nothing.
        rewardsAdapter = new SavedRewardsListAdapter( this, null, new View.OnClickListener()
        {
            public void onClick( View v )
            {
                Integer position = (Integer) v.getTag();
                if ( rewards == null || rewards.size() == 0 )
                {
                    return;
                }
                
                // Redeeming is allowed only while SMIL reports a check-in; otherwise the user is
                // offered the locator or check-in instead.
                if ( SMIL.checkedIn )
                {
                    showRedemptionConfirmationDialog( rewards.get( position ) );
                }
                else
                {
                    showCheckInRequiredDialog();
                }
            }
        } );
        
        // The long-click listener is a public field read by the adapter when it creates a reward
        // row, so it must be set before the list first draws rows.
        rewardsAdapter.longClickListener = new View.OnLongClickListener()
        {
            public boolean onLongClick( View v )
            {
                // Checked before reading the tag because the placeholder row shown for an empty
                // list has no Integer tag.
                if ( rewards == null || rewards.size() == 0 )
                {
                    return true;
                }
                Integer position = (Integer) v.getTag();
                showDeleteRewardDialog( rewards.get( position ), position );
                return true;
            }
        };
        
        lvRewards.setAdapter( rewardsAdapter );
        
        lvRewards.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
        
        // The three strings are the menu entries in order; the header and footer views added below
        // shift their list positions to 1, 2 and 3.
        mainAdapter = new BasicListAdapter( this, new ArrayList<String>(
            Arrays.asList( new String[] { "My Happy Star Rewards\u2122 Status", "My Saved Rewards",
                    "Preview the Wheel of Awesome\u2122" } ) ) );
        
        // Header and footer are added as non-selectable rows, and they must be added before
        // setListAdapter, which is why the adapter is set last.
        getListView().addHeaderView( mainAdapter.getHeaderView(), null, false );
        getListView().addFooterView( mainAdapter.getFooterView(), null, false );
        
        setListAdapter( mainAdapter );
    }
    
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );
        
        menu.setHeaderTitle( "Context Menu" );
        menu.add( 0, v.getId(), CONTEXTMENU_DELETEITEM, "Action 1" );
        menu.add( 0, v.getId(), CONTEXTMENU_DELETEITEM, "Action 2" );
        
    }
    
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        return true;
    }
    
    @Override
    public void onListItemClick( ListView l, View v, int position, long id )
    {
        flipper.setInAnimation( ViewAnimations.inFromRightAnimation() );
        flipper.setOutAnimation( ViewAnimations.outToLeftAnimation() );
        
        // Position 0 is the header view, so 1 opens the status panel, 2 the saved rewards and 3
        // the wheel preview; any other position, such as the footer, is ignored.
        if ( position == 1 )
        {
            loadMyStatusData();
            flipper.setDisplayedChild( 1 );
            state = State.MY_STATUS;
            
            SMIL smil = SMIL.getInstance();
            smil.trackEvent( "Page Visits", "My Profile" );
        }
        else if ( position == 2 )
        {
            // Scrolls the saved-rewards list back to its top before the fresh data arrives.
            lvRewards.setSelection( 0 );
            loadSavedRewardsData();
            flipper.setDisplayedChild( 2 );
            state = State.SAVED_REWARDS;
        }
        else if ( position == 3 )
        {
            // The wheel opens as its own activity, so the flipper and state are left unchanged.
            loadWheelOfAwesome();
            SMIL.getInstance().trackEvent( "Page Visits", "preview wheel" );
            
        }
        
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Clearing the animations makes the jump back to the menu instant rather than sliding.
        flipper.setInAnimation( null );
        flipper.setOutAnimation( null );
        flipper.setDisplayedChild( 0 );
        state = State.MENU;
        
        // Dropping the old list before reloading means taps on stale rows fall into the empty
        // check until the new saved rewards arrive.
        rewards = null;
        rewardsAdapter.setRewardsList( new ArrayList<Reward>() );
        loadSavedRewardsData();
        
        // The whole flipper container slides in from the right each time the screen resumes;
        // clearAnimation and reset restart the animation even if a previous one was still set.
        View flipperParent = (View) flipper.getParent();
        flipperParent.clearAnimation();
        Animation animation = ViewAnimations.inFromRightAnimation();
        animation.reset();
        flipperParent.startAnimation( animation );
        
    }
    
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean handled = false;
        if ( keyCode == KeyEvent.KEYCODE_MENU )
        {
            HappyStarApplication.getInstance()
                .showSettings();
            handled = true;
        }
        else if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // Back on the menu is consumed and does nothing, so the default Back handling, which
            // would finish the activity, never runs.
            if ( state == State.MENU )
            {
                //NO OP
                handled = true;
            }
            else
            {
                // From any panel, Back slides to the menu in the reverse direction of the forward
                // navigation.
                flipper.setInAnimation( ViewAnimations.inFromLeftAnimation() );
                flipper.setOutAnimation( ViewAnimations.outToRightAnimation() );
                flipper.setDisplayedChild( 0 );
                state = State.MENU;
                handled = true;
            }
        }
        else
        {
            handled = super.onKeyDown( keyCode, event );
        }
        
        return handled;
    }
    
    
    /**
     * Same steps as choosing the saved-rewards menu entry, but callable from outside the list
     * click, without scrolling the list to the top or tracking a page visit.
     */
    public void showSavedRewards()
    {
        loadSavedRewardsData();
        flipper.setInAnimation( ViewAnimations.inFromRightAnimation() );
        flipper.setOutAnimation( ViewAnimations.outToLeftAnimation() );
        flipper.setDisplayedChild( 2 );
        state = State.SAVED_REWARDS;
    }
    
    
    public void showWheelOfAwesome()
    {
        loadWheelOfAwesome();
    }
    
    
    /**
     * Same steps as choosing the status menu entry, without the tracking event.
     */
    public void showMyStatus()
    {
        loadMyStatusData();
        flipper.setInAnimation( ViewAnimations.inFromRightAnimation() );
        flipper.setOutAnimation( ViewAnimations.outToLeftAnimation() );
        flipper.setDisplayedChild( 1 );
        state = State.MY_STATUS;
    }
    
    
    /**
     * Shows three choices: Locator opens the store locator, Check-In opens the check-in screen and
     * Report Error opens an email chooser.
     */
    private void showCheckInRequiredDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder( this );
        dialog.setTitle( "OOPS!" );
        dialog.setMessage( "You need to be checked-in to redeem this reward.  Check in now or use the store locator to find a restaurant near you." );
        dialog
            .setPositiveButton( "Locator", new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    HappyStarApplication.getInstance()
                        .showLocator();
                    dialog.dismiss();
                }
            } );
        dialog
            .setNegativeButton( "Check-In", new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    HappyStarApplication.getInstance()
                        .showCheckIn();
                    dialog.dismiss();
                }
            } )
            .setNeutralButton( "Report Error",  new DialogInterface.OnClickListener() 
            {
                                 
                public void onClick(DialogInterface dialog, int id) 
                {
                    // Builds a plain-text email whose body is the device report from
                    // BuildSupportEmail, also written to the debug log, and lets the user pick the
                    // mail app through a chooser.
                    Intent MailCKESupport = new Intent(Intent.ACTION_SEND);
                    
                      BuildSupportEmail getPhonedata = new BuildSupportEmail();
                      String phonedata = getPhonedata.EmailBody();
                      
                      Log.d("phonedata:" ,phonedata);
                    MailCKESupport.setType("text/plain");
                    MailCKESupport.putExtra(Intent.EXTRA_EMAIL,
                      new String[] { "support@mailhost.example" });
                    MailCKESupport.putExtra(Intent.EXTRA_SUBJECT,
                      "Error Report - Happy Star Rewards");
                    MailCKESupport.putExtra(Intent.EXTRA_TEXT, phonedata);
                    RewardsActivity.this.startActivity(Intent.createChooser(MailCKESupport, "Send Email with :"));
                    
                       }
                     });

        
        
        dialog.show();
    }
    
    /**
     * The index is the reward's position in the rewards list, taken from the button tag by the
     * long-click listener.
     */
    private void showDeleteRewardDialog( final Reward r, final int index )
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder( this );
        dialog.setTitle( "Delete " + r.title );
        dialog
            .setMessage( "Are you sure you want to permanently delete this reward?" );
        dialog
            .setPositiveButton( "Delete", new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                    // Removes from the shared list in place and then passes it back through
                    // setRewardsList so the adapter refreshes the recovered ids and the heading;
                    // deleting the last reward switches the heading to its empty-list text and the
                    // placeholder row.
                    rewards.remove( index );
                    rewardsAdapter.setRewardsList( rewards );
                    rewardsAdapter.notifyDataSetChanged();
                    // The server-side delete is requested only after the local list has already
                    // changed.
                    SMIL.getInstance()
                        .deleteSavedReward( r );
                    
                }
            } );
        dialog
            .setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                }
            } );
        dialog.show();
    }
    
    
    /**
     * Titles the dialog with the reward's title and description, and picks the message and
     * positive label from the reward's type and in-progress flag.
     */
    private void showRedemptionConfirmationDialog( final Reward r )
    {
        AwesomeDialog.Builder dialog = new AwesomeDialog.Builder( this );
        dialog
            .setTitle( new StringBuilder().append( r.title )
                .append( "\n" )
                .append( r.description )
                .toString() );
        String posButtonText = "Redeem";
        // REDEEMABLE rewards get the premium-prize message; all other rewards use the coupon
        // messages below.
        if ( r.type == Reward.RewardType.REDEEMABLE )
        {
            dialog
                .setMessage( "Redeeming premium prizes like the one\n"
                    + "you've won require additional information.\n"
                    + "You can enter it now or save it for later." );
        }
        else
        {
            
            // A reward already marked in progress shows Resume instead of Redeem, but both buttons
            // lead to the same redemption launch.
            if( r.inProgress )
            {
                posButtonText = "Resume";
                dialog
                .setMessage( "You are in the process of redeeming this coupon." );
            }
            else
            {
                dialog
                    .setMessage( "Once you click 'Redeem' you will have\n"
                        + "30 minutes to redeem this offer." );
            }
        }
        dialog
            .setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                }
            } );
        dialog
            .setPositiveButton( posButtonText, new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                    launchRedemptionSequence( r );
                }
            } );
        dialog.show();
    }
    
    
    /**
     * Starts RedemptionActivity with the reward and a source tag, so Reward must be Serializable
     * or Parcelable for putExtra to accept it.
     */
    private void launchRedemptionSequence( Reward reward )
    {
        state = State.REDEEMING_REWARD;
        Intent intent = new Intent( this, RedemptionActivity.class );
        intent.putExtra( "source", "SAVED_REWARDS" );
        intent.putExtra( "reward", reward );
        startActivity( intent );
        
        // The id is turned into a String for the cache call, which takes the id in that form.
        SMIL.getInstance()
            .removeRecoveredPrizeIdFromCache( String.valueOf( reward.id ) );
        // Marks only this in-memory Reward; the next confirmation dialog for the same object then
        // offers Resume.
        reward.inProgress = true;
    }
    
    
    /**
     * Fetches the profile asynchronously; only a success result fills the status views.
     */
    private void loadMyStatusData()
    {
        SMIL.getInstance()
            .getUserProfile( new SMILRequestor()
            {
                public void processResult( Hashtable<String, Object> result )
                {
                    if ( result.containsKey( "error" ) )
                    {
                        // On error a blank Profile is stored and the status views keep whatever
                        // they showed before.
                        profile = new Profile();
                    }
                    else if ( result.containsKey( "success" ) )
                    {
                        profile = (Profile) result.get( "success" );
                        populateControlsWithProfile( profile );
                    }
                }
            } );
    }
    
    /**
     * Replaces the adapter's rows and the rewards field with the same list on success, and logs
     * what was received.
     */
    private void loadSavedRewardsData()
    {
        SMIL.getInstance()
            .getSavedRewards( new SMILRequestor()
            {
                @SuppressWarnings("unchecked")
                public void processResult( Hashtable<String, Object> result )
                {
                    // The log record is built and sent on every answer, so an error or an empty
                    // list still produces an INFO entry with no prize entries.
                    Datum savedrewardsDatum = new Datum( "save_rewards", "perceived_rewards" ); 
                    if ( result.containsKey( "error" ) == false )
                    {
                        if ( result.containsKey( "success" ) )
                        {
                            // The unchecked cast assumes the success value is a list of Reward
                            // objects.
                            ArrayList<Reward> newRewards = (ArrayList<Reward>) result.get( "success" );
                            rewardsAdapter.setRewardsList( newRewards );
                            rewards = newRewards;
                            for(int x=0;x<newRewards.size();x++)
                            {
                                Log.d("result", "prize title: "+newRewards.get(x).title);
                                savedrewardsDatum.addDatum( new Datum( "result", "prize id: " + newRewards.get(x).id ) );
                                savedrewardsDatum.addDatum( new Datum( "result", "prize title: " + newRewards.get(x).title ) );
                            }
                        }
                    }
                    Logging.logDatum( Logging.InsightType.INSIGHT_527, Logging.ErrorLevel.INFO, savedrewardsDatum ); 
                    
                }
                
            } );
    }
    
    
    /**
     * Copies the profile's counters into the status panel, derives the check-ins needed for the
     * next spin and formats the membership date.
     */
    private void populateControlsWithProfile( Profile profile )
    {
        txtCheckins.setText( String.valueOf( profile.totalCheckIns ) );
        
        int visits = profile.totalCheckIns;
        
        if ( visits > 0 )
        {
            int checkins_per_spin = 4;
            // Four check-ins earn a spin, counted from the first visit. For 1 visit this gives 4 -
            // (0 % 4) = 4, for 4 visits 4 - (3 % 4) = 1, and for 5 visits 4 - (4 % 4) = 4 again.
            int visitsUntilNextSpin = checkins_per_spin - ( ( visits - 1 ) % checkins_per_spin );
            
            txtNeeded.setText( String.valueOf( visitsUntilNextSpin ) );
        }
        else
        {
            // With no check-ins yet the panel shows 1 as the number needed.
            txtNeeded.setText( "1" );
        }
        
        txtSpins.setText( String.valueOf( profile.spinsCompleted ) );
        txtRedeemed.setText( String.valueOf( profile.rewardsRedeemed ) );
        txtSaved.setText( String.valueOf( profile.rewardsSaved ) );
        
        txtLastLocation.setText( profile.lastCheckinLocation );
        
        SimpleDateFormat memberSinceFormat = new SimpleDateFormat( "MMMM d, yyyy" );
        // A null join date leaves the member-since text unchanged instead of formatting it.
        if ( profile.memberSince != null )
        {
            String strSince = memberSinceFormat.format( profile.memberSince );
            txtMemberSince.setText( "Member Since " + strSince );
        }
    }
    
    
    /**
     * Clears SMIL's image cache before the wheel starts loading its own images.
     */
    protected void loadWheelOfAwesome()
    {
        SMIL.getInstance()
            .flushImageCache();
        Intent intent = new Intent( this, WOAActivity.class );
        // canSpin is false, so the wheel opens as a preview from this screen.
        intent.putExtra( "canSpin", false );
        startActivity( intent );
    }
    
}
