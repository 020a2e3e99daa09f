/*
 * Loads a bitmap for a URL, optionally downsampled, and reports it to a SMILRequestor. A worker
 * thread with its own Looper first looks in the app cache directory for a file named after the
 * URL's last path segment. If the file is there, it is decoded; otherwise HttpConnection fetches
 * the entity, which is decoded and then saved to that file on a separate thread. In both cases the
 * bitmap goes into SMIL's in-memory cache under the scale followed by the URL, and mrResults is
 * posted to mHandler so the caller's processResult runs on the thread that built this object.
 * Every call overwrites url, file_name and requestor, and delivery clears requestor, the results
 * and ctx, so one instance serves one request.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Implements methods for requesting images over HTTP.
 * Public methods:
 * getImageFromURL
 */
public class ImageRequestor {
	Object returnObject = null;

	Exception errorResult = null;
	SMILRequestor requestor;
	Context ctx;
	SMIL smil;
	private int thumbnailFactor = 1;
	/**
	 * When these are set through the setters, mrResults asks SMIL whether this request is still
	 * wanted; a _requestorId of 0 skips that check.
	 */
	private long _id = 0;
	private long _requestorId = 0;
	/**
	 * Shared by decodeStream and decodeFile and never reset, so the whole instance allows at most
	 * maxRetryCount retries after OutOfMemoryError.
	 */
	private int retryCount = 0;
	private static int maxRetryCount = 3;
	/**
	 * Bound to the constructing thread's Looper, which is where processResult is called.
	 */
	final Handler mHandler = new Handler();
	protected void setId(long id) { this._id = id;} 
	protected void setRequestorId(long requestorId) { this._requestorId = requestorId;} 

	public ImageRequestor(Context context, SMIL smil) {
		this.ctx = context;
		this.smil = smil;
	}
	
    public void getImageFromURL(final String url, SMILRequestor requestor) {
    	getImageFromURL(url, 1, requestor);
    }
    
    String file_name;
    String url;
    
