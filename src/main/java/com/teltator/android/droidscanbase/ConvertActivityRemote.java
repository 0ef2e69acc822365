/*
 * Turns a list of pending images into conversion tasks and hands them to ConvertServiceRemote
 * through Messenger IPC, while showing the queue's progress. onCreate starts and binds the
 * service. Once it connects, handleIntent gathers the paths from the launching intent.
 * processItems then runs on a background thread: it matches the paths to waiting database rows,
 * replaces each row with a new scan row, and queues a task bundle through the main-thread handler,
 * which forwards it to the service. The service's replies reach ConvertHandler, which updates the
 * display and polls again while the last queued path is pending. ConvertHandler finishes the
 * activity only once busy is cleared and the service reports an empty queue.
 */
package com.teltator.android.droidscanbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltator.android.droidscanbase.ScanUtils.ScanPaths;
import com.teltator.android.droidscanbase.ScanUtils.ImageRecord;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConvertActivityRemote extends android.support.v7.app.AppCompatActivity {



	
/**
 * Wraps a ConvertHandler and is set as replyTo on every message sent to the service, so the
 * service's answers arrive in ConvertHandler.handleMessage.
 */
Messenger replyMessenger;
	
    ScanPaths scanPaths;
	long startTime;
	boolean busy;
	/**
	 * Set to 1 by the first handleIntent call, so that a later reconnection of the service does
	 * not queue the same items a second time.
	 */
	int startedFlag;
	
	FrameLayout convertDiv;
	FrameLayout swapLayout;
	String stateInfo;
	private Messenger serviceMessenger = null;
	private boolean bound;

	
	/**
	 * These callbacks run on the main thread. serviceMessenger must be set before handleIntent
	 * runs, because the tasks that handleIntent starts are forwarded through it.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger = new Messenger(service);
			handleIntent();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
		}
	};
	
	String lastTodoPath;

	
	
	
	/**
	 * Receives the service's replies. The activity is held through a WeakReference so a pending
	 * message does not keep a destroyed activity alive; such a message is then dropped.
	 */
	static class ConvertHandler extends Handler {
		WeakReference<ConvertActivityRemote> remoteRef;
		public ConvertHandler(ConvertActivityRemote remote) {
			remoteRef = new WeakReference<ConvertActivityRemote>(remote);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ConvertActivityRemote remote = remoteRef.get();
			if (remote == null) return;
			
			switch (msg.what) {
			case 3:
		
				int mapSize = 0;
				
				Bundle data = msg.getData();
				remote.stateInfo = data.getString("stateInfo");
				mapSize = data.getInt("mapSize", 0);
				remote.showQueueCount(mapSize);
				
				// Both conditions are needed to finish. For example, mapSize 0 while the worker is
				// still queuing (busy true) only refreshes the display.
				if (!remote.busy && mapSize == 0) {
					remote.sendProgress(-1);
					remote.finish();
				} else {
					if (mapSize > 0) {
						// Only a reply about the last queued path schedules another query, 100 ms
						// later through sendTodoPath, so polling forms one chain that runs until
						// the service reports mapSize 0.
						if  (data.getString("todoPath").equals(remote.lastTodoPath)) {
							remote.sendTodoPath(data.getString("todoPath"));
						}
					}
				}
				
				break;
			default:
                super.handleMessage(msg);
			}
		}		
	}
	
	
	/**
	 * Keys each image_category 0 row by the Uri parsed from its _data path, which matches the
	 * intent's paths parsed the same way. The EXIF rotation is read here, on the calling thread. A
	 * null cursor gives an empty map, and when two rows share a path the later _id wins.
	 */
	Map<Uri,ImageRecord> queryImageMap(ScanDatabase dbHelper) {
		String[] cols = new String[]{"_id","_display_name","latitude","longitude","datetaken","original_uri","_data"};
		String sel =  "image_category = 0";

		Cursor c = dbHelper.query(cols, sel,"_id ASC");
		Map<Uri,ImageRecord> map = new HashMap<Uri,ImageRecord>();
		while ((c != null) && (c.moveToNext())) {
			String path = c.getString(c.getColumnIndex("_data"));
		    Uri imageUri = Uri.parse(path);
			if (imageUri != null) {
				ImageRecord imageItem = new ImageRecord();
				imageItem.path = path;
				imageItem.displayName = c.getString(c.getColumnIndex("_display_name"));
				imageItem.dateTaken = c.getLong(c.getColumnIndex("datetaken"));
				imageItem.originalUri = c.getString(c.getColumnIndex("original_uri"));
				imageItem.latitude = c.getDouble(c.getColumnIndex("latitude"));
				imageItem.longitude = c.getDouble(c.getColumnIndex("longitude"));
				imageItem.id = c.getInt(c.getColumnIndex("_id"));
				imageItem.orientation = ScanUtils.getExifRotation(imageUri, this);	
				map.put(imageUri, imageItem);
			}	
		}

		if (c != null) {
			c.close();
		}
		return map;
	}
	
	/**
	 * Copies the user's conversion settings into a task bundle under the service's keys, with
	 * defaults for unset preferences. edgeMode becomes 1 for "AUTO" and 0 otherwise, and scanSize
	 * is stored as an index from ScanLevels.
	 */
	public void fillPreferences(Bundle b) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		b.putInt("com.teltator.android.droidscan.scanSizeIndex",ScanLevels.indexOfLevel(prefs.getString("scanSize", "MEDIUM")));
		b.putInt("com.teltator.android.droidscan.edgeMode", prefs.getString("edgeMode", "AUTO").equals("AUTO") ? 1 : 0);
		b.putBoolean("com.teltator.android.droidscan.snapToSize",prefs.getBoolean("snapToSize", false));
		b.putBoolean("com.teltator.android.droidscan.lockLayout",prefs.getBoolean("lockLayout", true));
		b.putString("com.teltator.android.droidscan.colorMode", prefs.getString("colorMode", "BLEACHEDCOLOR"));
		b.putFloat("com.teltator.android.droidscan.contrastFloat",prefs.getFloat("contrastFloat", 1.0f));
		b.putFloat("com.teltator.android.droidscan.brightnessFloat",prefs.getFloat("brightnessFloat", 1.0f));
		b.putFloat("com.teltator.android.droidscan.thresholdFloat",prefs.getFloat("thresholdFloat",1.0f));
	}


	void sendTodoPath(String todoPath) {
		Message m = handler.obtainMessage();
		m.what = 3;
		m.obj = todoPath;
		handler.sendMessageDelayed(m, 100);
	}
	

	
	/**
	 * Runs on its own thread because it reads the database and EXIF data. The uris list is changed
	 * in place: batch mode appends every waiting row, then paths without a row are removed.
	 */
	void processItems(final List<Uri> uris, final Bundle origBundle) {
		Thread worker = new Thread() {
			@Override
			public void run() {
				 int item = 1;
				 boolean convertCalled = false;
				 
				 ScanDatabase dbHelper = new ScanDatabase(ConvertActivityRemote.this);
				 Map<Uri,ImageRecord> imageMap = queryImageMap(dbHelper);
				 
				 // %d takes the item counter, so three tasks give _1.jpg, _2.jpg and _3.jpg under
				 // one shared timestamp.
				 String sessionName = "droidscan-scan-" + ScanUtils.getTimestamp() + "_%d.jpg";
				 
				 ScanUtils.logIfDebug("convert activity",
						String.format(Locale.getDefault(),"processing %d items", uris.size()));
				 
				 if (origBundle.getBoolean("com.teltator.android.droidscan.batch")) {
				    for (Uri u : imageMap.keySet()) {
				    	if (!uris.contains(u)) {
				    		uris.add(u);
				    	}
				    }
				 }
				 // A path with no waiting row, such as a scan already finished, is dropped, so every
				 // entry left has its record and the last entry is the last task queued.
				 uris.retainAll(imageMap.keySet());
				 
				 for (Uri u : uris) {
					 ScanUtils.logIfDebug("convert activity",
							String.format(Locale.getDefault(),"processing item %d", item));

					 ImageRecord inputImage = imageMap.get(u);
					 // Skipped rows do not advance item, so the output numbers stay consecutive.
					 if (inputImage.path == null) continue;
					 if (inputImage.displayName == null) continue;
					
					String outName = String.format(Locale.getDefault(), sessionName, item);
					Uri scanUri = Uri.fromFile(new File(scanPaths.scanDir, outName));
	 
					if (scanUri != null) {
						// The waiting row is replaced by a category 3 row that points at the
						// future output file and keeps the source's date, original Uri and
						// location.
						ScanUtils.deleteImageById(dbHelper, inputImage.id);
						dbHelper.insertScanWithCategory(scanUri, inputImage.dateTaken, outName, inputImage.originalUri, "image/jpeg", 
								 inputImage.latitude, inputImage.longitude, null, 3);

						Bundle b;
						// Only the first task carries the launching intent's extras. Later tasks
						// hold just the preferences and per-item keys.
						if (item == 1) {
							b = new Bundle(origBundle);
						} else {
							b = new Bundle();
						}	
					
						fillPreferences(b);										
						if (uris.indexOf(u) == uris.size() - 1) {
							// record last element
							lastTodoPath = inputImage.path;
						}	
						
						// True only for the final entry. With three uris, indexOf gives 2 for the
						// third, which equals size - 1.
						b.putBoolean("com.teltator.android.droidscan.batch", uris.indexOf(u) == uris.size() - 1);
						b.putString("com.teltator.android.droidscan.scanUri", scanUri.toString());
						b.putFloat("com.teltator.android.droidscan.screenClass", 
								scanPaths.screenWidth * scanPaths.screenHeight);	
						
						b.putString("com.teltator.android.droidscan.todoPath", 
								inputImage.path);
						b.putInt("com.teltator.android.droidscan.todoOrientation", 
								inputImage.orientation);	
						b.putDouble("com.teltator.android.droidscan.todoLatitude", inputImage.latitude);
						b.putDouble("com.teltator.android.droidscan.todoLongitude", inputImage.longitude);
								
						
						item++;
						
					    // Tasks are routed through the main-thread handler instead of going
					    // straight to the service, so every send to serviceMessenger happens on
					    // one thread.
					    Message m = handler.obtainMessage();
					    m.what = 4;
					    m.obj = b;
						handler.sendMessage(m);
						// Message 5 is queued once, right after the first task. Since the handler
						// runs messages in order, the service gets it before the second task.
						if (!convertCalled) {
							convertCalled = true;

							handler.sendEmptyMessage(5);
						}	
						
						try {
							sleep(100);
						} catch(InterruptedException ie) {
				
						}
					}	
			  }	 

			  Intent intent = new Intent("com.teltator.android.droidscan.refresh");

			  //send broadcast
			  android.support.v4.content.LocalBroadcastManager.getInstance(ConvertActivityRemote.this).sendBroadcast(intent);
			  
			  dbHelper.closeDatabase();
			  // Cleared last, so ConvertHandler can finish the activity only after all tasks are
			  // queued and the database is closed.
			  busy = false;
			  
			  
			 }
			};
			worker.start();
	}
	


	
	
	void sendProgress(int progress) {
		Intent intent = new Intent("com.teltator.android.droidscan.progress");
		intent.putExtra("progress", progress);
		android.support.v4.content.LocalBroadcastManager.getInstance(this)
		.sendBroadcast(intent);	
	}
	
	
	/**
	 * Relays to the service on the main thread: 3 asks about a path, 4 carries a task bundle and 5
	 * carries no data, each with replyMessenger attached. A RemoteException is caught, and that
	 * message is lost.
	 */
	final Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
              
            case 3:
            	String todoPath = (String) msg.obj;
            	try {
            	    Message sendMsg = Message.obtain(null, 3);
            		sendMsg.replyTo = replyMessenger;
            		Bundle data = new Bundle();
            		data.putString("com.teltator.android.droidscan.todoPath", todoPath);
            		sendMsg.setData(data);
            		serviceMessenger.send(sendMsg);
                } catch (RemoteException e) {

                }
            	
            	break;  
          	  
            case 4:
            	try {
        
            	   // send task to service
            	    Message sendMsg = Message.obtain(null, 4);
            		sendMsg.replyTo = replyMessenger;
            		sendMsg.setData((Bundle)msg.obj);
                    serviceMessenger.send(sendMsg);
                 } catch (RemoteException e) {
            		  
                 }
            	 break;
                 
                 
            case 5:
            	
            	try {
            	    Message sendMsg = Message.obtain(null, 5);
            		sendMsg.replyTo = replyMessenger;
            		serviceMessenger.send(sendMsg);
                } catch (RemoteException e) {
            		  
                }
            	  
            	  break;
            	  
             // finish activity
            case 99:
                ConvertActivityRemote.this.finish();
                
             default: 
            	 
           
            }
		}
	};
	
	
	/**
	 * With mapSize 2, the queue caption reads the scans_in text followed by ": 2". The progress
	 * bar shows only while the queue is non-empty, and the title stays please_wait while the
	 * worker runs or items remain.
	 */
	void showQueueCount(int mapSize) {
		if (swapLayout != null) {
			TextView caption = (TextView) swapLayout.findViewById(R.id.caption);
			TextView queuecaption = (TextView) swapLayout.findViewById(R.id.queuecaption);
			ProgressBar progress = (ProgressBar)swapLayout.findViewById(R.id.progress);	
			TextView title = (TextView) swapLayout.findViewById(R.id.title);
			
			queuecaption.setText(getResources().getString(R.string.scans_in) + 
										": " + mapSize);
		
			if (mapSize > 0) {
				 progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.INVISIBLE);
			} 
			
			if (title != null) {
				if (busy || mapSize > 0) {
					title.setText(R.string.please_wait);
				} else {
					title.setText(R.string.home);
				}
			}	
			
		caption.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		replyMessenger = new Messenger(new ConvertActivityRemote.ConvertHandler(this));
		// The service is started as well as bound, so it keeps running after onDestroy unbinds.
		startService(new Intent(this, ConvertServiceRemote.class));
		
		scanPaths = ScanUtils.initWithExternalStorage(this);
		 
		startTime = System.currentTimeMillis();	
		busy = true;
		startedFlag = 0;
		
        setContentView(R.layout.convertveil);	
        convertDiv = (FrameLayout)findViewById(R.id.convertdiv);     
        swapLayout = (FrameLayout)findViewById(R.id.convert_swap);

        ProgressBar progress = (ProgressBar)swapLayout.findViewById(R.id.progress);			
        progress.setVisibility(View.INVISIBLE);	
	
        TextView caption = (TextView)findViewById(R.id.queuecaption);
        caption.setText("");
        caption = (TextView)findViewById(R.id.caption);
        caption.setText("");
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setText("");
        
        // Bound last, because onServiceConnected leads to processItems, which needs scanPaths.
        bindConvertService();     
	}	
	
	
	void bindConvertService() {	
		 Intent convertIntent = new Intent(ConvertActivityRemote.this,
				 ConvertServiceRemote.class);

		 bindService(convertIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		 bound = true;
	}
	
	
	void handleIntent() {
		 Bundle extras = getIntent().getExtras();
		 
		 if (extras != null) {
			 if (startedFlag == 0) {
				 startedFlag = 1;
				 
				 List<Uri> uris = new ArrayList<Uri>();
				 Uri todoUri;

					String todoPath = extras.getString("com.teltator.android.droidscan.todoPath");
					if ((todoPath != null) && (!todoPath.equals(""))) {
						todoUri = Uri.parse(todoPath);
					} else {
						todoUri = null;
					}
					if (todoUri != null) {
						uris.add(todoUri);
					}
					ArrayList<String> todoPaths =
							extras.getStringArrayList("com.teltator.android.droidscan.todoPaths");
					if (todoPaths != null) {
						for (String path : todoPaths) {
							if ((path != null) && (!path.equals(""))) {
								todoUri = Uri.parse(path);
							} else {
								todoUri = null;
							}
							if (todoUri == null) continue;
							if (!uris.contains(todoUri)) {
								uris.add(todoUri);
							}
						}
					}
				processItems(uris, extras);
			 }   
		 }  
	}
	
	
	void unbindConvertService() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}	
	}
	
	
	@Override
	 public void onBackPressed() {

		if (!busy) {
			finish();
		} else {
			super.onBackPressed();
		}
	 }
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);

		
	}
	
	

    
	
	
	/** Called when the activity is destroyed. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindConvertService();

	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	  
	  
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
  
	}
	
	
}
