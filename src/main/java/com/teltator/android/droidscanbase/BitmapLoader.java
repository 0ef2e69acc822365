/*
 * Keeps a retained, UI-less fragment that runs two looper threads and serves image, import,
 * delete, PDF and ZIP requests sent as Messages whose what codes select the work. Callers post to
 * the file worker. An image request there is answered from a 12-entry LRU cache or from thumbnail
 * bytes in the database. On a miss it goes to the thumbnail thread, which compresses and stores
 * the bytes, then sends the request back to the file worker to decode and reply. Replies go to
 * each message's replyTo Messenger, and long jobs are bracketed by local progress broadcasts of +1
 * and -1. onCreate() starts both threads, onActivityCreated() and onDetach() switch the running
 * flags, and onDestroy() posts a -1 message to each handler to end the loopers, then closes the
 * database and frees the bitmaps.
 */
package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BitmapLoader extends android.support.v4.app.Fragment {
 
    /**
     * Import folder set by file worker message 71; importItems() uses it only when
     * ScanUtils.isValidFileName accepts it, and otherwise asks for a new folder name.
     */
    static String folderName;

    /**
     * Refreshed from the database by refreshCounts(); message 203 reads scannedCount to decide
     * whether to start the convert service.
     */
    static int scannedCount = 0;
    static int importedCount = 0;
    /**
     * Incremented in onCreate() and decremented in onDestroy(); a value above 1 is only logged.
     */
    static int instanceCount = 0;
    
    /**
     * given a request message containing a URI and receiver for a bitmap, decodes
     * the bitmap, puts it in the cache, sends a message to the screen 
     * so it can display it
     */
    final FileWorkerThread fileWorker = new FileWorkerThread();
    
    /**
     * Builds and stores thumbnail bytes for image requests the file worker could not serve from
     * the database, and also runs record purging (message 2) and category clearing (message 205).
     */
    final ThumbnailThread thumbnailThread = new ThumbnailThread();
      
    // lock to gain exclusive use of two most-recently-loaded objects
    final Object lock = new Object();
    
    /**
     * a cache of the most recently loaded images, for fast loading
     */
    final android.support.v4.util.LruCache<ItemIdentity, Bitmap> cache = 
    		new android.support.v4.util.LruCache<ItemIdentity, Bitmap>(12) {};
    
    // thumbnails being computed, ignore repeated requests
    // for these
    final HashSet<ItemIdentity> inProgress = new HashSet<ItemIdentity>();

    /**
     * Running is true from onActivityCreated() until onDetach() or onDestroy(); while false, handlers drop messages without doing
     * the work. Quitting is set only in onDestroy() and makes the next handled message end the looper.
     */
    boolean fileRunning = false, fileQuitting = false;
    boolean thumbRunning = false, thumbQuitting = false;
    
    static final String LOOPER_TAG = "DS";
    
    /**
     * One-slot memory of the last full-size bitmap produced by loadBitmap(), guarded by lock and
     * separate from the thumbnail LRU cache.
     */
    Uri lastUri = null;
    Bitmap lastBitmap = null;
    
    // bitmap 'memory cache' for convenience, uses 
    // its own lock, good for activity display
    private void rememberLast(Uri uri, Bitmap bitmap) {
    	// Worked cases: if the same uri already holds a bitmap, the old one is kept and the new
    	// one is ignored. A different uri takes the slot and the displaced bitmap is recycled, so
    	// nobody may keep drawing an older bitmap after another uri is loaded. A null uri changes
    	// nothing.
    	synchronized(lock) {
    		if (uri != null) {
    			if (uri.equals(lastUri) && lastBitmap == null) {
    				lastBitmap = bitmap;
    			} else if (uri.equals(lastUri) && lastBitmap != null) {
    				// nothing to do
    			} else if (!uri.equals(lastUri) && lastBitmap == null) {
    				// initial put
    				lastUri = uri;
    				lastBitmap = bitmap;
    			} else if (!uri.equals(lastUri) && lastBitmap != null) {
    				// displace
    				lastUri = uri;
    				lastBitmap.recycle();
    				lastBitmap = bitmap;
    			}
    		}
    	}
    }
 
    @Override
    public void onDestroy() {
    	ScanUtils.logIfDebug(LOOPER_TAG, "looper on destroy");
    	// The flags change under the worker's monitor, the same one onActivityCreated() and
    	// onDetach() use.
    	synchronized (fileWorker) {
    		fileRunning = false;
    		fileQuitting = true;
    		
            // add the special quit message to end the file worker, will die
    		// after it processes this message
    		Message msg = fileWorker.handler.obtainMessage();
            // what -1 matches no case. With running false and quitting true, the next message
            // handled, whether queued earlier or this one, quits the looper; sending this message
            // makes sure there is one.
            msg.what = -1;
            msg.obj = null;
            fileWorker.handler.sendMessage(msg);
    	}
    	
    	synchronized (thumbnailThread) {
    		thumbRunning = false;
    		thumbQuitting = true;
    		
            // add the special quit message to end the thumb worker--die
    		// after processing this message
    		Message msg = thumbnailThread.handler.obtainMessage();
            msg.what = -1;
            msg.obj = null;
            thumbnailThread.handler.sendMessage(msg); 
    	}
    	
        // Releases the lazily opened database; getDatabase() reopens one only while an activity is
        // attached.
        closeDatabase();
    	
    	synchronized(cache) {
        	if (cache != null) {
        		cache.evictAll();
        	}
    	}
    	
    	synchronized(lock) {
    		if (lastBitmap != null) {
    			lastBitmap.recycle();
    			lastBitmap = null;
    			lastUri = null;
    		}
    	}
    	
    	// Pairs with the increment in onCreate().
    	instanceCount--;
    	
    	super.onDestroy();
    }
    
    /**
     * Returns the remembered bitmap only when uri equals lastUri and a bitmap is held; the other
     * three branches, and a null uri, return null.
     */
    public Bitmap getLastBitmap(Uri uri) {
    	Bitmap bitmap = null;
    	
    	synchronized(lock) {
    		if (uri != null) {
    			if (uri.equals(lastUri) && lastBitmap != null) {
    				bitmap = lastBitmap;
    			} else if (uri.equals(lastUri) && lastBitmap == null) {
    				
    			} else if (!uri.equals(lastUri) && lastBitmap == null) {
				
    			} else if (!uri.equals(lastUri) && lastBitmap != null) {
    				
    			}
    		}
    	}
    	
    	return bitmap;
    }

    /**
     * Reads the LRU cache without taking the cache monitor; returns null for a null identity or a
     * miss.
     */
    public Bitmap getCached(ItemIdentity ir) {
    	Bitmap bitmap = null;
    	
    	if (cache != null && ir != null) {
    		bitmap = cache.get(ir);
    	}
    	
    	return bitmap;
    }
    
    /**
     * Serves one image request on the file worker thread. outboundWhat (0 or 1) is the code
     * forwarded to the thumbnail thread on a database miss. replyWhat (10 or 11) goes to
     * msg.replyTo once the bitmap is cached. Example: message 10 for an item with no stored thumb
     * forwards what 0. The thumbnail thread stores bytes and posts 10 back here, and this second
     * pass decodes, caches and replies 10.
     */
    void handleImageRequest(ItemIdentity ir, Message msg, int outboundWhat, int replyWhat) {
        if (ir != null && ir.uri != null) {
        	ScanDatabase db = getDatabase();
        	Bitmap bitmap = null;
        	boolean reply = true;
        	
            // Returns without any reply when there is no database or getActivity() is null.
            if (db == null || getActivity() == null) {
            	return;
            }
            
			// A cache hit skips the database and decoding and falls straight through to the reply.
			if (cache == null || cache.get(ir) == null) {
	        	// not in the memory cache, look it up in the database
				byte[] bytes;

	            // Previously compressed thumbnail bytes for this identity, or null when none are
	            // stored.
	            bytes = db.getThumb(ir, getActivity());
	  
            	// a miss, database doesn't have the image
            	if (bytes == null) {
                	Message forward = null;
                    Handler handler;
            		
                    // request the thumbnail, in case it
            		// needs time to be computed
            		handler = thumbnailThread.getHandler();
            		if (handler != null) {
            			forward = handler.obtainMessage();
            			// The first caller's replyTo travels with the forward, so the thumbnail
            			// thread, and then this method again, can answer that caller.
            			forward.replyTo = msg.replyTo;
            			forward.what = outboundWhat;
            			forward.obj = ir;
            		
            			handler.sendMessage(forward);
            		}
            		
            		// No reply now; the answer comes after the thumbnail thread finishes its work.
            		reply = false;
            	} else {
            		// have the bitmap locally as a blob,
            		// decode it into the cache
            		BitmapFactory.Options options;
            	
                    options = new BitmapFactory.Options();
                    // RGB_565 takes two bytes per pixel instead of four, halving the memory each
                    // cached thumbnail holds.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inScaled = false;
                
            		try {
            			// Any decode failure, including OutOfMemoryError, leaves bitmap null,
            			// which suppresses both the cache put and the reply.
            			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            		} catch (Throwable t) {	
            			
            		}

            		
                    if (bitmap == null || cache == null) {
                    	reply = false;
                    } else {
                    	synchronized(cache) {
                        	cache.put(ir, bitmap);
                        }
                    }
            	}
			}
            
            if (reply) {
        		// bitmap is in the cache, tell the caller
                Message replyMsg = Message.obtain();
                
                replyMsg.what = replyWhat;
                replyMsg.obj = ir;
         	
            	try {
            		// The reply carries the identity, not the bitmap; getCached() returns the
            		// bitmap from the cache.
            		msg.replyTo.send(replyMsg);
            	} catch (RemoteException e) {
            	}
            }
        }  
    }
    
    /**
     * Sends obj and what to messenger; a null messenger drops the reply and a RemoteException is
     * ignored.
     */
    void sendReply(Object obj, int what, Messenger messenger) {
    	Message reply = Message.obtain();
    	
    	if (reply != null && messenger != null) {
    		reply.obj = obj;
    		reply.what = what;
    		
    		try {
    			messenger.send(reply);
    		} catch (RemoteException e) {
    		}
    	}
    }
    
    /**
     * Loads a full image for display on the file worker. Replies: 100 with a message string on
     * file errors, 101 with the bitmap when this uri is already remembered, 101 with null after a
     * fresh decode is remembered, and 102 when decoding fails. sampleSize becomes inSampleSize, so
     * 4 decodes at a quarter of the width and height.
     */
    void loadBitmap(String uriString, int sampleSize, Messenger messenger) {
    	
		Bitmap bitmap;
		Uri uri;

		uri = Uri.parse(uriString);
		
		if (uri == null) {
			sendReply("Exiting because of a file error (004).", 
            		100, messenger);
			return;
		}
		
		// A repeat load of the same uri reuses the remembered bitmap without reopening the stream.
		bitmap = getLastBitmap(uri);
		
		if (bitmap != null) {
            sendReply(bitmap, 101, messenger); 
			return;
		}
		
    	BufferedInputStream bis = null;
    	
    	try {
    		// Any failure here, including a null activity, leaves bis null and ends with reply
    		// 100.
    		bis = new BufferedInputStream(getActivity().getContentResolver().openInputStream(uri));
        } catch (Exception e) {}
		
		if (bis == null) {
			sendReply("Exiting because of a file error (004).", 
            		100, messenger); 
			return;
		}
		
		// find the original source length, need to 
		// take care to reject a zero length stream
		int len = 0;
		 
		Cursor cursor = null;
		
		// first try to get the content length via the specified uri
		try {
			// Asks the provider for the SIZE column; a provider without a row, or a thrown query,
			// leaves len at 0.
			cursor = getActivity().getContentResolver().query(uri, 
	    			new String[] {MediaStore.MediaColumns.SIZE}, 
	    			null, null, null);
    	} catch(Exception e) {}
		
		if (cursor != null && cursor.moveToFirst()) {
			int col = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
			// The long size is narrowed to int; len is only ever tested against zero.
			len = (int)cursor.getLong(col);
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		
		if (len == 0) {
			// fall back to measuring the stream
			len = (int)ScanUtils.countStreamBytes(uri, getActivity());
		}
		
		// Zero-length content is refused before any decode is tried.
		if (len == 0) {
			ScanUtils.closeQuietly(bis);
			sendReply("Exiting because of a file error (004).", 
            		100, messenger); 
			return;
		}
     			
		BitmapFactory.Options options;
	
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		options.inScaled = false;
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// catch exceptions and errors: if bitmap is not null
        // here it will be recycled and removed from consideration,
        // the low memory condition is reported with a short message
        try {
        	// Errors such as OutOfMemoryError are caught as Throwable and end in reply 102.
        	bitmap = BitmapFactory.decodeStream(bis, null, options);
        } catch (Throwable t) {
        	if (bitmap != null) {
        		bitmap.recycle();
        		bitmap = null;
        	}
        }
		
		try { bis.close(); } catch (IOException e) {}
		
		if (bitmap != null) {
			// Stores into the one-slot memory, recycling any bitmap remembered for a different
			// uri.
			rememberLast(uri, bitmap);
			
			if (getLastBitmap(uri) == null) {
				ScanUtils.logIfDebug(LOOPER_TAG, "BAD put bitmap, uri = " + uri);
			} else {
				ScanUtils.logIfDebug(LOOPER_TAG, "OK put bitmap, uri = " + uri);
			}
		}
	
	    if (bitmap == null) {
	    	sendReply("Exiting because of a low memory error (001).", 
	    			102, messenger); 
	    } else {
    		// The success reply carries no bitmap; getLastBitmap(uri) supplies it.
    		sendReply(null, 101, messenger); 
	    }
    }  
    
    /*
     * import local shared images
     */
    public void importItems(ArrayList<ListEntry> items, ScanUtils.ScanPaths info) {	
		// One timestamp serves the whole batch; adding the list index gives each importWithMime
		// item a distinct name, e.g. index 2 becomes secs + "_2". Items are visited from last to
		// first.
		String secs = ScanUtils.getTimestamp();
		String folderName;
		
		// The static folder from message 71 is reused only when it is a valid file name; otherwise
		// a new folder name is requested for this batch.
		if (ScanUtils.isValidFileName(BitmapLoader.folderName)) {
			folderName = BitmapLoader.folderName;
		} else {
			folderName = ScanUtils.getNewFolderName(getActivity());
		}
			
		for (int i = items.size() - 1; i >= 0; --i) {
			ListEntry item = items.get(i);
			
			if (item.uri != null) {
				// Type 0 items whose display name starts with droidscan-scan- go through
				// importFromCache like type 5; other type 0 items are imported by mime type; all
				// other source types are skipped.
				switch(ShareUris.getSourceType(item.uri, info)) {
				case 0:
                        String display = ScanUtils.getDisplayName(getActivity(), item.uri);
					
					if (display != null && display.startsWith("droidscan-scan-")) {
						ScanUtils.importFromCache(getActivity(), 
								item.uri, folderName, info, getDatabase());	
					} else {
						ScanUtils.importWithMime(getActivity(), 
								item.uri, secs + "_" + i, folderName, 
								getDatabase());
					}
					break;
					
				case 5:

					ScanUtils.importFromCache(getActivity(), item.uri, folderName, info, getDatabase());
					break;
				}
			}
		}
		
		return;
    }

    /**
     * Unlike restartGalleryLoader(), this calls startLoader() on the calling thread instead of
     * posting it to the main looper.
     */
    void startGalleryLoader() {
    	refreshCounts();
    	
        android.support.v4.app.FragmentManager fm = getFragmentManager();
   	    GalleryFragment gf;
       	
   	    if (fm != null) {
   	    	// The gallery is found by its tag; with no fragment manager or no such fragment
   	    	// nothing happens.
   	    	gf = (GalleryFragment)fm.findFragmentByTag("gallery fragment");
       	
   	    	if (gf != null) {
           		gf.startLoader();
   	    	}
   	    }
    }
    
    /**
     * Deletes every record with image_category 3, the category message 200 inserts, then reloads
     * the gallery. Nothing happens without an activity, external storage or a database.
     */
    public void clearCategoryImages() {
    	ScanUtils.ScanPaths info;
    	ScanDatabase db;
    	
        if (getActivity() == null) {
        	return;
        }
        
    	info = ScanUtils.initWithExternalStorage(getActivity());
    	
    	if (info.externalStorage) {
    		db = getDatabase();
    		
    		if (db != null) {
    			String deleteRows = "DELETE FROM droidscan WHERE image_category = 3";
    			db.execute(deleteRows);
    			restartGalleryLoader();
    		}
    	}
    }
    
    /**
     * Returns false only when getActivity() is null or there is no external storage; message 2 replies only
     * in that case. With no database it reports true.
     */
    public boolean purgeInvalidRecords() {
    	boolean success = false;
    	ScanUtils.ScanPaths info;
    	ScanDatabase db;
    	Cursor cursor;
    	ArrayList<Uri> uris = new ArrayList<Uri>();
    	
        if (getActivity() == null) {
        	return success;
        }
        
    	info = ScanUtils.initWithExternalStorage(getActivity());
    	
    	if (info.externalStorage) {
    		db = getDatabase();
    		
    		if (db == null) {
    			success = true;
    		} else {
    			// Walks every image record, collects the uris whose content has gone, then deletes
    			// them in one call.
    			cursor = ScanUtils.queryAllImages(db);
    			
            	while (cursor != null && cursor.moveToNext()) {
            		String path = cursor.getString(
       					 cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            		// The DATA column's string is parsed as a uri and classified by
            		// ShareUris.getSourceType against the storage paths.
            		Uri uri = Uri.parse(path);
            		
            		if (uri != null) {
            			switch(ShareUris.getSourceType(uri, info)) {
            			case 0:
                        	// Type 0 records are judged by reading bounds only; missing options or
                        	// a zero width or height marks the record invalid.
                        	BitmapFactory.Options opts = ScanUtils.getBitmapBounds(uri, getActivity());
                        	    
                        	if (opts == null || opts.outWidth <= 0 || opts.outHeight <= 0) {
                        		// a decode of a scaled-down version of the 
                        		// image content stream is not possible
                            	uris.add(uri);
                        	}
                    		
            				break;
            				
            			case 4:
                    		// Types 4 and 5 are checked by file existence, matching the uri's last
                    		// path segment in importDir or scanDir respectively.
                    		File file = new File(info.importDir, uri.getLastPathSegment());
                    		
                    		if (!file.exists()) {
                             	uris.add(uri);
                    		}
                    		break;
                    		
            			case 5:
                    		file = new File(info.scanDir, uri.getLastPathSegment());
                    		
                    		if (!file.exists()) {
                           		// all has disappeared,
                           		// clear these records
                          		uris.add(uri);
                    		}
                    		break;
            			}
            		}

            	}
    			
            	if (cursor != null) {
            		cursor.close();
            	}
    			
        		// The gallery reloads only when at least one record was deleted.
        		if (uris.size() > 0) {
        			ScanUtils.deleteUrisFromDatabase(uris, db);
                    restartGalleryLoader();
        		}
        		
        		success = true;
        	}
        }
        
        return success;
    }

    /**
     * Nulls the field so getDatabase() can open a fresh instance later.
     */
    void closeDatabase() {
   		if (database != null) {
   			database.closeDatabase();
   			database = null;
    	}
    }
    
    /**
     * Leaves the static counts unchanged when no database is available.
     */
    void refreshCounts() {
    	ScanDatabase db = getDatabase();
    	
    	if (db != null) {
        	scannedCount = ScanUtils.countScannedImages(db);
        	importedCount = ScanUtils.countImportedImages(db);
    	}
    }
    
    ScanDatabase database;
    /**
     * Created lazily; returns null while getActivity() is null.
     */
    ScanDatabase getDatabase() {
   		android.support.v4.app.FragmentActivity activity = getActivity();
   		
    	if (database == null && activity != null) {
    		database = new ScanDatabase(activity);
    	}
    	
    	return database;
    }
    
    static int getScannedCount() {
    	return scannedCount;
    }
    
    /**
     * Empty; thumbnail message 204 calls it.
     */
    public void onRefresh() {
    }
    
    /**
     * Launches WakeConvertServiceActivity; ActivityNotFoundException is ignored.
     */
    public void startConvertService() {
    	try {
        	startActivity(new Intent(getActivity(), WakeConvertServiceActivity.class));
    	} catch (ActivityNotFoundException e) {
    	}
    }
    
    /**
     * Builds a PDF from the intent's jpeg uris and returns a shareable uri, or null when the
     * intent lists none. The file goes to documentsDir under buildBaseName(), e.g.
     * documentsDir/Home_Bills<timestamp>.pdf, with page size LETTER when none was given.
     */
    Uri createPdfUri(Intent intent) {
    	Uri uri = null;
    	PdfWriter.ScanParams options = PdfWriter.ScanParams.fromIntent(intent);
    	
    	if (options.jpegUris == null || options.jpegUris.length == 0) {
    		return uri;
    	}
    	
		ScanUtils.ScanPaths info = ScanUtils.initWithExternalStorage(getActivity());
		String baseName;
        // Old scan files are pruned before a new one is written.
        ScanUtils.pruneOldScanFiles(getActivity());	
    	   	
    	// same base name as zipped images
    	baseName = buildBaseName(intent);
    	
    	if (options.pageSize == null) {
    		options.pageSize = "LETTER";
    	}
    	
    	options.outputPath = info.documentsDir.getAbsolutePath() + "/" + baseName +  ".pdf";
    	uri = PdfWriter.createPdf(getActivity(), options);
    	// Converts PdfWriter's result into a uri that can be shared, using ShareUris.
    	uri = ShareUris.toShareableUri(uri, getActivity(), info);
    	
    	return uri;
    }
    
    /**
     * Callable from worker threads. Counts are refreshed on the caller's thread, so code right
     * after it, such as message 203, sees the new counts. The loader restart itself is posted to
     * the main looper.
     */
    void restartGalleryLoader() {
    	refreshCounts();
    	
    	android.support.v4.app.FragmentManager fm = getFragmentManager();
  	    GalleryFragment gf;
      	
  	    if (fm != null) {
  	    	gf = (GalleryFragment)fm.findFragmentByTag("gallery fragment");
      	
  	    	if (gf != null) {
        		// the loader manager takes calls on the main thread only, and the workers call here
        		new Handler(Looper.getMainLooper()).post(new Runnable() {
        			@Override
        			public void run() {
        				gf.restartLoader();
        			}
        		});
  	    	}
  	    }
    }
    
    /**
     * Zips the intent's jpegUris into documentsDir/<baseName>.zip, one entry per uri named by its
     * display name. Returns a shareable uri, or null when the zip cannot be created or closed.
     */
    Uri createZip(Intent intent) {
    	Uri uri = null;
    	ScanUtils.ScanPaths info = ScanUtils.initWithExternalStorage(getActivity());
        ScanUtils.pruneOldScanFiles(getActivity());
		
		// assign uri list from intent
		String[] jpegUris;
		Uri[] uris;
		String baseName;
		String zipPath;
   	
		jpegUris = intent.getStringArrayExtra("com.teltator.android.droidscan.jpegUris");
		uris = new Uri[jpegUris.length];

		for (int i = 0; i < jpegUris.length; ++i) { 
			uris[i] = Uri.parse(jpegUris[i]);
		}
   	
		baseName = buildBaseName(intent);
		zipPath = info.documentsDir.getAbsolutePath() + "/" + baseName +  ".zip";

		ZipOutputStream zos; 
    	
		try {
    		zos = new ZipOutputStream(new FileOutputStream(zipPath));
    	} catch (Exception e) {
    		return uri;
    	}
   	
    	// loop on each uri and set up a zip entry for it, 
    	// write it, and release
    	for (Uri inUri : uris) {
    		String display = ShareUris.getDisplayName(inUri, getActivity(), info);
    		
    		// Uris without a display name are left out of the archive.
    		if (display == null || inUri == null) {
    			continue;
    		}
    		
    		InputStream is = null;
    		try {
    			zos.putNextEntry(new ZipEntry(display));
    	
    			is = getActivity().getContentResolver().openInputStream(inUri);
    	
    			// Copies in 1 KB chunks; a read that returns 0 or -1 ends the entry.
    			byte[] bytes = new byte[1024];
    			int bytesRead;
    	
    			while ((bytesRead = is.read(bytes, 0, bytes.length)) > 0) {
    				zos.write(bytes, 0, bytesRead);
    			}
    	
    			zos.closeEntry();
    			is.close();
    		} catch (IOException e) {
    			ScanUtils.closeQuietly(is);
    			continue;
    		}
    	}
    	
    	try {
    		zos.close();
    	} catch (IOException e) {
    		return uri;
    	}
    
    	uri = ShareUris.pathToShareableUri(zipPath, getActivity(), info);
		
    	return uri;
    }

    /**
     * Clears the running flags only; the loopers keep waiting, and onActivityCreated() sets the flags back.
     */
    @Override
    public void onDetach() {
    	
    	synchronized(fileWorker) {
        	fileRunning = false;
        	fileWorker.notify();
    	}
    	
    	synchronized(thumbnailThread) {
        	thumbRunning = false;
        	thumbnailThread.notify();
    	}
    	
        super.onDetach();
    }
    
    /**
     * Example: group title "Home Bills" becomes "Home_Bills" followed by the timestamp; without
     * the groupinfo extra the timestamp alone is the name.
     */
    String buildBaseName(Intent intent) {
    	String baseName;
		String groupTitle = intent.getStringExtra("com.teltator.android.droidscan.groupinfo");
		String secs = ScanUtils.getTimestamp();
	   	
		if (groupTitle != null) {
			groupTitle = groupTitle.replaceAll(" ", "_");
			baseName = groupTitle + secs;
		} else {
			baseName = secs;
		}
		
		return baseName;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        ScanUtils.logIfDebug(LOOPER_TAG, "looper on activity created, act = " + getActivity());
      
    	// From here the handlers do work again; messages handled while the flags were false were
    	// dropped, not kept.
    	synchronized(fileWorker) {
    		fileRunning = true;
    	}
    	
    	synchronized(thumbnailThread) {
    		thumbRunning = true;
    	}
    	
        ((ScanHost)getActivity()).refreshUi();
    }

    
    /**
     * Broadcasts a local progress delta; callers send +1 before a job and -1 after it. Nothing is
     * sent without an activity.
     */
    void sendProgress(int increment) {
    	Intent intent;
    	
    	intent = new Intent("com.teltator.android.droidscan.progress");
    	intent.putExtra("progress", increment);
    	android.support.v4.app.FragmentActivity activity = getActivity();
    	
		if (activity != null) {	
			android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
    }
    
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
        // As a retained fragment it is not recreated on configuration changes, so onCreate() and
        // the thread starts run once per fragment instance.
        setRetainInstance(true);
        refreshCounts();
	
		// should play out as a singleton: 
		// this check is to detect failure
		++instanceCount;
		
		if (instanceCount > 1) {
			ScanUtils.logIfDebug(LOOPER_TAG, "Looper fragment not singleton");
		} else if (instanceCount == 1){
			ScanUtils.logIfDebug(LOOPER_TAG, "Looper fragment is cool, daddy-o");
		}
		
		// Thread.start throws IllegalThreadStateException if onCreate() runs twice on the same instance.
		fileWorker.start();
		thumbnailThread.start();
	}

    /*
     * fileWorker deletes scanned and original images, updates original 
     * uri records, imports, loads bitmaps and builds pdf and zip files
     */
    class FileWorkerThread extends Thread {
    	/**
    	 * Assigned on this thread inside run(); stays null until then, which getHandler() allows
    	 * for.
    	 */
    	public Handler handler;
    	
    	/**
    	 * Reads the field at most twice, sleeping 40 ms after each null read, so it waits about 80
    	 * ms at most and may then return null.
    	 */
    	public Handler getHandler() {
    		Handler handler = null;
    		
    		// wait briefly for run() to create the handler
    		for (int i = 2; i > 0 && 
    				(handler = this.handler) == null; --i) {
    			try {
    				Thread.sleep(40);
    			} catch (InterruptedException e) {}
    		}
    		
    		return handler;
    	}
    	
    	@Override
    	public void run() {
    		// Looper.prepare() must come before the Handler is built so the handler binds to this
    		// thread's queue.
    		Looper.prepare();
  	
    		handler = new Handler() {
    			@Override
    			public void handleMessage(Message msg) {
    				// The quit check comes first: after onDestroy() the next message handled ends
    				// the loop.
    				if (!fileRunning && fileQuitting) {
    					getLooper().quit();
    					return;
    				} else {
    					ScanDatabase db = getDatabase();
    				
    					// While detached, or with no activity or database, the message is dropped
    					// rather than retried.
    					if (!fileRunning || getActivity() == null || db == null) {
    						return;
    					}

    					ScanUtils.ScanPaths info = ScanUtils.initWithExternalStorage(getActivity());
    					
    					switch(msg.what) {
    					// 71 only records the folder name for later imports.
    					case 71:
    						folderName = (String)msg.obj;
    						break;
    						
    					case 10: {
    						ItemIdentity ir = (ItemIdentity)msg.obj;
    						// 10 and 11 differ in the code forwarded to the thumbnail thread, 0 or
    						// 1, which store the bytes differently.
    						handleImageRequest(ir, msg, 0, 10);
    						break; 
    						}
    						
                         case 103: {
                        	synchronized(cache) {
                            	cache.evictAll();	
                        	}
                        	 
                        	break; 
                        	}
                         
                         case 11: {
                        	ItemIdentity ir = (ItemIdentity)msg.obj;
                        	handleImageRequest(ir, msg, 1, 11);
                            break; 
                        	}
                         
    					case 3: {
    						sendProgress(1);
    						ArrayList<ListEntry> deletions = (ArrayList<ListEntry>)msg.obj;
    						// 3 and 4 differ only in the boolean passed to deleteItems.
    						ScanUtils.deleteItems(deletions, false, info, db, getActivity());
    						restartGalleryLoader();
    						sendProgress(-1);
    						break; 
    						}
    						
    					case 4: {
    						sendProgress(1);
    						ArrayList<ListEntry> deletions = (ArrayList<ListEntry>)msg.obj;
    						ScanUtils.deleteItems(deletions, true, info, db, getActivity());
    						restartGalleryLoader();
    						sendProgress(-1);
    						break; 
    						}
    						
    					// 5, 6 and 8 update stored original uris through different database calls,
    					// then reload the gallery.
    					case 5:
    						sendProgress(1);
    						db.updateOriginalUris((ArrayList<ListEntry>)msg.obj);
    						restartGalleryLoader();
    						sendProgress(-1);
    						break; 
    						
    					case 6: {
    						sendProgress(1);
    						String[] uriStrings = (String[])msg.obj;
    						db.updateOriginalUri(uriStrings);
    						restartGalleryLoader();
    						sendProgress(-1);
    						break; 
    						}
    						
    					case 7:
    					// 7 and 70 both import the list and always reply 7 to replyTo after the
    					// gallery reload is requested.
    					case 70: {
    						sendProgress(1);
    						ArrayList<ListEntry> shared = (ArrayList<ListEntry>)msg.obj;
    						importItems(shared, info);
    						restartGalleryLoader();
    						sendProgress(-1);
    						Message replyMsg = Message.obtain();
    						replyMsg.what = 7;
    						replyMsg.obj = null;
    						
    						try {
    							msg.replyTo.send(replyMsg);
    						} catch (RemoteException e) {}
    						
    						break; 
    						}
    						
    					case 8:
    						sendProgress(1);
    						db.updateOriginalUrisAlt((ArrayList<ListEntry>)msg.obj  );
    						restartGalleryLoader();
    						sendProgress(-1);
    						break; 
    						
    					case 9: {
    						// finish delete requested, finish the activity 
    						// even when delete list is empty
    						ArrayList<ListEntry> finishDeletes = (ArrayList<ListEntry>)msg.obj;
    						
    						// A null list is treated like an empty one: no deletion and no
    						// progress, but the activity still finishes.
    						if (finishDeletes != null && finishDeletes.size() > 0) {
    							sendProgress(1);
    							ScanUtils.deleteItems(finishDeletes, true, info, db, getActivity());
    							restartGalleryLoader();
    							sendProgress(-1);
    						}
    						
    						Activity activity = getActivity();
    						
    						if (activity != null) {
    							activity.finish();
    						}

    						break; 
    						}
    						
    					case 100: {
        					sendProgress(1);
    						LoadRequest request = (LoadRequest)msg.obj;
    						// 100 expects a LoadRequest; replies come from loadBitmap() to
    						// msg.replyTo.
    						loadBitmap(request.uri, request.sampleSize, msg.replyTo);
        					sendProgress(-1);
        					break; 
    						}
    						
    					case 200: {
    		    			Intent intent = (Intent)msg.obj;
    		    			String scanName = intent.getStringExtra("com.teltator.android.droidscan.todoName");
    		    			String fileName = ScanUtils.newScanFileName(scanName) + ".jpg";
    		    			int eventId = intent.getIntExtra("com.teltator.android.droidscan.todoId", 0);
    		    			ScanUtils.deleteImageById(db, eventId);
    		    			Uri cacheUri = Uri.fromFile(new File(info.scanDir, fileName));
    		    		
    		    			if (cacheUri != null) {
    		    				// insert cache uri and fill remaining record metadata
    		    				db.insertScanWithCategory(
    		    						cacheUri, 
    		    						intent.getLongExtra("com.teltator.android.droidscan.todoDate", 0), 
    		    					    fileName, 
    		    						intent.getStringExtra("com.teltator.android.droidscan.todoExtra"), 
    		    						"image/jpeg", 
    		    						intent.getDoubleExtra("com.teltator.android.droidscan.todoLatitude", 0), 
    		    						intent.getDoubleExtra("com.teltator.android.droidscan.todoLongitude", 0), 
    		    						null, 3);
    		    				intent.putExtra("com.teltator.android.droidscan.scanUri", cacheUri.toString());
    		    				restartGalleryLoader();

    		    				// send to callback handler
    		    		        Message replyMsg = Message.obtain();
    		    		        replyMsg.what = 200;
    		    		        replyMsg.obj = intent;
    		    		        
    		    		        try {
    		    		        	msg.replyTo.send(replyMsg);
    		    		        } catch (RemoteException e) {
    		    		        }
    		    			}
    		    			
    						break;
    						}
    							
    					case 201: {
        					sendProgress(1);
    						Intent intent = (Intent)msg.obj;
    						// 201 and 202 always reply with whatever uri was produced, null when
    						// none was.
    						Uri pdfUri = createPdfUri(intent);

    						Message replyMsg = Message.obtain();
    						replyMsg.what = 201;
    						replyMsg.obj = pdfUri;
    		        
    						try {
    							msg.replyTo.send(replyMsg);
    						} catch (RemoteException e) {
    						}
        					sendProgress(-1);
    						break;
    						}
    	    				
    					case 202: {
        					sendProgress(1);
    						Intent intent = (Intent)msg.obj;
    						Uri zipUri = createZip(intent);

    						Message replyMsg = Message.obtain();
    						replyMsg.what = 202;
    						replyMsg.obj = zipUri;
    		        
    						try {
    							msg.replyTo.send(replyMsg);
    						} catch (RemoteException e) {
    						}
        					sendProgress(-1);
    						break;
    						}
    	    				
    					case 203:
    						// 203 expects an Integer id; once no scanned images remain, the
    						// convert service is started.
    						Integer id = (Integer)msg.obj;
    		    			ScanUtils.deleteImageById(db, id.intValue());
    		    			restartGalleryLoader();
    		    			
    		    			if (getScannedCount() == 0) {
    		    				startConvertService();
    		    			}
     						break;
    						
    					}
    				}
    			}
    		};
    	
            // Blocks here handling messages until the quit check ends the loop.
            Looper.loop();
    	}
    }
    
    /**
     * Runs thumbnail compression and record upkeep on its own queue, apart from the file worker's
     * queue.
     */
    class ThumbnailThread extends Thread {
    	public Handler handler;
    	
    	/**
    	 * Same bounded wait as the file worker's: two reads 40 ms apart, then possibly null.
    	 */
    	public Handler getHandler() {
    		Handler handler = null;
    		
    		// wait briefly for run() to create the handler
    		for (int i = 2; i > 0 && 
    				(handler = this.handler) == null; --i) {
    			try {
    				Thread.sleep(40);
    			} catch (InterruptedException e) {}
    		}
    		
    		return handler;
    	}
    	
    	@Override
    	public void run() {
    		Looper.prepare();
  	
    		handler = new Handler() {
    			@Override
    			public void handleMessage(Message msg) {
    				// Only the file worker's flags are read here, so the quit state set in
    				// onDestroy() stops this looper too.
    				if (!fileRunning && fileQuitting) {
    					getLooper().quit();
    					return;
    				} else if (fileRunning && getActivity() != null) {
    					ScanDatabase db;
    					ScanUtils.ScanPaths info = ScanUtils.initWithExternalStorage(getActivity());
    					
    					switch(msg.what) {
    					case 204:
    						onRefresh();
    						break;	
    					case 0: {
    						ItemIdentity request = (ItemIdentity)msg.obj;
    						byte[] bytes = null;
    						db = getDatabase();
    						
    						// A request already in progress, with no uri, or with no database is
    						// skipped silently, and its caller gets no reply.
    						if (inProgress.contains(request) || request.uri == null || db == null) {

    						} else {
       	
    							inProgress.add(request);
    							// The size argument is density times 85, e.g. 170 at density 2.0.
    							bytes = ScanUtils.compressScaledJpeg(request.uri, getActivity(), 
    									info.density * 85.0F);
    						
    							if (bytes == null) {
    								// don't compress again, but make sure to send the original
    								// request back to end compress
    								Message replyMsg = Message.obtain();
    								replyMsg.what = 10;
    								replyMsg.obj = request;
    								// On failure nothing is stored; the request goes straight back
    								// to the caller with what 10 and selected set to true.
    								request.selected = true;
        						
    								try {
    									msg.replyTo.send(replyMsg);
    								} catch (RemoteException e) {
    								}
    							} else {
    								// Storing first means the file worker's second pass of message
    								// 10 finds the bytes in the database.
    								db.updateThumb(request, bytes);
    								// got a thumbnail: pass it on to the file worker
    								Handler fileHandler = fileWorker.getHandler();
    								Message fileMsg = fileHandler.obtainMessage();
    								fileMsg.what = 10;
    								fileMsg.obj = request;
    								fileMsg.replyTo = msg.replyTo;
    								fileHandler.sendMessage(fileMsg);
    							}
    						
    							// Removed once its work is done, so the set holds a request only
    							// while it is being compressed.
    							inProgress.remove(request);
    						}
    						
    						break; 
    						}
    						
    					case 1: {
    						ItemIdentity request = (ItemIdentity)msg.obj;
    						byte[] bytes = null;
    						db = getDatabase();
    						
    						if (inProgress.contains(request) || request.uri == null || db == null) {

    						} else {
       	
    							inProgress.add(request);
    							bytes = ScanUtils.compressScaledJpeg(request.uri, getActivity(), 
    									info.density * 85.0F);
    						
    							if (bytes == null) {
    								// don't compress again, but make sure to send the original
    								// request back to end compress
    								Message replyMsg = Message.obtain();
    								replyMsg.what = 11;
    								replyMsg.obj = request;
    								request.selected = true;
        						
    								try {
    									msg.replyTo.send(replyMsg);
    								} catch (RemoteException e) {
    								}
    							} else {
    								// Case 1 purges old thumbs and stores through replaceThumb
    								// with a jpeg mime type, where case 0 uses updateThumb.
    								db.purgeOldThumbs();
    								db.replaceThumb(request, bytes, "image/jpeg");
    								// got the image: pass it on to the file worker
    								Handler fileHandler = fileWorker.getHandler();
    								Message fileMsg = fileHandler.obtainMessage();
    								fileMsg.what = 11;
    								fileMsg.obj = request;
    								fileMsg.replyTo = msg.replyTo;
    								fileHandler.sendMessage(fileMsg);
    							}
    						
    							inProgress.remove(request);
    						}
    						
    						break; 
    						}
    						
    					case 2:
    						// Replies 2 with false only on failure; a successful purge sends
    						// nothing.
    						if (!purgeInvalidRecords()) {
    							Message replyMsg = Message.obtain();
    							replyMsg.what = 2;
    							replyMsg.obj = false;
    		        
    							try {
    								msg.replyTo.send(replyMsg);
    							} catch (RemoteException e) {
    							}
    						}
    						
    						break;
    						
    					case 205:
    						clearCategoryImages();
    						break;
    					}
    				}
    			}
    		};
    	
            Looper.loop();
    	}
    }
    
    /**
     * Payload of file worker message 100: a uri string and the inSampleSize handed to
     * loadBitmap().
     */
    static class LoadRequest {
    	String uri;
    	int sampleSize;
    }
}