    /**
     * Get an image from a URL
     * @param url
     * @param thumbnailFactor A factor by which the image will be scaled. E.g. 6 creates a 1/6 scale image
     * @param requestor A SMILRequestor that will receive notification upon completion of the request
     */
    public void getImageFromURL(final String url, final int thumbnailFactor, SMILRequestor requestor) {
    	this.thumbnailFactor = thumbnailFactor;
        this.requestor = requestor;
        this.url = url;

        // The cache name is only the text after the last "/", so a URL ending in "/img/logo.png"
        // uses "logo.png", and two URLs with the same final segment share one file.
        String[] params = url.split("/");
        file_name = params[params.length-1];
        // The disk file is keyed by name only and holds the undecoded bytes, so each request
        // decodes it at its own scale.
        final File cacheFile = new File(ctx.getCacheDir().toString() + "/" + file_name);
        // Captures this call's URL and scale in final locals for the worker thread to use.
        final String _url = this.url;
        final int scale = this.thumbnailFactor;
        
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();      //Initialize a looper in the new thread

                if (cacheFile.exists()) {
                	
                	String strFile =  cacheFile.toString();
                    Bitmap bm = decodeFile(strFile);
                    
                    if (bm != null) {
                    	returnObject = bm;
                    	// The memory-cache key is the scale followed by the URL: scale 6 with URL
                    	// u gives "6" + u, so scales 1 and 6 of one URL are separate entries.
                    	smil.addImageToCache(String.valueOf(scale) + _url, bm);
                    } else {
                    	// decodeFile returns null for a file it cannot decode, and also after the
                    	// OutOfMemoryError retries run out.
                    	errorResult = new Exception("Error reading cached file from disk.");                   	
                    }

                    mHandler.post(mrResults);
                    // Quitting before the Looper.loop call below makes that loop return at once,
                    // which ends the thread without waiting for messages.
                    Looper.myLooper().quit();
                    
                } else {
               
                    Handler handler = new Handler() {
                        public void handleMessage(Message message) {
                            switch (message.what) {
                                case HttpConnection.DID_ERROR: // request error
                                    Exception e = (Exception) message.obj;
                                    errorResult = e;
                                    errorResult.printStackTrace();
                                    mHandler.post(mrResults);
                                    Looper.myLooper().quit();
                                    break;
                                case HttpConnection.DID_SUCCEED: // request success
                                    HttpEntity entity = (HttpEntity) message.obj;
                                    try {
                                    	//BufferedHttpEntity object will be passed to saveImageEntityToDisk as long as file saving is asynchronous
                                        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                                        // BufferedHttpEntity holds the body in memory so
                                        // getContent can be read twice: once here for decoding,
                                        // and again in saveImageEntityToDisk.
                                        Bitmap bm = decodeStream(bufHttpEntity.getContent());
                                        
                                        //Save the entity representation to disk and send the decoded Bitmap to auto-caching
                                        if ((bm != null) && (bufHttpEntity !=null)) {
                                        	returnObject = bm;
                                        	saveImageEntityToDisk(bufHttpEntity);
                                        	smil.addImageToCache(String.valueOf(scale) + _url, bm);
                                        } 
                                    } catch(Exception ex) {
                                    	errorResult = ex;
                                    }
                                    
                                    mHandler.post(mrResults);
                                    Looper.myLooper().quit();
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    // getEntity hands back the raw HttpEntity, which keeps the body as bytes for
                    // decoding and saving.
                    new HttpConnection(handler).getEntity(_url);
            
                }            
                Looper.loop();

            }
        };

        t.start();

    }
    
    final Runnable mrResults = new Runnable() {
        public void run() {
        	// For a stale request this returns before delivery, and requestor, the results and ctx
        	// are all left in place.
        	if ((_requestorId != 0) && (SMIL.getInstance().isImageRequestStillValid(_id,_requestorId) == false)) return;
        	
            Hashtable<String, Object> result = new Hashtable<String, Object>();
            if(errorResult != null){
                result.put("error", errorResult);
            } else if(returnObject != null){
                result.put("success", returnObject);
            }
            requestor.processResult(result);
            
            requestor = null;
            returnObject = null;
            errorResult = null;
            ctx = null;
        }
    };

    /**
     * ctx and file_name are read when this is called, on the Looper thread. The buffered body is
     * then copied to the cache file on another thread.
     */
    private void saveImageEntityToDisk(BufferedHttpEntity entity) {
    	
    	final BufferedHttpEntity _entity = entity;
    	final File cacheFile = new File(ctx.getCacheDir().toString() + "/" + file_name);
    	
        Thread t = new Thread() {
            @Override
            public void run() {

            	try {
            		InputStream is = _entity.getContent();
            		if (is!=null) {
                        FileOutputStream fos = new FileOutputStream(cacheFile);
                        byte[] buf = new byte[128];
                        int numread;
                        // read returns -1 at end of stream, which ends the loop; a return of 0
                        // just writes nothing and reads again.
                        while ( (numread = is.read(buf)) >=0 ) {
                           fos.write(buf, 0, numread);
                        }
                        is.close();
                        fos.flush();
                        fos.close();
                 }
                                        		
            	} catch (Exception e) {
            		// A part-written file would be read back as unreadable, so none is kept.
            		cacheFile.delete();
            	}
            }
        };

        t.start();
    }

    private Bitmap decodeStream(InputStream stream) {
    	Bitmap bm = null;
    	
    	try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Downsampling happens during decoding, so a large image reduced by the factor never
			// needs a full-size bitmap in memory.
			options.inSampleSize = thumbnailFactor ;
			bm = BitmapFactory.decodeStream(stream, null, options);
    	} catch(OutOfMemoryError oome) {
    		System.gc(); //garbage collector should cleanup when memory blows
    		try {
 				Thread.sleep(200);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
    		retryCount++;
			if (retryCount <= maxRetryCount) bm = decodeStream(stream);
    	}
    	return bm;
    }
    
    /**
     * Same retry scheme as decodeStream, reading from a file path; a null result becomes the
     * "cached file" error in getImageFromURL.
     */
    private Bitmap decodeFile(String strFile) {
    	Bitmap bm = null;
    	
    	try {
	    	BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = thumbnailFactor ;
			bm = BitmapFactory.decodeFile(strFile, options);
    	} catch(OutOfMemoryError oome) {
    		System.gc(); //garbage collector should cleanup when memory blows
    		try {
 				Thread.sleep(200);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
    		retryCount++;
			if (retryCount <= maxRetryCount) bm = decodeFile(strFile);
    	}
		return bm;
    }
}
