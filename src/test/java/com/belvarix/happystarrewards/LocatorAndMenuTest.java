/*
 * Drives the launcher's locator and menu tabs under Robolectric against the test server, checking
 * what the user sees and which requests and intents result. Locator tests reach tab 2 through
 * locator(), which waits for a pin overlay. They tap pins by turning a map point into screen
 * pixels, run searches through the search dialog, and switch the network and location providers to
 * reach each error message. Menu tests reach tab 3 through menu(), which first waits for both
 * stored menu files, then click list rows, press back or D-pad keys, and read the window's text.
 * storedMenu asks the SMIL singleton for a brand's menu directly, without going through the
 * screens.
 */
package com.belvarix.happystarrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.belvarix.happystarrewards.activity.HappyStarRewards;
import com.belvarix.happystarrewards.activity.LocatorActivity;
import com.belvarix.happystarrewards.activity.MenuActivity;
import com.belvarix.happystarrewards.application.HappyStarApplication.Brand;
import com.belvarix.happystarrewards.model.MenuCategory;
import com.belvarix.happystarrewards.model.SMIL;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 12 (locator, tab 2) and 13 (menu, tab 3). */
public class LocatorAndMenuTest extends AppTest {

	// ---------------------------------------------------------------------------------------------
	// Locator

	/** The launcher on the locator tab, its map showing the nearest stores' pins. */
	private LocatorActivity locator(HappyStarRewards launcher) throws InterruptedException {
		// Pops one queued started-activity intent left over from the launch, so the later
		// directions check reads the intent the locator itself starts.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		launcher.getTabHost().setCurrentTab(2);
		LocatorActivity loc = (LocatorActivity) launcher.getCurrentActivity();
		MapView map = (MapView) loc.findViewById(R.id.mapView);
		// Returns only once a pin overlay exists with at least one item, so callers can use
		// pins(map) without a null check.
		waitFor(() -> pins(map) != null && pins(map).size() > 0);
		return loc;
	}

	/**
	 * Scans the overlays in order and returns the first ItemizedOverlay, which the tests treat as
	 * the store pins; null while none has been added yet.
	 */
	private static ItemizedOverlay<?> pins(MapView map) {
		for (Overlay o : map.getOverlays())
			if (o instanceof ItemizedOverlay)
				return (ItemizedOverlay<?>) o;
		return null;
	}

	/** A finger on the map where the point is shown. */
	private static void tapMap(MapView map, GeoPoint p) throws InterruptedException {
		GeoPoint c = map.getMapCenter();
		// Linear projection: the offset from the centre in microdegrees times pixels per
		// microdegree, added to the view's centre; casting to float first keeps the product from
		// overflowing int and avoids integer division. For example, a 480 px map spanning 48000
		// microdegrees puts a point 10000 east of centre at 240 + 10000*480/48000 = 340 px.
		float x = map.getWidth() / 2f + (float) (p.getLongitudeE6() - c.getLongitudeE6()) * map.getWidth() / map.getLongitudeSpan();
		// Subtracted because screen y grows downward while latitude grows northward.
		float y = map.getHeight() / 2f - (float) (p.getLatitudeE6() - c.getLatitudeE6()) * map.getHeight() / map.getLatitudeSpan();
		long t = SystemClock.uptimeMillis();
		// Down and up at the same spot, 50 ms apart and sharing one down time, make a tap rather
		// than a drag; the settle lets the pin's dialog appear.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Start.settle(300);
	}

