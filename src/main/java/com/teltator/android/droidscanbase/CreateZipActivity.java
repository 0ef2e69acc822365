/*
 * Packs files shared to the app into a zip archive in the documents directory. loadShareIntent
 * takes the Uris from an ACTION_SEND or ACTION_SEND_MULTIPLE intent and fills in a name. Pressing
 * the action button in state 0 sends a ZipJob to a ZipWorkerThread, whose writeZip copies each
 * source into the archive and posts state changes back through mainHandler. updateState maps the
 * state number (0 ready, 2 working, 4 saved, 5 failed) onto the views and shows any pending
 * statusMessage. onDestroy ends the worker by quitting its looper.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.android.droidscanbase.ScanUtils.ScanPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CreateZipActivity extends android.support.v7.app.AppCompatActivity {

	

	/**
	 * Created in onCreate on the main thread, so Runnables posted from writeZip run on the UI
	 * thread.
	 */
	static Handler mainHandler;
	ScanDatabase dbHelper;
	
	LinearLayout contentLayout;
	Button actionButton;
	CheckBox autoNameCheckBox;
	Uri sharedUri;
	LinearLayout buttonBar;
	EditText nameEdit;
	ArrayList<Uri> selectedUris;
	FrameLayout progressLayout;
	TextView helpView;
	/**
	 * Text waiting for the next updateState call. It is shown as a toast in most states, or as the
	 * help text in state 4, and cleared once shown.
	 */
	String statusMessage;
	private ZipWorkerThread worker;
	/**
	 * Current screen state, set only by updateState. The action button's click handler branches on
	 * it.
	 */
	int state;


	/**
	 * handler is assigned inside run(), so it stays null until the thread has started running;
	 * onSaveClicked and onDestroy wait for it in getHandler. Message 2 writes a ZipJob, and -1
	 * quits the looper.
	 */
	class ZipWorkerThread extends HandlerWorker {
		
		@Override
		public void run() {
		    Looper.prepare();
		    handler = new Handler() { 
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case -1:
						getLooper().quit();
						break;
					case 2:
						ZipJob job = (ZipJob)msg.obj;
						writeZip(job);
						break;
					default:
						break;
					}
				}
		    };
		    handlerMade();
		    Looper.loop();
		 }
	}
	
	class ZipJob {
		String name;
		ArrayList<Uri> uris;
	}
	
	/**
	 * Runs on the worker thread, and every UI change is posted to mainHandler. Any I/O failure
	 * sets state 5 and returns. Sources that ShareUris cannot name are left out of the
	 * archive.
	 */
	void writeZip(ZipJob job) {

		ScanPaths deviceInfo = ScanUtils.initWithExternalStorage(CreateZipActivity.this);
		// For example, job.name "receipts.zip" puts receipts.zip in the documents directory.
		String outfilePath =  new File(deviceInfo.documentsDir, job.name).getAbsolutePath();
		ZipOutputStream zipOut;
		ArrayList<Uri> uris = job.uris;
		
		// Disables the button and shows progress before any I/O starts.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				updateState(2);	
			}		
		});	
		
 			try {
 			    zipOut = new ZipOutputStream(new FileOutputStream(outfilePath));
 		    } catch (Exception e1) {
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
		     			updateState(5);	
					}
				});
				return;
		   }
			
 		   for (final Uri sourceUri : uris) { 
 			    
			   // Entries are named by each source's display name. Two sources with the same name
			   // make putNextEntry throw a ZipException, which is an IOException, so the whole
			   // archive fails below.
			   String shareName = ShareUris.getDisplayName(sourceUri, this, deviceInfo);
			   
			   if ((shareName != null) && (sourceUri != null)) {
				   InputStream inStream = null;
				   try {
			            ZipEntry entry = new ZipEntry(shareName); 
		                zipOut.putNextEntry(entry);
		                inStream = getContentResolver().openInputStream(sourceUri);
		                byte [] buf = new byte[1024];
		                int bytes_read;
		                
		                while ((bytes_read = inStream.read(buf, 0, buf.length)) > 0) {
		                	zipOut.write(buf, 0, bytes_read);
		                }
		                
		                zipOut.closeEntry();
		                inStream.close();
				     } catch (IOException e1) {
							// The open streams are closed and the partly written file is deleted,
							// so no truncated archive stays in the documents directory.
							ScanUtils.closeQuietly(inStream);
							ScanUtils.closeQuietly(zipOut);
							new File(outfilePath).delete();
							mainHandler.post(new Runnable() {
								
								@Override
								public void run() {
					     			updateState(5);	
								}
							});
								return;
					   }
			   }
 		   }
	 
		   try {
			// close writes the archive's central directory, so a failure here also leaves no
			// usable zip.
			zipOut.close();
			} catch (IOException e1) {
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
			     			updateState(5);	
						}
					});
					return;
			}
		   
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
		     		// The file name replaces %%FNAM%%. State 4 then shows this text in the help
		     		// view instead of as a toast.
		     		statusMessage = getResources().getString(R.string.saved_zip).
		     				replace("%%FNAM%%", job.name);
		     		updateState(4);	
				}
			});
				 
 
    	
	}
	
	public void setScreenName(String name) {
		

	}
	
	
	/**
	 * Builds a name from the page count and the intent's groupinfo extra, with spaces turned into
	 * underscores. For example, 3 pages and "My Docs" give "My_Docs3_page_zip". No extension is
	 * added here; onSaveClicked appends .zip.
	 */
	String buildZipName(int numItems) {
		Intent intent = getIntent();
		String groupInfo = intent.getStringExtra("com.teltator.android.droidscan.groupinfo");
		String numItemsStr = Integer.toString(numItems);
			   
	   String zipName = numItemsStr + "_page_zip"; 
    	
		if (groupInfo != null) {	
			groupInfo = groupInfo.replaceAll(" ", "_");
			zipName = groupInfo + zipName;
		}		
			
			
		return zipName;
	}
	
	
	/**
	 * Calling this with the current state, as onSaveClicked and the check box do, redraws the
	 * screen and shows any pending statusMessage. The help text puts the item count in place of
	 * the %%N%% marker.
	 */
	void updateState(int newState) {
		state = newState;
		String doneMessage = null;
		if ((statusMessage != null) && (state != 4)) {
			Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
			statusMessage = null;
		} else if ((statusMessage != null)  && (state == 4)){
			doneMessage = statusMessage;
			statusMessage = null;
		} 
		
		String numItemsStr = Integer.toString(selectedUris.size());
		String helpText = getResources().getString(R.string.zipping).replace("%%N%%",numItemsStr);
		
		switch (state) {
		case 0:
			contentLayout.setVisibility(View.VISIBLE);			
			buttonBar.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.INVISIBLE);
			actionButton.setText(R.string.create_zip_name);
			// In state 0, the button works only if a shared Uri was found.
			actionButton.setEnabled(sharedUri != null);
			helpView.setText(helpText);
			break;
		case 2:
			contentLayout.setVisibility(View.VISIBLE);			
			buttonBar.setVisibility(View.VISIBLE);
			actionButton.setEnabled(false);
			progressLayout.setVisibility(View.VISIBLE);
			helpView.setText(helpText);
			break;
		case 4:
			contentLayout.setVisibility(View.VISIBLE);			
			buttonBar.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.INVISIBLE);
			actionButton.setEnabled(true);
			actionButton.setText(R.string.home);
			if (doneMessage != null) {
				helpView.setText(doneMessage);
			}	
			break;
		case 5:
			contentLayout.setVisibility(View.VISIBLE);			
			buttonBar.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.INVISIBLE);
			actionButton.setEnabled(true);
			actionButton.setText(R.string.home);
			helpView.setText("");
			break;
		default:
			// Any other state hides the whole content panel.
			contentLayout.setVisibility(View.INVISIBLE);	
			break;
		}
		contentLayout.invalidate();
	}
	
	
	/**
	 * ACTION_SEND gives one Uri, and ACTION_SEND_MULTIPLE gives a list whose first entry becomes
	 * sharedUri; a missing list becomes empty. Without a sharedUri the screen goes straight to
	 * state 5 with an "Error." toast.
	 */
	public void loadShareIntent() {
	    Intent intent = getIntent();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    autoNameCheckBox.setChecked(prefs.getBoolean("autoName", false));
	
	    if (Intent.ACTION_SEND.equals(intent.getAction())) {
	        Bundle extras = intent.getExtras();
	        if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
	        	sharedUri = extras.getParcelable(Intent.EXTRA_STREAM);
	            selectedUris = new ArrayList<Uri>();
	            selectedUris.add(sharedUri);

	        }
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
	        Bundle extras = intent.getExtras();
	        if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
	            selectedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	            if (selectedUris != null) {
	            	if (selectedUris.size() > 0) {
	            	   sharedUri = selectedUris.get(0);
	            	}
	            } else {
	            	selectedUris = new ArrayList<Uri>();
	            }
	        }
		}
		
		ImageView thumb = (ImageView)contentLayout.findViewById(R.id.docthumb);
		thumb.setVisibility(View.GONE);
		
		if (nameEdit == null) {
			statusMessage = "Error.";
			updateState(5);
		} else {
		    if (autoNameCheckBox.isChecked()) {
		    	String zipName = buildZipName(selectedUris.size());
			    nameEdit.setText(zipName);
		    } else {
		    	nameEdit.setText("");
		    }	
		    statusMessage = null;
		    if (sharedUri != null) { 	
		        updateState(0);	
		    } else {
				statusMessage = "Error.";
				updateState(5);
		    }
		}
	}
	
	

	
	void onSaveClicked() {
		
		// Fetched before the checks below, so this waits for the worker's handler even when
		// nothing is sent.
		Handler bgHandler = worker.getHandler();
		Message msg = bgHandler.obtainMessage();
		if (sharedUri == null) {
			statusMessage = "Error.";
			updateState(5);
			return;
		}

	    String zipName = nameEdit.getText().toString();
	    // An empty name is not saved. A generated name is filled in, auto-naming is switched on
	    // and stored, and a toast asks for a second press.
	    if ((zipName == null) || (zipName.equals(""))) {
	    	String autoName = buildZipName(selectedUris.size());
	        nameEdit.setText(autoName);
	        autoNameCheckBox.setChecked(true);
	        statusMessage = getResources().getString(R.string.auto_named);
	        updateState(state);
	        
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    prefs.edit().putBoolean("autoName", autoNameCheckBox.isChecked()).commit();
		    
	        return;
	    } else {
			// Strips a trailing .jpg, then .pdf, then .zip, and appends .zip. For example,
			// "scan.pdf.jpg" becomes "scan" and then "scan.zip", while "pages.zip" ends up
			// unchanged.
			zipName = zipName.replaceAll("\\.jpg$", "");
			zipName = zipName.replaceAll("\\.pdf$", "");
			zipName = zipName.replaceAll("\\.zip$", "");
			zipName += ".zip";
			nameEdit.setText(zipName);
	    }

	   ZipJob job = new ZipJob();
	   job.name = zipName;
	   // The job holds the same list object as selectedUris, not a copy.
	   job.uris = selectedUris;
	   msg.what = 2;
	   msg.obj = job;
	   bgHandler.sendMessage(msg);

	}
	
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		worker = new ZipWorkerThread();
		worker.start();
		
		mainHandler = new Handler();
		selectedUris = new ArrayList<Uri>();
	    final SwapPager overlay = new SwapPager(this);
	    	 
		LayoutInflater inflater = LayoutInflater.from(CreateZipActivity.this);

 	
		setContentView(R.layout.exportfile);	 
	    final ViewGroup docsLayout = (ViewGroup)findViewById(R.id.docsframe);
	     
        contentLayout =  (LinearLayout)inflater.inflate(
	        	R.layout.exportfile_inner, docsLayout, false);
         

		 Toolbar tb = (Toolbar)contentLayout.findViewById(R.id.my_toolbar);		
		 setSupportActionBar(tb);


	     ScanUtils.setActionBarDisplayOptions(this, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	     
	      
	     overlay.setup(contentLayout, 1, new SwapPager.PageListener() {

					@Override
					public void onFirstPageSelected() {
						// Finishes 40 ms after the pager reports its first page.
						mainHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								 finish();	
							}
						},40);
					}

					@Override
					public void onLastPageSelected() {
				
						
					}		
	            }
	     );	
	     overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
	    		                          FrameLayout.LayoutParams.MATCH_PARENT));
	     docsLayout.addView(overlay, 0);
	     
		 // Keeps the keyboard hidden when the screen opens, even though it has a name field.
		 getWindow().setSoftInputMode(
		            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		 
			
	     buttonBar = (LinearLayout)contentLayout.findViewById(R.id.buttonbar);
	     nameEdit = (EditText)contentLayout.findViewById(R.id.docname);
         actionButton = (Button) contentLayout.findViewById(R.id.upload);
         autoNameCheckBox = (CheckBox) contentLayout.findViewById(R.id.reset);
         helpView = (TextView)contentLayout.findViewById(R.id.export_help);


	        
         actionButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View w) {
			                // State 0 starts the zip and states 4 and 5 leave; clicks in other
			                // states do nothing.
			                if (state == 0) {
		                        onSaveClicked();
			                } else if (state == 4 || state == 5) {
			                	finish();			
			                }	
	                	}
	                });

	     actionButton.setText(R.string.create_zip_name);
	     
	     // Fills in a generated name or clears the field, redraws the current state, and stores
	     // the choice as the autoName preference that loadShareIntent reads on the next launch.
	     autoNameCheckBox.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View w) {
	        	if (autoNameCheckBox.isChecked()) {
			    	String zipName = buildZipName(selectedUris.size());
				    nameEdit.setText(zipName);
			    } else {
			    	nameEdit.setText("");
			    }	
	        	
		        updateState(state);	
		        
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CreateZipActivity.this);
		        prefs.edit().putBoolean("autoName", autoNameCheckBox.isChecked()).commit();
			        
			        
	           }
	      });
	        
		    progressLayout = (FrameLayout)docsLayout.findViewById(R.id.progdiv);
		    // Reset before loadShareIntent, so an intent without EXTRA_STREAM leaves it null and
		    // leads to state 5.
		    sharedUri = null;
			loadShareIntent();
		  
		  
		setScreenName("DroidScan ExportSd");	
	}
	
	
	@Override
	protected void onDestroy() {	
		 super.onDestroy();

		 // Message -1 quits the worker's looper. A zip job already queued ahead of it still runs
		 // first, and the thread then ends.
		 Message msg = worker.getHandler().obtainMessage();
		 msg.what = -1;
		 worker.handler.sendMessage(msg);
		 if (dbHelper != null) {
			dbHelper.closeDatabase();
			dbHelper = null;
		 }
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
  

		boolean menuhandled = false;
		int id = item.getItemId();
		
		// Only the home or up item is handled, and it closes the screen. Every other item returns
		// false.
		if (id == CompatHelper.create().getHomeId()) {
			finish();
			menuhandled = true;
		}
   	    
        return menuhandled;
	}	
	
	

	
	@Override
	public void onResume() {
		super.onResume();	
	
	}	
}
