/*
 * Shows a map of nearby stores and lets the user search for stores by a typed place. onCreate
 * wires two buttons and a MyLocationOverlay, then asks SMIL for 10 nearest stores with this
 * activity as the requestor. Answers arrive in processResult, which logs them, lazily builds a
 * StoreLocationsOverlay of star or flag pins and zooms out to fit. Typed searches answer to
 * searchRequestor, which handles lists of candidate places and re-centres on the first store
 * before handing the same table to processResult. Both read result tables by the keys "success",
 * "multiple", "error" and "no_provider".
 */
package com.belvarix.happystarrewards.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvarix.happystarrewards.Datum;
import com.belvarix.happystarrewards.Logging;
import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;
import com.belvarix.happystarrewards.model.Store;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class LocatorActivity extends MapActivity implements SMILRequestor
{
	Button btnSearch;
	Button btnUseLocation;

	MapView mapView = null;
	MapController mapController = null;
	MyLocationOverlay whereAmI = null;
    StoreLocationsOverlay storeOverlay = null;
    
    /**
     * Holds this activity so the anonymous click listener can pass it as the SMILRequestor; inside
     * the listener, this would be the listener itself.
     */
    private SMILRequestor instance;
    /**
     * Set when the user asks for their location before a fix exists; processResult then moves the
     * map once a success arrives and a location is known, and clears it.
     */
    private boolean navToMyLocation = false;

    /**
     * Shown when a typed search starts and dismissed first thing in searchRequestor.processResult,
     * so any answer, including an error, hides it.
     */
    private ProgressDialog mSpinner;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.locator);
        
        // Free cached images before loading the map
        SMIL.getInstance().flushImageCache();
        
        // Request garbage collection to reclaim image memory
        System.gc();
        
        // Brief pause before continuing
        try
        {
        	Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
        }
        
        instance = this;
        
        mSpinner = new ProgressDialog(this);
        mSpinner.setOwnerActivity(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Searching...");
        
        btnSearch = (Button)findViewById(R.id.btn_map_search);
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				onSearchRequested();
			}
        });
        
        btnUseLocation = (Button)findViewById(R.id.btn_map_location);
        btnUseLocation.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Asks for nearby stores again, then moves to the user now if a fix exists, or
				// defers the move to processResult through navToMyLocation.
				SMIL.getInstance().getNearestStores(10, instance);
				
				if (whereAmI.getMyLocation() != null)
		        {
			        mapController.animateTo(whereAmI.getMyLocation());
		        }
				else 
				{
					navToMyLocation = true;
				}
			}
        });
        
        mapView = (MapView)findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(true);
        mapView.setClickable(true);
        mapController = mapView.getController();

        whereAmI = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(whereAmI);
        
        mapView.postInvalidate();

        // First request for the 10 nearest stores; the answer comes back through processResult
        // below.
        SMIL.getInstance().getNearestStores(10, this);
    }
    
	@Override
    public void onResume()
	{
		super.onResume();
        
        // Location updates run only while the activity is visible: they are enabled here and
        // disabled in onPause.
        whereAmI.enableMyLocation();
        
        // The runnable runs once, when the first fix arrives, centring on the user at zoom 15; it
        // is registered again on each resume.
        whereAmI.runOnFirstFix(new Runnable() 
        {
		    public void run() 
		    {
		        mapController.setZoom(15);
		        mapController.setCenter(whereAmI.getMyLocation());
		    }
		});
		HappyStarApplication.getInstance().appShouldFinish = false;

		// Track the page visit
		SMIL.getInstance().trackEvent("Page Visits", "Locator");
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.locator_layout);
		
		// Clearing first stops any slide-in still running, so the reset animation starts from the
		// beginning on each resume.
		layout.clearAnimation();
        Animation animation = ViewAnimations.inFromRightAnimation();
        animation.reset();
        layout.startAnimation(animation);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		whereAmI.disableMyLocation();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Menu opens settings, Back returns true so the default handling that would close the
		// activity never runs, and other keys go to the superclass.
		boolean result;
		// Show the Settings dialog.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			HappyStarApplication.getInstance().showSettings();
			result = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key is consumed here
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onSearchRequested()
	{        
		displaySearchDialog();
		// Returning false after showing the custom dialog means the system search UI is not
		// launched.
		return false;          		  
	}	
	
	@Override
	protected boolean isRouteDisplayed()
	{		
		return false;
	}
	
	/**
	 * Reports the map as showing the user's location only while the location overlay has updates
	 * enabled.
	 */
	@Override
	protected boolean isLocationDisplayed()
	{
		return whereAmI.isMyLocationEnabled();
	}
	
    public void centerMapOnLatLong(double pLatitude, double pLongitude, int pZoom)
    {
        // GeoPoint takes integer microdegrees, e.g. latitude 40.7128 becomes 40712800; the cast
        // truncates toward zero.
        GeoPoint targetMapCenter = new GeoPoint((int) (pLatitude * 1E6), (int) (pLongitude * 1E6));
        mapController.setCenter(targetMapCenter);
        mapController.setZoom(pZoom);
    }
    
    private void displaySearchDialog()
	{
    	// Inflated with no parent because the dialog hosts the view; the results list in it is
    	// hidden and never filled here.
    	View searchView = LayoutInflater.from(this).inflate(R.layout.location_search_dialog,null);    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
    	dialog.setMessage("Search by Address, Zip, or City:");
		dialog.setView(searchView); 
		
		final EditText editSearchTerm = (EditText)searchView.findViewById(R.id.edit_search_location);
		final ListView listResults = (ListView)searchView.findViewById(R.id.listview_search_location);
		listResults.setVisibility(View.GONE);
		
		dialog.setPositiveButton("Search", new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int which)
            {
        		// The spinner is shown before the request so it is visible while waiting;
        		// searchRequestor dismisses it.
        		mSpinner.show();
        		SMIL.getInstance().searchStoresByLocation(editSearchTerm.getText().toString(), 20, searchRequestor);
            	dialog.dismiss();
            }
        });
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
		dialog.show();
	}
	
	/**
	 * Keys are checked in order multiple, success, error, so a table holding both multiple and
	 * success only shows the choice list. A success with an empty store list does nothing after
	 * hiding the spinner.
	 */
	final SMILRequestor searchRequestor = new SMILRequestor()
	{
		@Override
		public void processResult(Hashtable<String, Object> pResultTable)
		{
			mSpinner.dismiss();
			
			if (pResultTable.containsKey("multiple"))
			{
				ArrayList<String> searchTerms = (ArrayList<String>) pResultTable.get("multiple");
				// The strings are candidate places; picking one runs a new search that answers
				// back here.
				displayMultipleResultsDialog(searchTerms);
			}
			else if ( pResultTable.containsKey("success") )
			{
				ArrayList<Store> stores;
				stores = (ArrayList<Store>)pResultTable.get("success");
				
				if (stores.size() > 0)
				{
					Store store = stores.get(0);
					
					// Centres on the first store at zoom 10 before the shared handling pins all
					// stores and may zoom out further.
					centerMapOnLatLong(store.latitude, store.longitude, 10);
					// The qualified call is needed: a plain processResult here would call this
					// anonymous class's own method again.
					LocatorActivity.this.processResult(pResultTable);
				}
				
	        }
	        else if ( pResultTable.containsKey("error") )
	        {
	            Exception ex;
	            ex = (Exception) pResultTable.get("error");
	            // Shows the message of the Exception stored under "error"; a null message leaves
	            // the dialog without text.
	            displayInfoDialog("OOPS!", ex.getMessage());
	        }
		}
	};
	
	@Override
	public void processResult(Hashtable<String, Object> pResultTable) 
	{
		// The first matching key wins, in the order no_provider, error, success; each branch logs
		// a Datum under INSIGHT_553.
		if ( pResultTable.containsKey("no_provider") )
        {
            Datum storelocatorprocessDatum = new Datum("store_locator", "has_current_location_false");
    		storelocatorprocessDatum.addDatum(new Datum("No_provider: ", pResultTable.toString()));
    		Logging.logDatum(Logging.InsightType.INSIGHT_553, Logging.ErrorLevel.WARN, storelocatorprocessDatum);
        	
        	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    		
    		dialog.setTitle("OOPS!");
    		dialog.setMessage("Unable to get your location.  Have you enabled location services in your phone settings?");	
    		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
    		{
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
    		dialog.show();
        }
        else if ( pResultTable.containsKey("error") || pResultTable.containsKey("no_provider") )
        {
            Datum storelocatorprocessDatum = new Datum("store_locator", "has_current_location_false");
    		storelocatorprocessDatum.addDatum(new Datum("error: ", pResultTable.toString()));
    		Logging.logDatum(Logging.InsightType.INSIGHT_553, Logging.ErrorLevel.WARN, storelocatorprocessDatum);
        	
        	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    		
    		dialog.setTitle("OOPS!");
    		dialog.setMessage("Unable to retrieve locations.  How is your network connection and GPS signal?");	
    		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
    		{
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
    		dialog.show();
        }
        else if ( pResultTable.containsKey("success") )
        {
            Datum storelocatorprocessDatum = new Datum("store_locator", "has_current_location_true");
            storelocatorprocessDatum.addDatum(new Datum("retrieved_store_locations", "true"));
            storelocatorprocessDatum.addDatum(new Datum("Result", pResultTable.toString()));
    		Logging.logDatum(Logging.InsightType.INSIGHT_553, Logging.ErrorLevel.INFO, storelocatorprocessDatum);
        	
        	// If there is still no location, the flag stays set so a later success can make the
        	// move.
        	if (navToMyLocation && whereAmI.getMyLocation() != null)
        	{
        		storelocatorprocessDatum.addDatum(new Datum("displayed_users_location", "true"));
        		mapController.animateTo(whereAmI.getMyLocation());
        		mapController.setZoom(15);
        		navToMyLocation = false;
        	}

        	// The pins are built once, on the first success, and the overlay is reused for later
        	// lists.
        	if (storeOverlay == null)
        	{
        		Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.star_pin);
        		DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                
                // Both pins are scaled to a width of 125 dp, so they keep their size on screens of
                // any density.
                int dpX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, dm);
                
                // know new size of bitmap
                int newW = dpX;
                // Scaling keeps the aspect ratio: at a density of 2.0, dpX is 250, so a 100x150
                // bitmap scales by 2.5 to 250x375, with the cast truncating any fractional height.
                int oldW = bitmapOrg.getWidth();
                int oldH = bitmapOrg.getHeight();
                
                double scaleFactor = (double)newW / oldW;
                
                int newH = (int)(oldH * scaleFactor);
                 
                Bitmap bm = Bitmap.createScaledBitmap(bitmapOrg, newW, newH, true);
                BitmapDrawable bmd = new BitmapDrawable(bm);
                
        		Bitmap bmeOrg = BitmapFactory.decodeResource(getResources(), R.drawable.flag_pin);
                
                // know new size of bitmap
                newW = dpX;
                oldW = bmeOrg.getWidth();
                oldH = bmeOrg.getHeight();
                
                scaleFactor = (double)newW / oldW;
                
                newH = (int)(oldH * scaleFactor);
                 
                Bitmap bme = Bitmap.createScaledBitmap(bmeOrg, newW, newH, true);
                
                BitmapDrawable bmde = new BitmapDrawable(bme);
        		
        		// The star is the default pin; setStoresList gives the flag to stores with a
        		// radius above zero.
        		storeOverlay = new StoreLocationsOverlay(this, bmd, bmde);
        		mapView.getOverlays().add(storeOverlay);
        	}
    		
        	ArrayList<Store> stores;
        	stores = (ArrayList) pResultTable.get("success");
        	
        	if (stores.size() > 0)
        	{
        		// Replaces the overlay's previous pins with this list.
        		storeOverlay.setStoresList(stores);
        		
		        Store store = stores.get(0);
		        
		        // Fitting the first store together with the current centre zooms out far enough to
		        // show that store without moving the map.
		        GeoPoint pt = new GeoPoint((int)(store.latitude*1E6),(int)(store.longitude*1E6));
		        ArrayList<GeoPoint> list = new ArrayList<GeoPoint>();
		        list.add(pt);
		        
		        list.add(mapView.getMapCenter());
		        fitPoints(mapView, mapController, list);
        	}
        }
	}
	
	 /**
	  * Builds a bounding box in microdegrees; the limits start at the opposite extremes so the
	  * first point sets all four.
	  */
	 private static void fitPoints(MapView mapView, MapController mapController, List<GeoPoint> points)
	 {
	  int minLat = 90000000;
	  int maxLat = -90000000;
	  int minLon = 180000000;
	  int maxLon = -180000000;

	  for (GeoPoint point : points)
	  {
		  int lat = point.getLatitudeE6();
		  int lon = point.getLongitudeE6();

	   maxLat = Math.max(lat, maxLat);
	   minLat = Math.min(lat, minLat);
	   minLon = Math.min(lon, minLon);
	   maxLon = Math.max(lon, maxLon);
	  }
	  
	  int spanLatDelta = Math.abs(maxLat - minLat);
      int spanLngDelta = Math.abs(maxLon - minLon);
      
	  // Enlarge the span by 50% as padding
	  double padding = 0.5;
      // The compound assignment converts back to int, truncating: latitudes 40000000 and 40020000
      // give a delta of 20000, padded to 30000.
      spanLatDelta *= (1 + padding);
      spanLngDelta *= (1 + padding);
      
      // Zooms only when the view is smaller than the padded box on either axis, so this can zoom
      // out but never in, and never changes the centre.
      if (mapView.getLongitudeSpan() < spanLngDelta || mapView.getLatitudeSpan() < spanLatDelta)
      {
          // Our suggested bounds falls outside our current view, so make an adjustment
          mapController.zoomToSpan(spanLatDelta, spanLngDelta);
      }
	 }
        
	private void displayMultipleResultsDialog(final ArrayList<String> results)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		dialog.setTitle("Your search returned multiple results:");

		// The array is sized to the list, so toArray fills it in the list's order.
		String[] items = new String[results.size()];
		results.toArray(items);
		
		dialog.setItems(items, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int item) 
			{
			    // The index maps straight into results because the items were built from that list
			    // in order.
			    String searchTerm = results.get(item);
			    // Answers go to searchRequestor, so another "multiple" result reopens this kind of
			    // dialog.
			    SMIL.getInstance().searchStoresByLocation(searchTerm, 20, searchRequestor);
			    mSpinner.show();
			}
		});
		dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
		dialog.show();
	}

	/**
	 * A null title or message is simply left off the dialog.
	 */
	private void displayInfoDialog(String pTitle, String pMessage)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		if (pTitle != null)
		{
			dialog.setTitle(pTitle);
		}
		if (pMessage != null)
		{
			dialog.setMessage(pMessage);
		}
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
		
		dialog.show();
	}
	
    /**
     * Keeps the stores and their OverlayItems in two lists with matching indexes, which onTap
     * relies on to find the tapped store.
     */
    class StoreLocationsOverlay extends ItemizedOverlay
    {
    	private List<Store> 		stores;
        private List<OverlayItem> 	locations = new ArrayList<OverlayItem>();
        
        private Drawable 			marker;
        private Drawable 			eventMarker;
        private Context 			ctx;

        public StoreLocationsOverlay(Context context, Drawable defaultMarker, Drawable eventMarker)
        {
            super(defaultMarker);
            marker = defaultMarker;
            ctx = context;
            
            this.eventMarker = eventMarker;
            this.eventMarker.setBounds(0, 0, 55, 55);
        }
        
        /**
         * Each call rebuilds every item from the new list; populate() must follow any change so
         * ItemizedOverlay reads size() and createItem again.
         */
        public void setStoresList(ArrayList<Store> pList) 
        {
        	stores = pList;
        	
        	locations.clear();
            
            for (Store store : pList)
            {
            	GeoPoint pt = new GeoPoint((int)(store.latitude*1E6),(int)(store.longitude*1E6));
            	// The title and the two-line snippet are what the tap dialog shows.
            	OverlayItem item = new OverlayItem(pt, store.name, store.street+"\n"+store.city);
            	
            	// Stores with a radius get the event marker
            	if (store.radius > 0)
            	{
            		item.setMarker(this.eventMarker);
            	}
            	
            	locations.add(item);
            }
            populate();
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow)
        {
            // Passes false for shadow, so no marker shadows are drawn; boundCenterBottom sets each
            // marker's bounds so its bottom centre sits on the point.
            super.draw(canvas, mapView, false);
            boundCenterBottom(marker);
            boundCenterBottom(eventMarker);
        }

        @Override
        protected OverlayItem createItem(int i)
        {
            return locations.get(i);
        }

        @Override
        public int size()
        {
            return locations.size();
        }

        @Override
        protected boolean onTap(int index)
        {
        	OverlayItem item = locations.get(index);
        	// The store comes from the same index because both lists are filled in one loop in
        	// setStoresList.
        	final Store tappedStore = stores.get(index);
        	
        	AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        	dialog.setTitle(item.getTitle());
        	dialog.setMessage(item.getSnippet());
    		dialog.setPositiveButton("Back", new DialogInterface.OnClickListener() 
    		{
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
    		dialog.setNegativeButton("Directions", new DialogInterface.OnClickListener() 
    		{
                public void onClick(DialogInterface dialog, int which)
                {
            		// Builds "latitude,longitude" as the destination of a directions query with an
            		// empty start address, opened with ACTION_VIEW by whatever app handles the
            		// URI.
            		String dLatLong = String.valueOf(tappedStore.latitude) + "," + String.valueOf(tappedStore.longitude);
            		Intent launchMap = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&saddr=&daddr="+dLatLong));
            		ctx.startActivity(launchMap);
                }
            });
    		dialog.show();
        	
            // Returning true marks the tap as handled.
            return true;
        }
    }
}
