/*
 * Loads FAQ categories for a caller, first from a JSON copy in the app's files directory and, if
 * that read fails, from the server, then hands the outcome to the caller as a Hashtable. The file
 * read runs on a LocalFileReader thread. The server fetch runs on a worker thread with its own
 * Looper, and a good response is parsed and also written back to the file for the next load. Both
 * paths fill the shared categories list or errorResult, then post mParsingResults to mHandler so
 * the caller's processResult runs on the thread that built this object.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the list of FAQCategory objects, from the local file or from the server
 * @see FAQCategory
 */
public class FAQRequestor {
	/**
	 * Set by getFAQs or syncFAQsWithServer and cleared by mParsingResults once the result has been
	 * delivered.
	 */
	private SMILRequestor requestor;
	private Context ctx;
	Exception errorResult = null;
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * this object; that thread must have one, and every result is delivered there.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Shared by both load paths: parsing appends to it, and this same list object is what the
	 * caller receives on success.
	 */
	private ArrayList<FAQCategory> categories = new ArrayList<FAQCategory>();
	static final String FAQ_FILENAME = "faq.json";

	public FAQRequestor(Context context) {
		ctx = context;
	}

	public void getFAQs(SMILRequestor req) {
		this.requestor = req;

		// Bound to the thread that called getFAQs, so LocalFileReader's reply is handled on that
		// thread and not on the reader thread.
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				JSONArray response;
				Exception e;
				switch (message.what) {
				// A missing or unreadable local file is not reported to the caller; it starts a
				// server fetch instead, with the same requestor.
				case LocalFileReader.DID_ERROR: // file read error
					e = (Exception) message.obj;
					syncFAQsWithServer(requestor);
					break;

				case LocalFileReader.DID_SUCCEED: // file read success
					response = (JSONArray) message.obj;
					// A good local read never contacts the server, so the caller sees the saved
					// copy until that file is replaced.
					parseJSONintoCategories(response, categories);
					mHandler.post(mParsingResults);
					break;
				}
			}
		};

		// Same name that saveToDisk passes to openFileOutput, which writes into getFilesDir, so
		// this reads the copy the server path stored.
		File file = new File(ctx.getFilesDir().toString() + "/" + FAQ_FILENAME);
		LocalFileReader reader = new LocalFileReader(handler, file, LocalFileReader.FileType.TEXT);
		reader.parseToJSONObject = true;
		Thread t = new Thread(reader);
		t.start();

	}

	protected void syncFAQsWithServer(SMILRequestor req) {
		this.requestor = req;

		Thread t = new Thread() {
			@Override
			public void run() {
				// The Handler below needs a Looper on this worker thread; Looper.loop at the end
				// keeps the thread alive until one of its branches calls quit.
				Looper.prepare();

				String serverBaseUrl = SMIL.getInstance().getServerBaseUrl();

				Handler handler = new Handler() {
					public void handleMessage(Message message) {

						JSONArray jsonData;
						String response;

						switch (message.what) {
						case HttpConnection.DID_ERROR: // request error
							Exception e = (Exception) message.obj;
							errorResult = e;
							mHandler.post(mParsingResults);
							Looper.myLooper().quit();
							break;

						case HttpConnection.DID_SUCCEED: // request success
							response = (String) message.obj;
							try {
								// Parsing comes before saving, so a body that is not a JSON array
								// throws here, is neither stored nor parsed, and the caller gets
								// "error".
								jsonData = new JSONArray(response);
								saveToDisk(response);
								parseJSONintoCategories(jsonData, categories);
							} catch (JSONException e1) {
								errorResult = e1;
							}
							mHandler.post(mParsingResults);
							Looper.myLooper().quit();
							break;
						}
					}
				};
				// The server base URL and the file name are joined with no separator, so the base
				// needs its own trailing slash.
				new HttpConnection(handler).get(serverBaseUrl + FAQ_FILENAME);
				// Start the message loop.
				Looper.loop();
			}
		};

		t.start();

	}

	final Runnable mParsingResults = new Runnable() {

		public void run() {

			Hashtable<String, Object> result = new Hashtable<String, Object>();
			// An error takes priority, so only "error" is sent if errorResult is set. categories
			// is never reassigned, so success always sends the list, which may be empty.
			if (errorResult != null) {
				result.put("error", errorResult);
			} else if (categories != null) {
				result.put("success", categories);
			}
			requestor.processResult(result);
			requestor = null;
		}
	};

	/**
	 * Expects an array of objects, each wrapping a "faq_category" with "title", "position" and a
	 * "faq_qa_pairs" array of question, answer and position. The opt getters turn missing strings
	 * into "" and missing positions into 0. Items are appended in array order and are not sorted
	 * by position.
	 */
	private void parseJSONintoCategories(JSONArray json, ArrayList<FAQCategory> categories) {
		for (int i = 0; i < json.length(); i++) {
			JSONObject jsonCat = json.optJSONObject(i).optJSONObject("faq_category");

			FAQCategory cat = new FAQCategory(jsonCat.optString("title"), jsonCat.optInt("position"));

			JSONArray jsonFAQs = jsonCat.optJSONArray("faq_qa_pairs");
			for (int j = 0; j < jsonFAQs.length(); j++) {
				JSONObject jsonFAQ = jsonFAQs.optJSONObject(j);
				FAQItem faq = new FAQItem(jsonFAQ.optString("question"), jsonFAQ.optString("answer"), jsonFAQ.optInt("position"));
				cat.addFAQItem(faq);
			}

			categories.add(cat);
		}
	}

	/**
	 * Writes on its own thread with MODE_PRIVATE, which replaces any earlier file; a failed write
	 * is ignored, and the next getFAQs then falls back to the server.
	 */
	private void saveToDisk(final String response) {

		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					FileOutputStream fos = ctx.openFileOutput(FAQ_FILENAME, Context.MODE_PRIVATE);
					fos.write(response.getBytes());
					fos.close();
				} catch (Exception e) {

				}
			}

		};
		t.start();
	}
}
