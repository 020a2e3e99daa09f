/*
 * Loads one brand's menu as a list of categories for a caller. It tries an in-memory copy first,
 * then a JSON file in the app's files directory, then the server URL taken from SMIL master
 * settings. Disk reads and network fetches report back through Handlers, and parsing runs on a
 * worker thread that posts mParsingResults to mHandler, which hands the list to the stored
 * SMILRequestor. The fields requestor and requestedBrand are shared by getMenu and these callbacks
 * and are cleared after each delivery, so a getMenu call made before the previous result arrives
 * replaces the stored caller. syncMenusWithServer separately compares server timestamps with those
 * kept in preferences and rewrites the cached files when the server's is newer.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.application.HappyStarApplication.Brand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuRequestor {

	// Private variables
	private ArrayList<MenuCategory> 	carlsMenu 	= null;
	private ArrayList<MenuCategory> 	hardeesMenu = null;
	/**
	 * Used only when getMenu finds a cached list, to pass it to returnMenuToRequestor.
	 */
	private ArrayList<MenuCategory>		categories 	= null;
	private Context						ctx			= null;
	private SMILRequestor				requestor	= null;
	/**
	 * Brand of the pending request, read by mParsingResults after parsing to pick which cache to
	 * return.
	 */
	private	HappyStarApplication.Brand	requestedBrand;
	/**
	 * These six stay null when master settings or their "urls" section is absent; optString yields
	 * an empty string for a missing key, so they are non-null once the section exists.
	 */
	private	String	carlsURL				= null;
	private String	carlsTimestamp			= null;
	private	String	carlsHost				= null;
	private	String	hardeesURL				= null;
	private String	hardeesTimestamp		= null;
	private	String	hardeesHost				= null;

	/**
	 * Names of the cached raw JSON files, resolved under ctx.getFilesDir() for both reading and
	 * writing.
	 */
	private static final String  CARLS_MENU_FILENAME 	="carls_menu.json";
	private static final String  HARDEES_MENU_FILENAME 	="hardees_menu.json";
	
	/**
	 * The settings are read once here, so later changes to SMIL.masterSettings do not affect this
	 * instance.
	 */
	public MenuRequestor(Context context) {
		ctx = context;
		SMIL smil = SMIL.getInstance();
		if (smil.masterSettings != null) {
			JSONObject urlSection = smil.masterSettings.optJSONObject("urls");
			if (urlSection != null) {
				carlsURL = urlSection.optString("carls_menu_url");
				hardeesURL = urlSection.optString("hardees_menu_url");
				carlsTimestamp = urlSection.optString("carls_menu_time_stamp");
				hardeesTimestamp = urlSection.optString("hardees_menu_time_stamp");
				carlsHost = urlSection.optString("carls_menu_host_name");
				hardeesHost = urlSection.optString("hardees_menu_host_name");
			}
		}
	}
	
	/**
	 * Only a cache hit delivers the result before this method returns; the disk and server paths
	 * return at once and deliver later through handlers. Example: first call for HARDEES with no
	 * file goes to requestMenuFromServer, a later call finds hardeesMenu set and returns it at
	 * once.
	 */
	public void getMenu(Brand brand, SMILRequestor origRequestor) {
		requestor = origRequestor;
		requestedBrand = brand;
		
		switch (brand) {
			case CARLS:
				if( carlsMenu == null ) {
					if( localMenuExists(brand) ) {
						readMenuFromDisk(brand);
						return;
					}
					// The menu is neither in memory nor on disk, so it is fetched from the server.
					requestMenuFromServer(brand);
					return;
				} else {
					categories = carlsMenu;
				}
				break;
			case HARDEES:
				if( hardeesMenu == null ) {
					if( localMenuExists(brand) ) {
						readMenuFromDisk(brand);
						return;
					}
					// The menu is neither in memory nor on disk, so it is fetched from the server.
					requestMenuFromServer(brand);
					return;
				} else {
					categories = hardeesMenu;
				}
				break;
		}

		returnMenuToRequestor(categories, requestor);
	}
	
	/**
	 * Each brand gets its own thread with its own Looper, so HttpConnection's callbacks and the
	 * blocking menu download both run off the calling thread. Only the disk file and stored
	 * timestamp are updated; menus already held in memory stay as they are until a new instance
	 * loads them.
	 */
	protected void syncMenusWithServer() {
		// Syncs the Carl's menu if it's stale
		if( carlsTimestamp != null ) {
			if( carlsURL != null ) {
				// Create a new thread
				Thread t = new Thread() {
					public void run() {
						// A Handler built on this thread needs a Looper, and Looper.loop below
						// blocks until a callback calls quit, ending the thread.
						Looper.prepare();
						Handler carlsHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case HttpConnection.DID_ERROR:
									Exception exception = (Exception) msg.obj;
									Looper.myLooper().quit();
									break;
								case HttpConnection.DID_SUCCEED:
									// The body's newline is stripped so the parse matches the
									// pattern exactly.
									String strNewTime = ((String) msg.obj).replace("\n", "");
									Date dtNew = SMIL.parseServerTimestamp(strNewTime, "yyyy-MM-dd'T'HH:mm:sszzzz");
									SharedPreferences settings = ctx.getSharedPreferences("HappyStarPrefs", Context.MODE_PRIVATE);
									// With no stored time the default is used, so the first
									// successful sync downloads the menu whenever the server time
									// parses.
									String strCurTime = settings.getString("carls_menu_time_stamp", "2000-01-01T00:00:00-0700");
									Date dtCur = SMIL.parseServerTimestamp(strCurTime, "yyyy-MM-dd'T'HH:mm:sszzzz");
									// Only a strictly newer server time triggers a download; if
									// either time fails to parse nothing is fetched.
									if( dtCur != null && dtNew != null && dtCur.compareTo(dtNew) < 0 ) {
										HttpClient httpClient = new DefaultHttpClient();
										try {
											// The timestamp is stored only after the body is read
											// and handed to saveMenuToDisk; a network exception
											// skips the update, so the next sync tries again.
											HttpResponse response = httpClient.execute(new HttpGet(carlsURL));
											HttpEntity entity = response.getEntity();
											String strMenu = processEntity(entity);
											saveMenuToDisk(strMenu, Brand.CARLS);	
											SharedPreferences.Editor editor = settings.edit();
											editor.putString("carls_menu_time_stamp", strNewTime);
											editor.commit();
										} catch(ClientProtocolException e) {
										} catch (IOException e) {
										}
									}
									// Quitting here and in the error branch lets Looper.loop
									// return so the thread finishes.
									Looper.myLooper().quit();
									break;
								}
							}
						};
		
						// Submit a request for the timestamp
						HttpConnection httpConnection = new HttpConnection(carlsHandler);
						httpConnection.get(carlsTimestamp);
						
						Looper.loop();
					}
				};
				// start the new thread
				t.start();
			}
		}
		
		// Syncs the Hardee's menu if it's stale
		if( hardeesTimestamp != null ) {
			if( hardeesURL != null ) {
				// Create a new thread
				Thread t = new Thread() {
					public void run() {
						Looper.prepare();
						Handler hardeesHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case HttpConnection.DID_ERROR:
									Exception exception = (Exception) msg.obj;
									Looper.myLooper().quit();
									break;
								case HttpConnection.DID_SUCCEED:
									String strNewTime = ((String) msg.obj).replace("\n", "");
									Date dtNew = SMIL.parseServerTimestamp(strNewTime, "yyyy-MM-dd'T'HH:mm:sszzzz");
									SharedPreferences settings = ctx.getSharedPreferences("HappyStarPrefs", Context.MODE_PRIVATE);
									String strCurTime = settings.getString("hardees_menu_time_stamp", "2000-01-01T00:00:00-0700");
									Date dtCur = SMIL.parseServerTimestamp(strCurTime, "yyyy-MM-dd'T'HH:mm:sszzzz");
									// Same rule as the Carl's branch: download only when both
									// times parse and the stored one is earlier.
									if (( dtCur != null) && (dtNew != null) ) {
										if( dtCur.compareTo(dtNew) < 0 ) {
											HttpClient httpClient = new DefaultHttpClient();
											try {
												HttpResponse response = httpClient.execute(new HttpGet(hardeesURL));
												HttpEntity entity = response.getEntity();
												String strMenu = processEntity(entity);
												saveMenuToDisk(strMenu, Brand.HARDEES);	
												SharedPreferences.Editor editor = settings.edit();
												editor.putString("hardees_menu_time_stamp", strNewTime);
												editor.commit();
											} catch(ClientProtocolException e) {
											} catch (IOException e) {
											}
										}
									}
									Looper.myLooper().quit();
									break;
								}
							}
						};
		
						// Submit a request for the timestamp
						HttpConnection httpConnection = new HttpConnection(hardeesHandler);
						httpConnection.get(hardeesTimestamp);
						
						Looper.loop();
					}
				};
				// start the new thread
				t.start();
			}			
		}
	}
	
	/**
	 * A null menu yields an empty table, which the caller sees as neither "success" nor "error";
	 * the null check is needed because Hashtable rejects null values. Clearing the shared fields
	 * marks the request as finished.
	 */
	private void returnMenuToRequestor(ArrayList<MenuCategory> menu, SMILRequestor req) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		// Send the menu back
		if(menu != null){
			result.put("success", menu);
		}
		// Send the results to whoever called our SMIL webservice
		requestor.processResult(result);
		requestor = null;
		requestedBrand = null;
	}
	
	/**
	 * Built when the instance is constructed, so posted runnables run on the constructing thread's
	 * Looper; that thread must have one.
	 */
	final Handler mHandler = new Handler();
    
    // Create runnable for posting
    final Runnable mParsingResults = new Runnable() {
        // A null cache becomes an empty list, so a parse that threw before filling anything still
        // reports "success" with no categories.
        public void run() {
    		// We've finished parsing the menu
        	if( requestedBrand == null) {
        		requestedBrand = Brand.CARLS;
        	}
			switch (requestedBrand) {
				case CARLS:
					if( carlsMenu == null ) {
						carlsMenu = new ArrayList<MenuCategory>();
					}
					returnMenuToRequestor(carlsMenu, requestor);
					break;
				case HARDEES:
					if( hardeesMenu == null ) {
						hardeesMenu = new ArrayList<MenuCategory>();
					}
					returnMenuToRequestor(hardeesMenu, requestor);
					break;
			}
        }
    };

	/**
	 * Parsing runs on a new thread; a JSONException stops it part-way, leaving the categories read
	 * so far in the cache, and mParsingResults is posted in every case.
	 */
	private void parseMenuFromJSON( final String json, final Brand brand ) {
		// Create a new thread
		Thread t = new Thread() {
			public void run() {
				JSONObject menuJson;
				try {
					menuJson = new JSONObject(json);
					
					if (brand == Brand.CARLS) {
						carlsMenu = new ArrayList<MenuCategory>();
						JSONArray jsonCarls = menuJson.getJSONArray("carls");
						
						for (int i = 0; i < jsonCarls.length(); i++) {
							// Each array element wraps its category under a brand-specific key;
							// getString and getJSONObject throw on a missing key, which ends the
							// whole parse.
							JSONObject tempCategory = ((JSONObject)jsonCarls.get(i)).getJSONObject("carls_product_category");
							MenuCategory category = new MenuCategory(tempCategory.getString("id"), tempCategory.getString("name"));
							ArrayList<MenuProduct> products =  new ArrayList<MenuProduct>();
							JSONArray prods = tempCategory.getJSONArray("active_products");
							for (int j = 0; j < prods.length(); j++) {
								JSONObject tempItem = prods.getJSONObject(j);
								MenuProduct item = new MenuProduct();
								item.id = tempItem.getString("id");
								item.calories_fat = tempItem.getString("calories_fat");
								item.calories_total = tempItem.getString("calories_total");
								item.carbs = tempItem.getString("carbs");
								item.cholesterol = tempItem.getString("cholesterol");
								item.description = tempItem.getString("description");
								item.fat_saturated = tempItem.getString("fat_saturated");
								item.fat_total = tempItem.getString("fat_total");
								item.fiber = tempItem.getString("fiber");
								item.name = tempItem.getString("name");
								// The host string is prefixed to the relative photo path with no
								// separator added, so any slash must come from one of the two
								// values.
								item.photo_url = carlsHost + tempItem.getString("photo_url");
								item.protein = tempItem.getString("protein");
								item.serving = tempItem.getString("serving");
								item.sodium = tempItem.getString("sodium");
								item.sugar = tempItem.getString("sugar");
								products.add(item);
							}
							category.setProducts(products);
							carlsMenu.add(category);
						}
					}
					
					// Uses the same field layout as the Carl's branch but reads the "hardees"
					// array and prefixes hardeesHost.
					if (brand == Brand.HARDEES) {
						hardeesMenu = new ArrayList<MenuCategory>();
						JSONArray jsonHardees = menuJson.getJSONArray("hardees");
						
						for (int i = 0; i < jsonHardees.length(); i++) {
							JSONObject tempCategory = ((JSONObject)jsonHardees.get(i)).getJSONObject("hardees_product_category");
							MenuCategory category = new MenuCategory(tempCategory.getString("id"), tempCategory.getString("name"));
							ArrayList<MenuProduct> products =  new ArrayList<MenuProduct>();
							JSONArray prods = tempCategory.getJSONArray("active_products");
							for (int j = 0; j < prods.length(); j++) {
								JSONObject tempItem = prods.getJSONObject(j);
								MenuProduct item = new MenuProduct();
								item.id = tempItem.getString("id");
								item.calories_fat = tempItem.getString("calories_fat");
								item.calories_total = tempItem.getString("calories_total");
								item.carbs = tempItem.getString("carbs");
								item.cholesterol = tempItem.getString("cholesterol");
								item.description = tempItem.getString("description");
								item.fat_saturated = tempItem.getString("fat_saturated");
								item.fat_total = tempItem.getString("fat_total");
								item.fiber = tempItem.getString("fiber");
								item.name = tempItem.getString("name");
								item.photo_url = hardeesHost + tempItem.getString("photo_url");
								item.protein = tempItem.getString("protein");
								item.serving = tempItem.getString("serving");
								item.sodium = tempItem.getString("sodium");
								item.sugar = tempItem.getString("sugar");
								products.add(item);
							}
							category.setProducts(products);
							hardeesMenu.add(category);
						}
					}
				} catch (JSONException e) {
				}
				// post a call to the handler's thread
			    mHandler.post(mParsingResults);
			}
		};
		// start the new thread
		t.start();
	}
	
	/**
	 * The handler binds to the calling thread's Looper. On error the caller gets an "error" entry
	 * with the exception's text; on success the raw body is cached to disk and then parsed, which
	 * later delivers through mParsingResults.
	 */
	public void requestMenuFromServer( final Brand brand ) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HttpConnection.DID_ERROR:
					Exception exception = (Exception) msg.obj;
					Hashtable<String,Object> result = new Hashtable<String, Object>();
					result.put("error", exception.toString());
					requestor.processResult(result);
					requestor = null;
					requestedBrand = null;
					break;
				case HttpConnection.DID_SUCCEED:
					String response = (String) msg.obj;
		            saveMenuToDisk(response, brand);
		            parseMenuFromJSON(response, brand);
					break;
				}
			}
		};

		// Any brand other than HARDEES uses the Carl's URL.
		String strURL = (brand == Brand.HARDEES) ? hardeesURL : carlsURL;
		HttpConnection httpConnection = new HttpConnection(handler);
		httpConnection.get(strURL);
	}
	
	// *****************************************************************************************************************
	// Member Save and Load Functions
	private boolean localMenuExists( Brand brand ) {
		File menuFile;
		if (brand == Brand.HARDEES) {
			menuFile = new File( ctx.getFilesDir().toString() + "/" + HARDEES_MENU_FILENAME );
		} else {
			menuFile = new File( ctx.getFilesDir().toString() + "/" + CARLS_MENU_FILENAME );
		}
		
		return menuFile.exists();
	}
	
	/**
	 * The write runs on its own thread and callers do not wait for it; any exception is dropped,
	 * leaving whatever file was there.
	 */
	private void saveMenuToDisk( final String menu, final Brand brand )
	{
		final String filename = (brand == Brand.HARDEES) ? HARDEES_MENU_FILENAME : CARLS_MENU_FILENAME;
		Thread t = new Thread() {
			public void run() {
				try {
					FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
		            fos.write(menu.getBytes());
		            fos.close();
				} catch (Exception e) {
					// Could not save the menu to disk.
				}
			}
		};
		// start the new thread
		t.start();
	}
	
	/**
	 * LocalFileReader runs on a separate thread and reports to fileHandler on the calling thread;
	 * a read error falls back to a server request for the same brand.
	 */
	private void readMenuFromDisk( final Brand brand )
	{
		final File menuFile;
		if (brand == Brand.HARDEES) {
			menuFile = new File( ctx.getFilesDir().toString() + "/" + HARDEES_MENU_FILENAME );
		} else {
			menuFile = new File( ctx.getFilesDir().toString() + "/" + CARLS_MENU_FILENAME );
		}
		
        Handler fileHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case LocalFileReader.DID_ERROR:
						Exception ex = (Exception) msg.obj;
						
						// No menu found - let's get it from the server
						requestMenuFromServer( brand );
						
						break;
					case LocalFileReader.DID_SUCCEED:
						String response = (String) msg.obj;
						// Parse the JSON.
						parseMenuFromJSON(response, brand);
						break;
				}
			}
        };
            
        LocalFileReader fileReader = new LocalFileReader(fileHandler, menuFile, LocalFileReader.FileType.TEXT);
        Thread t = new Thread(fileReader);
        t.start();
	}
	
	/**
	 * readLine drops line terminators and the lines are joined with nothing between them, so a
	 * body "a\nb" becomes "ab"; the stream is decoded with the platform default charset.
	 */
	private String processEntity(HttpEntity entity)	throws IllegalStateException, IOException
	{
	    BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = br.readLine()) != null) {
	        sb.append(line);
	    }
	    return sb.toString();
	}

}
