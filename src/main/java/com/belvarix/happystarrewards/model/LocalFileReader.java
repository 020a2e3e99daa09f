/*
 * Reads one file on whatever thread runs it and answers the given Handler with one message:
 * DID_SUCCEED carrying a String, a JSONObject, a JSONArray or a Bitmap, or DID_ERROR carrying an
 * exception. To get parsed JSON instead of raw text, the caller sets parseToJSONObject after
 * construction and before run.
 */
package com.belvarix.happystarrewards.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalFileReader implements Runnable {
	public static final int DID_SUCCEED = 2;
	public static final int DID_ERROR = 1;
	
	public enum FileType {
		TEXT,
		IMAGE
	}
	
	public boolean parseToJSONObject;
	
	private FileType type;
	private File file;
	private Handler handler;
	
	public LocalFileReader(Handler h, File f, FileType t) {
		handler = h;
		file = f;
		type = t;
		parseToJSONObject = false;
	}

	public void run() {
		if (type == FileType.TEXT) {
			StringBuffer strContent = new StringBuffer("");
			int ch;
			Object json;
			
			try {
				// Characters are read one at a time until read returns -1; any failure, such as a
				// missing file, is sent as DID_ERROR by the outer catch.
				InputStreamReader fin = new InputStreamReader(new FileInputStream(file), "UTF-8");

				// The files are written as UTF-8, so they are read back as UTF-8 text.
				while( (ch = fin.read()) !=  -1)
					strContent.append((char)ch);
				fin.close();
				
				String strRead = strContent.toString();
	
				Message message;
				
				if (parseToJSONObject) {
					// Objects are wrapped in { }
					// Arrays are wrapped in [ ]
					try {
						json = new JSONObject(strRead);
						message = Message.obtain(handler, DID_SUCCEED, json);
					} catch (JSONException e) {
						// When object parsing fails, the same text is tried as an array; if that
						// also fails, the array parser's exception is the one reported.
						try {
							json = new JSONArray(strRead);
							message = Message.obtain(handler, DID_SUCCEED, json);
						} catch (JSONException f) {
							f.printStackTrace();
							message = Message.obtain(handler, DID_ERROR, f);
						}
					}
				} else {
					message = Message.obtain(handler, DID_SUCCEED, strRead);
				}
				handler.sendMessage(message);
			} catch(Exception e) {
				handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
			}
		} else if (type == FileType.IMAGE) {
			Bitmap bm;
			
			try {
				String strFile = file.toString();
				// decodeFile returns null for a missing or undecodable file, which is an error.
				bm = BitmapFactory.decodeFile(strFile);

				Message message = bm != null ? Message.obtain(handler, DID_SUCCEED, bm)
						: Message.obtain(handler, DID_ERROR, new Exception("Unreadable image: " + strFile));
				handler.sendMessage(message);
			} catch (OutOfMemoryError oome) {
				Exception e = new Exception("OutOfMemoryError loading Bitmap: " + file.toString());
				handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
			} catch(Exception e) {
				handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
			}
		}
	}
}