	/** Types the term into the search dialog and sends it; returns the dialog that answers. */
	private static AlertDialog search(LocatorActivity loc, String term) throws InterruptedException {
		tap(loc.findViewById(R.id.btn_map_search));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms the button opened the search prompt before typing into its field.
		assertEquals("Search by Address, Zip, or City:", shadowOf(dialog).getMessage());
		((EditText) dialog.findViewById(R.id.edit_search_location)).setText(term);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The answer is the first dialog that is neither the search prompt nor a progress dialog,
		// so the wait ends only after the search has completed and a result list or error is
		// showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * One title per line, each with a trailing newline and in overlay order, so a startsWith check
	 * fixes the order of the leading pins.
	 */
	private static String titles(ItemizedOverlay<?> pins) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pins.size(); i++)
			sb.append(pins.getItem(i).getTitle()).append('\n');
		return sb.toString();
	}

	@Test
	public void locatorShowsNearestStoresSearchesAndGivesDirections() throws Exception {
		HappyStarRewards launcher = launch();
		LocatorActivity loc = locator(launcher);
		MapView map = (MapView) loc.findViewById(R.id.mapView);
		ItemizedOverlay<?> pins = pins(map);
		// The joined titles serve as the failure message, so a wrong order shows the whole list.
		assertTrue(titles(pins), titles(pins).startsWith("Carl's Jr. #1301\nHardee's #1303\n"));
		// Compared in microdegrees truncated to int, as GeoPoint stores them; for example, 38.44
		// becomes 38440000.
		waitFor(() -> map.getMapCenter().getLatitudeE6() == (int) (Start.LAT * 1E6));
		Start.screenshot(launcher, "locator_nearest");

		// Taps the first pin where it is drawn; the store dialog carries the store's title and its
		// street and city on two lines.
		tapMap(map, pins.getItem(0).getPoint());
		AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Carl's Jr. #1301", shadowOf(store).getTitle());
		assertEquals("1200 Santa Rosa Ave\nSanta Rosa", shadowOf(store).getMessage());
		// Here the negative button gives directions: a VIEW intent for a maps URL with an empty
		// start address and the store's coordinates as the destination.
		tap(store.getButton(DialogInterface.BUTTON_NEGATIVE));
		Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("http://maps.google.com/maps?f=d&saddr=&daddr=38.429,-122.712", directions.getDataString());

		// A term that matches two places gives a pick list instead of moving the map; choosing
		// item 1 (the second place) reloads the pins around it.
		AlertDialog places = search(loc, "Springfield");
		assertEquals("Your search returned multiple results:", shadowOf(places).getTitle());
		assertEquals("Springfield, IL|Springfield, MO", String.join("|", shadowOf(places).getItems()));
		shadowOf(places).clickOnItem(1);
		waitFor(() -> titles(pins(map)).startsWith("Carl's Jr. #1202"));
		assertEquals("Carl's Jr. #1202\nHardee's #1201\n", titles(pins(map)));
		// 37253000 microdegrees is latitude 37.253, the centre of the chosen place.
		assertEquals(37253000, map.getMapCenter().getLatitudeE6());
		Start.screenshot(launcher, "locator_search");

		// The location button goes back to the device position and reloads the nearest stores, so
		// both centre coordinates match Start again.
		tap(loc.findViewById(R.id.btn_map_location));
		waitFor(() -> titles(pins(map)).startsWith("Carl's Jr. #1301"));
		assertEquals((int) (Start.LAT * 1E6), map.getMapCenter().getLatitudeE6());
		assertEquals((int) (Start.LON * 1E6), map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void locatorSaysWhenNothingIsFoundTheNetworkFailsOrLocationIsOff() throws Exception {
		HappyStarRewards launcher = launch();
		LocatorActivity loc = locator(launcher);
		// A term the server cannot resolve gives the OOPS dialog; the log check shows it was still
		// sent as the place parameter.
		AlertDialog oops = search(loc, "Zzyzx");
		assertEquals("OOPS!", shadowOf(oops).getTitle());
		assertEquals("Unable to process the search.  Please check your search term and try again.", shadowOf(oops).getMessage());
		assertTrue(server.log.toString().contains("place=Zzyzx"));

		networkDown();
		// The finally block brings the network back even if the wait times out.
		try {
			tap(loc.findViewById(R.id.btn_map_location));
			// Any dialog newer than the OOPS one is the answer to the failed location request.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != oops);
		} finally {
			networkUp();
		}
		assertEquals("Unable to retrieve locations.  How is your network connection and GPS signal?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With the GPS, network and passive providers all disabled, the same button gives the
		// location-settings prompt instead of the network message.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		tap(loc.findViewById(R.id.btn_map_location));
		AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to get your location.  Have you enabled location services in your phone settings?", shadowOf(off).getMessage());
	}

	// ---------------------------------------------------------------------------------------------
	// Menu

	/** The launcher on the menu tab, once the start's menu sync has stored both menus. */
	private MenuActivity menu(HappyStarRewards launcher) throws InterruptedException {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// Both files must be non-empty; a file that exists but is empty does not count as stored.
		waitFor(() -> new File(dir, "carls_menu.json").length() > 0 && new File(dir, "hardees_menu.json").length() > 0);
		launcher.getTabHost().setCurrentTab(3);
		MenuActivity menu = (MenuActivity) launcher.getCurrentActivity();
		// The switch button names a brand followed by " MENU", which the test below shows is the
		// brand not being shown; once that label is set, the tab has loaded.
		waitFor(() -> ((Button) menu.findViewById(R.id.btn_change_menu)).getText().toString().endsWith(" MENU"));
		return menu;
	}

	/** Taps a row of the list (position counts the header). */
	private static void row(ListView list, int position) throws InterruptedException {
		// getChildAt counts visible children, so the first visible position is subtracted to turn
		// an adapter position into a child index; for example, with position 3 at the top,
		// position 4 is child 1. The position also serves as the row id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Start.settle(300);
	}

	private static String texts(Activity a) {
		// Collects the text of the whole window, one view per line in the order the assertions
		// read it.
		return Start.texts(a.getWindow().getDecorView());
	}

	@Test
	public void menuBrowsesCategoriesProductsNutritionAndSwitchesBrand() throws Exception {
		HappyStarRewards launcher = launch();
		MenuActivity menu = menu(launcher);
		ListView categories = (ListView) menu.findViewById(R.id.menu_category_list);
		Button change = (Button) menu.findViewById(R.id.btn_change_menu);
		// The category names, then the switch button's label, which names the other brand.
		assertEquals("Burgers\nChicken\nSides\nDesserts\nHARDEES MENU\n", texts(menu));

		// Row 1 is the first category, Burgers, because position 0 of this list is its header.
		row(categories, 1);
		ListView products = (ListView) menu.findViewById(R.id.products_list);
		assertTrue(texts(menu), texts(menu).startsWith("Charbroiled Double Cheeseburger\nGuacamole Bacon Burger\n"));
		// Child 1 is the second product's row; the wait ends when its loading animation is cleared
		// and an image is set, and the log then shows that image was fetched from the server.
		ImageView thumbnail = (ImageView) products.getChildAt(1).findViewById(R.id.product_thumbnail);
		waitFor(() -> thumbnail.getAnimation() == null && thumbnail.getDrawable() != null);
		assertTrue(server.log.toString().contains("/images/menu/carls_guacamole_burger.png"));
		Start.screenshot(launcher, "menu_products");

		// The product list has no header, so position 1 is the second product, and the detail
		// gallery opens on that same index.
		row(products, 1);
		Gallery detail = (Gallery) menu.findViewById(R.id.product_detail_list);
		assertEquals(1, detail.getSelectedItemPosition());
		String nutrition = Start.texts(detail.getSelectedView());
		assertTrue(nutrition, nutrition.startsWith("GUACAMOLE BACON BURGER\nA charbroiled patty with guacamole, bacon, pepper jack cheese and jalapeño salsa."));
		assertTrue(nutrition, nutrition.contains("Serving size\n11.6 oz\nCalories\n850\nCalories from fat\n490\nTotal fat\n54\n"));
		assertTrue(nutrition, nutrition.contains("Sugars\n10\nProtein\n40\n"));
		Start.screenshot(launcher, "menu_product");

		// Two back presses step from the detail page to the products page to the categories page
		// (flipper child 0).
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Start.settle(300);
		assertEquals(0, ((ViewFlipper) menu.findViewById(R.id.menu_flipper)).getDisplayedChild());
		tap(change);
		waitFor(() -> change.getText().toString().equals("CARL'S JR. MENU"));
		// The other brand's menu has two categories, and its button now names the first brand.
		assertEquals("Breakfast\nBurgers\nCARL'S JR. MENU\n", texts(menu));
		ImageView logo = (ImageView) launcher.findViewById(R.id.img_header_logo);
		// The header logo was created from the other brand's drawable resource.
		assertEquals(R.drawable.hardees_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		Start.screenshot(launcher, "menu_hardees");
	}

	/** A D-pad key as the device delivers it to the focused window. */
	private static void dpad(Activity a, int code) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		// Goes through the view root, so focus search runs as it does on a device instead of
		// calling one view's key handler; down and up are 10 ms apart.
		a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
		a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t + 10, KeyEvent.ACTION_UP, code, 0));
		Start.settle(100);
	}

	@Test
	public void menuFootersCannotBeChosenWithTheDpad() throws Exception {
		HappyStarRewards launcher = launch();
		MenuActivity menu = menu(launcher);
		ViewFlipper flipper = (ViewFlipper) menu.findViewById(R.id.menu_flipper);
		// Gives the launcher's window focus so the view root delivers the D-pad keys to a focused
		// view.
		Shadow.<ShadowViewRootImpl>extract(launcher.getWindow().getDecorView().getViewRootImpl()).callWindowFocusChanged(true);
		// Five downs are more than the four categories; the selection ends on the last category,
		// which the center press opens as the product page (child 1), so a footer never took the
		// focus.
		for (int i = 0; i < 5; i++)
			dpad(launcher, KeyEvent.KEYCODE_DPAD_DOWN);
		dpad(launcher, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(texts(menu), texts(menu).startsWith("Chocolate Cake\nNutrition values"));
		// The only product is followed by a footer, yet down then center opens that product's
		// detail page (child 2).
		dpad(launcher, KeyEvent.KEYCODE_DPAD_DOWN);
		dpad(launcher, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(2, flipper.getDisplayedChild());
		Gallery detail = (Gallery) menu.findViewById(R.id.product_detail_list);
		assertTrue(Start.texts(detail.getSelectedView()).contains("CHOCOLATE CAKE"));
	}

	@Test
	public void rightArrowOfTheOnlyProductStaysPut() throws Exception {
		HappyStarRewards launcher = launch();
		MenuActivity menu = menu(launcher);
		// Position 4 is the fourth category, since 0 is the header; its one product sits at
		// position 0 of the product list.
		row((ListView) menu.findViewById(R.id.menu_category_list), 4);
		row((ListView) menu.findViewById(R.id.products_list), 0);
		Gallery detail = (Gallery) menu.findViewById(R.id.product_detail_list);
		assertTrue(Start.texts(detail.getSelectedView()).contains("CHOCOLATE CAKE"));
		// The next arrow on the only item leaves the gallery at index 0 on the same product; the
		// long settle gives any scroll time to finish.
		tap(detail.getSelectedView().findViewById(R.id.next_arrow));
		Start.settle(1000);
		assertEquals(0, detail.getSelectedItemPosition());
		assertTrue(Start.texts(detail.getSelectedView()).contains("CHOCOLATE CAKE"));
	}

	@Test
	public void unreadableOrMissingStoredMenuIsFetchedForItsOwnBrand() throws Exception {
		// A directory with the menu file's name makes that stored menu unreadable as a file;
		// mkdirs must succeed so the test starts from that state.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "hardees_menu.json").mkdirs());
		// The Carl's menu stored with a stamp newer than the server's: the start's sync stores no file for it.
		RuntimeEnvironment.getApplication().getSharedPreferences("HappyStarPrefs", 0).edit()
				.putString("carls_menu_time_stamp", "2999-01-01T00:00:00-0700").commit();
		launch();
		// Waits until the start has set the master settings on the SMIL singleton before any menu
		// is requested.
		waitFor(() -> SMIL.getInstance().masterSettings != null);
		// The unreadable brand's menu is fetched for that brand: two categories, starting with
		// Breakfast.
		ArrayList<MenuCategory> hardees = storedMenu(Brand.HARDEES);
		assertEquals(2, hardees.size());
		assertEquals("Breakfast", hardees.get(0).getTitle());
		// The first brand has no file and was never synced, yet getMenu still returns that brand's
		// own list, starting with Burgers.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "carls_menu.json").exists());
		assertEquals("Burgers", storedMenu(Brand.CARLS).get(0).getTitle());
	}

	private static ArrayList<MenuCategory> storedMenu(Brand brand) throws InterruptedException {
		// The callback stores the reply table; the wait ends when it arrives, and the "success"
		// entry holds the categories. The whole reply is the failure message, so an error entry
		// shows when the entry is missing.
		AtomicReference<Hashtable<String, Object>> reply = new AtomicReference<Hashtable<String, Object>>();
		SMIL.getInstance().getMenu(brand, r -> reply.set(r));
		waitFor(() -> reply.get() != null);
		@SuppressWarnings("unchecked")
		ArrayList<MenuCategory> menu = (ArrayList<MenuCategory>) reply.get().get("success");
		assertNotNull(reply.get().toString(), menu);
		return menu;
	}
}
