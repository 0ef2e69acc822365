/*
 * Exports one shared file to a name chosen by the user inside external storage. handleIntent reads
 * the shared Uri from a SEND or SEND_MULTIPLE intent, shows a thumbnail and fills the name field,
 * optionally with an automatic name whose checkbox state is saved in shared preferences.
 * startExport hands an ExportRequest to a background looper thread; exportFile copies the file
 * there and posts state changes back through the static mainHandler. updateState is the single
 * place where the state field drives the button, the progress overlay and the help text, and it
 * consumes the pending statusMessage either as a toast or as help text.
 */
package com.teltator.android.droidscanbase;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ExportFileActivity extends android.support.v7.app.AppCompatActivity implements
		View.OnClickListener, View.OnTouchListener {

    ScanDatabase database;
	int state;
	String statusMessage;

    public void trackScreen(String name) {
			
	}
	
    /**
     * With save true the checkbox value is written to preferences, otherwise it is read back,
     * defaulting to unchecked. Nothing happens before the checkbox has been looked up in onCreate.
     */
    public void syncAutoName(boolean save) {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	if (autoNameCheckBox!=null) {
    		if (save) {
    			SharedPreferences.Editor editor = sharedPrefs.edit();
    			editor.putBoolean("autoName", autoNameCheckBox.isChecked());
    			editor.commit();
    		}
    		else {
    			autoNameCheckBox.setChecked(sharedPrefs.getBoolean("autoName", false));	
    		}
    		
    	}
    }

	/**
	 * Must run on the UI thread because it touches views. The worker thread therefore reaches it
	 * only through mainHandler posts.
	 */
	void updateState(int newState) {
		state = newState;
		
		String tempMsg= null;
		
		// A pending message is shown as a toast in every state except success and then cleared. On
		// success it is moved into the help text instead, so for example the saved-name text
		// replaces the default help text.
		if (statusMessage!=null && state!=STATE_SUCCESS) {
			Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
			statusMessage = null;
		}
		else if (statusMessage!=null && state==STATE_SUCCESS) {
			tempMsg = statusMessage;
			statusMessage = null;
		} 
		
		String defaultStatus = this.getResources().getString(R.string.export_help);
				
		switch (state) {
		case STATE_READY:
			contentView.setVisibility(View.VISIBLE);
			buttonBar.setVisibility(View.VISIBLE);
			progressDiv.setVisibility(View.INVISIBLE);
			uploadButton.setText(R.string.export_desc);
			// Export stays disabled until a source Uri has been read from the intent.
			uploadButton.setEnabled(inputUri!=null);
			helpText.setText(defaultStatus);
			break;
		case STATE_BUSY:
			contentView.setVisibility(View.VISIBLE);
			buttonBar.setVisibility(View.VISIBLE);
			uploadButton.setEnabled(false);
			progressDiv.setVisibility(View.VISIBLE);
			helpText.setText(defaultStatus);
			break;
		case STATE_SUCCESS:
			contentView.setVisibility(View.VISIBLE);
			buttonBar.setVisibility(View.VISIBLE);
			progressDiv.setVisibility(View.INVISIBLE);
			uploadButton.setEnabled(true);
			// After success or error the same button becomes a way home: the click handlers finish
			// the activity in those states.
			uploadButton.setText(R.string.home);
			if (tempMsg!=null) {
				helpText.setText(tempMsg);
			}
			break;
		case STATE_ERROR:
			contentView.setVisibility(View.VISIBLE);
			buttonBar.setVisibility(View.VISIBLE);
			progressDiv.setVisibility(View.INVISIBLE);
			uploadButton.setEnabled(true);
			uploadButton.setText(R.string.home);
			helpText.setText(defaultStatus);
			break;
		// Any state value outside the four constants hides the whole content view.
		default:
			contentView.setVisibility(View.INVISIBLE);
			break;
		
		}
		contentView.invalidate();
		
	}

    /**
     * Static and replaced in every onCreate. The worker thread uses it to post UI updates.
     */
    static Handler mainHandler;
    private WorkerThread worker;

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Asks the worker's looper to quit so that its thread can end along with the activity.
		Message msg = worker.getHandler().obtainMessage();
		msg.what=WorkerThread.MSG_STOP;
		worker.handler.sendMessage(msg);

        if (database!=null) {
            database.closeDatabase();
            database = null;
        }

    }

	/**
	 * Owns its own Looper. handler is assigned inside run(), so it stays null until the thread has
	 * begun; getHandler waits for it.
	 */
	class WorkerThread extends HandlerWorker {
		static final int MSG_STOP = -1;
		static final int MSG_START_EXPORT = 1;

		@Override
		public void run() {

			Looper.prepare();
			// Created after Looper.prepare, so this handler processes messages on the worker
			// thread rather than the main thread.
			handler = new Handler() {

				@Override
				public void handleMessage(Message request) {
					switch (request.what) {
					case MSG_STOP:
						// Quitting the looper makes Looper.loop() return, which ends run().
						Looper.myLooper().quit();
						break;
					case MSG_START_EXPORT:
						ExportRequest export = (ExportRequest) request.obj;
						exportFile(export);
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

	/**
	 * Carries the source Uri and the final file name from the UI thread to the worker.
	 */
	class ExportRequest {
		Uri uri;
		String name;
	}
	
	/**
	 * Runs on the worker thread, so every UI change is posted to mainHandler. statusMessage is
	 * written here and read by updateState on the main thread.
	 */
	void exportFile(ExportRequest export) {
		
		mainHandler.post(new Runnable() {
			public void run() {
					updateState(STATE_BUSY);
				}
			
		});
		
		File dir = Environment.getExternalStorageDirectory();
		File dest = new File(dir , export.name);

		// Rejects names that resolve outside external storage, for example "../x", before anything
		// is copied.
		if (!isInsideDir(dir, dest)) {
			statusMessage = "Error.";
			mainHandler.post(new Runnable() {
				public void run() {
						updateState(STATE_ERROR);
					}
				
			});
			return;
		}

		ScanUtils.copyUriToFile(export.uri, dest.getAbsolutePath(), false, this);
		
		// The "FNAM" token in the saved_name string is replaced with the exported file name.
		statusMessage = this.getResources().getString(R.string.saved_name).replace("FNAM", export.name);
		
		mainHandler.post(new Runnable() {
			public void run() {
					updateState(STATE_SUCCESS);
				}
			
		});

	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * keeps a sibling folder from passing: with dir "/sdcard", the file "/sdcard2/a" does not
	 * start with "/sdcard/". Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs on the main thread. MSG_LOAD_FAILURE shows a fixed error through updateState, and
	 * MSG_SHOW_READY returns the screen to the ready state.
	 */
	class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message m) {

            switch (m.what) {
            case MSG_LOAD_FAILURE:
        		statusMessage = "No input scans were found.";
        		updateState(STATE_ERROR);
                break;
            case MSG_SHOW_READY:
                updateState(STATE_READY); // update progress ui
                break;

            default:
                super.handleMessage(m);
            }
        }
    }

	
    private static final int MSG_LOAD_FAILURE = 2;
	private static final int MSG_SHOW_READY = 3;
	/**
	 * state starts at 0, which is STATE_READY, before updateState has run.
	 */
	static final int STATE_READY=0;
	static final int STATE_BUSY=2;
	static final int STATE_SUCCESS=4;
	static final int STATE_ERROR=5;
	
	LinearLayout contentView, buttonBar;
	
	Button uploadButton;
	EditText nameField;
	CheckBox autoNameCheckBox;

	Uri inputUri;
    ArrayList<Uri> inputUris;
	FrameLayout progressDiv;
	TextView helpText;
	
	Drawable loadThumbnail(Uri inputUri) {
		return ScanUtils.loadThumbnailDrawable(inputUri, getDatabase(), this);
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


			// The worker is started before any export can be requested. Its handler is only
			// reached later through getHandler.
			worker = new WorkerThread();
			worker.start();

            mainHandler = new MessageHandler();
			inputUris = new ArrayList<Uri>();

			SwapPager pager = new SwapPager(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			setContentView(R.layout.exportfile);


			ViewGroup documentInnerView = (ViewGroup) findViewById(R.id.docsframe);

			contentView = (LinearLayout) inflater.inflate(R.layout.exportfile_inner,
					documentInnerView, false);

			Toolbar mainToolbar = (Toolbar) contentView.findViewById(R.id.my_toolbar);
			setSupportActionBar(mainToolbar);

        	ScanUtils.setActionBarDisplayOptions(this, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

			// Finishing is delayed by 40 ms after the first page is selected, rather than done
			// inside the callback.
			pager.setup(contentView, 1,
					new SwapPager.PageListener() {
						public void onFirstPageSelected() {

							mainHandler.postDelayed(new Runnable() {
								public void run() {
									ExportFileActivity.this.finish();
								};
							}, 40);


						}

						@Override
						public void onLastPageSelected() {
						}
					});

			pager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			documentInnerView.addView(pager, 0);

			// Keeps the keyboard closed when the screen opens, even though it has a text field.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			buttonBar = (LinearLayout) contentView
					.findViewById(R.id.buttonbar);
			nameField = (EditText) contentView.findViewById(R.id.docname);
			uploadButton = (Button) contentView.findViewById(R.id.upload);
			autoNameCheckBox = (CheckBox) contentView.findViewById(R.id.reset);
			helpText = (TextView) contentView.findViewById(R.id.export_help);

			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In the busy state a click does nothing.
					if (state == STATE_READY) {
						startExport();
					} else if (state == STATE_SUCCESS || state == STATE_ERROR) {
						finish();
					}

				}
			});

			autoNameCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checking the box fills in a suggested name. Unchecking it clears the field.
					if (autoNameCheckBox.isChecked()) {
						String name = suggestName();
						nameField.setText(name);
					} else {
						nameField.setText("");
					}
					updateState(state);
				}
			});

			progressDiv = (FrameLayout) documentInnerView.findViewById(R.id.progdiv);
			// The overlay consumes touches while it is visible (see onTouch).
			progressDiv.setOnTouchListener(this);

			// Cleared so that handleIntent alone decides whether there is a source to export.
			inputUri = null;
			handleIntent();
			trackScreen("DroidScan ExportSd");

	}
	
	/**
	 * Returning true consumes every touch on the progress overlay. A drag (ACTION_MOVE) closes the
	 * activity.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_MOVE) {
			finish();
		}
		return true;
	}
	
	/**
	 * An intent carrying the shortcut extra set to true starts the export immediately, after the
	 * saved auto-name setting has been reloaded.
	 */
	void checkShortcut() {
		Intent intent = getIntent();
		if (intent.getBooleanExtra(shortcutKey, false)) {
			loadAutoName();
			startExport();
		}
	}
	
	/**
	 * Two paths: with an empty name field, a name is only suggested and a note is shown, and
	 * nothing is sent, so the user has to press again. Otherwise the request is queued on the
	 * worker.
	 */
	void startExport() {
		Handler handler = worker.getHandler();
		Message msg = handler.obtainMessage();

		if (inputUri!=null && getMimeType()!=null) {
			String name = nameField.getText().toString();
			if (name==null || name.equals("")) {
				name = suggestName();
				nameField.setText(name);
				autoNameCheckBox.setChecked(true);
				statusMessage = this.getResources().getString(R.string.auto_named);
				updateState(state);
			} else {
				// Strips one trailing ".jpg", ".pdf" or ".zip" and then appends the extension for
				// the intent's MIME type, so "report.pdf" becomes "report" plus that extension.
				// The name field is updated to match.
				name = name.replaceAll("\\.jpg$","");
				name = name.replaceAll("\\.pdf$","");
				name = name.replaceAll("\\.zip$","");
				name += ScanUtils.getExtensionForMimeType(getMimeType());
				nameField.setText(name);
					
				ExportRequest exportRequest = new ExportRequest();

				exportRequest.name = name;
				exportRequest.uri = inputUri;
				
				msg.what = WorkerThread.MSG_START_EXPORT;
				msg.obj = exportRequest;
				handler.sendMessage(msg);
			}
		} else {
			statusMessage = "Error.";
			updateState(STATE_ERROR);
		}

	}
	
	/**
	 * Uses the display name without ".jpg"/".pdf", or "droidscan-scan" plus a timestamp when
	 * there is none.
	 */
	String suggestName() {
		ScanUtils.ScanPaths scanPaths = ScanUtils.initWithExternalStorage(this);
		String suggestedName = ShareUris.getDisplayName(inputUri, this, scanPaths);
		if (suggestedName!=null) {
            // String.replace removes every occurrence, not only a suffix: "a.jpg.pdf" becomes "a".
            suggestedName = suggestedName.replace(".jpg","");
			suggestedName = suggestedName.replace(".pdf","");
			return suggestedName;
		} else {
			return "droidscan-scan"+ ScanUtils.getTimestamp();
		}
	}
	
	/**
	 * Opened lazily on first use and closed in onDestroy.
	 */
	ScanDatabase getDatabase() {
        if (database==null) {
        	database = new ScanDatabase(this);
		}
        return database;
    }

    /**
     * Intents without a type are treated as "text/plain", so this never returns null.
     */
    String getMimeType() {
        String type = getIntent().getType();
        if (type==null) {
            return "text/plain";
        } else {
            return type;
        }
    }
	
	public void handleIntent() {

		Intent intent = getIntent();
		loadAutoName();
		
		// A single share supplies one stream. A multiple share keeps the whole list but exports
		// only its first Uri.
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras!=null && extras.containsKey(Intent.EXTRA_STREAM)) {
				inputUri = extras.getParcelable(Intent.EXTRA_STREAM);
                inputUris = new ArrayList<Uri>();
                inputUris.add(inputUri);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras!=null && extras.containsKey(Intent.EXTRA_STREAM)) {
				inputUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (inputUris!=null && inputUris.size()>0) {
                    inputUri = inputUris.get(0);
                }
			}
		}
		
		if (inputUri!=null) {
			Drawable drawable = loadThumbnail(inputUri);
			ImageView imageView = (ImageView) contentView
					.findViewById(R.id.docthumb);
            // Without a thumbnail the image view is removed from the layout rather than left
            // empty.
            if (drawable!=null) {
                imageView.setImageDrawable(drawable);
            } else {
                imageView.setVisibility(View.GONE);
            }
		}
		
		// A missing name field or checkbox leaves the screen in the error state.
		if (autoNameCheckBox==null || nameField==null) {
			statusMessage = "Error.";
			updateState(STATE_ERROR);
		} else {
			if (autoNameCheckBox.isChecked()) {
				String name = suggestName();
				nameField.setText(name);
			}  else {
				nameField.setText("");
			}
		
			statusMessage = null;
		
			// Only a ready screen can go on to the shortcut check, so a shortcut never starts an
			// export without a Uri.
			if (inputUri!=null) {
				updateState(STATE_READY);
				checkShortcut();	
			} else {
				statusMessage = "Error.";
				updateState(STATE_ERROR);
			}
		}
		
	}
	
	
	public void loadAutoName() {
		syncAutoName(false);
	}
	
	/**
	 * Any key other than Back refreshes the UI for the current state before the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			result = super.onKeyDown(keyCode, event);
		} else {
			updateState(state);
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		
		// Unlike the button's own listener set in onCreate, this method finishes only in the
		// success state.
		if (v==uploadButton && state==STATE_READY) {
			startExport();
		} else if (v==uploadButton && state==STATE_SUCCESS) {
			finish();
		} else if (v==autoNameCheckBox) {
			if (autoNameCheckBox.isChecked()) {
				String name = suggestName();
				nameField.setText(name);
			} else {
				nameField.setText("");
			}
			updateState(state);
		}
		
	}
	
	/**
	 * Replacing the stored intent first makes handleIntent and getMimeType read the new share.
	 */
	@Override
    protected void onNewIntent (Intent intent) {
		setIntent(intent);
		handleIntent();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();
		
		if (itemId == CompatHelper.create().getHomeId()) {
			finish();
			return true;
		}
		return false;
	}
	
	/**
	 * No items are added. Returning true still shows the (empty) menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
				
		return true;
		
	}
	
	@Override
	public void onPause() {
	    super.onPause();  // Always call the superclass method first

	    // The checkbox choice is saved each time the screen leaves the foreground, and reloaded in
	    // handleIntent.
	    syncAutoName(true);
	    
	}
	
	@Override
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    
	    // The message is cleared first, so the refresh does not repeat an old toast when the
	    // screen returns.
	    statusMessage = null;
		updateState(state);
	}

	
	/**
	 * Extra name that marks an intent as a one-step export.
	 */
	final static String shortcutKey = "com.teltator.android.droidscan.shortcut";
	
}
