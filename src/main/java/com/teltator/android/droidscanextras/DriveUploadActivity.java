/*
 * Uploads a file shared to this activity through ACTION_SEND to Google Drive, showing a four-row
 * stage list as it goes. onCreate reads the EXTRA_STREAM uri, builds the rows and connects a
 * Google API client with the Drive API. When the base class calls onSetup, uploadFile asks Drive
 * for new contents and copies the shared stream into them on a worker thread. It then launches
 * Drive's create-file screen, and onActivityResult marks the last stage. The worker thread changes
 * views only through handler, which is created in onCreate on the main thread.
 */
package com.teltator.android.droidscanextras;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataChangeSet;
import com.teltator.android.droidscanbase.ScanUtils;
import com.teltator.android.droidscanbase.ShareUris;
import com.teltator.android.droidscanbase.SwapPager;
import com.teltator.android.support.GoogleApiActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Transfers images or pdf files to Google Drive, with progress indicator.
 */

public class DriveUploadActivity extends GoogleApiActivity {
	LinearLayout innerLayout;
	Handler handler;
	
	StageProgress stages;
	
	FrameLayout progressFrame;
	
	Uri sourceUri=null;
	
	/**
	 * Rows are found by child index in driveupload_stages, so populateStages must run before any
	 * updateStages call.
	 */
	class StageProgress {
		final int[] stageTitles = {
			R.string.drive_upload_1,
			R.string.drive_upload_2,
			R.string.drive_upload_3,
			R.string.drive_upload_4
		};
		void populateStages() {
			LayoutInflater infl = LayoutInflater.from(DriveUploadActivity.this);
			LinearLayout stages = (LinearLayout)innerLayout.findViewById(R.id.driveupload_stages);
			
			// Clears earlier rows so that calling this again does not duplicate them.
			stages.removeAllViews();
			
			for (int title:stageTitles) {
				LinearLayout stageLayout = (LinearLayout)infl.inflate(R.layout.stage_of_progress, stages, false);
				for (int i = 0; i < stageLayout.getChildCount(); i++) {
					View c = stageLayout.getChildAt(i);
					if (c instanceof TextView) {
						((TextView)c).setText(title);
					} else {
						// INVISIBLE rather than GONE keeps the icon and spinner space, so rows
						// stay aligned before any stage starts.
						c.setVisibility(View.INVISIBLE);
					}
				}
				stages.addView(stageLayout);
			}
		}
		/**
		 * result: 0 = in progress, 1 = succeeded, 2 = failed
		 */
		void updateStages(int page, int result) {
			LinearLayout stages = (LinearLayout)innerLayout.findViewById(R.id.driveupload_stages);
			for (int i = 0; i < stageTitles.length; i++) {
				LinearLayout stageLayout = (LinearLayout)stages.getChildAt(i);
				// Only the current stage shows a spinner, and only while its result is 0.
				int progressViz = ((i == page) && (result == 0)) ? View.VISIBLE : View.GONE;
				int contentViz;
				// For example, updateStages(2, 0) shows icons on rows 0 and 1, hides row 2's icon
				// in favour of its spinner, and leaves row 3's icon invisible.
				if ((i < page) || ((i == page) && (result > 0))){
					contentViz =  View.VISIBLE;
				} else {
					contentViz = (i == page) ? View.GONE : View.INVISIBLE;
				}
				// A check is shown on every row when result is 1, and otherwise only on rows
				// before page. For example, updateStages(3, 2) gives checks on rows 0 to 2 and a
				// cross on row 3.
				int iconDrawable = ((result == 1) || ((result != 1) && (i < page))) ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp;
				for (int j = 0; j < stageLayout.getChildCount(); j++) {
					View c = stageLayout.getChildAt(j);
					// Children that are neither a ProgressBar nor a TextView are treated as the
					// status icon.
					if (c instanceof ProgressBar) {
						c.setVisibility(progressViz);
					} else if (!(c instanceof TextView)){
						c.setVisibility(contentViz);
						c.setBackgroundResource(iconDrawable);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Upload the content at the given uri to drive
	 */
	void uploadFile(final Uri u, final String name, final String mime) {
		if (u != null) {
			// The request is asynchronous, and onResult receives either new Drive contents or a
			// failed status.
			Drive.DriveApi.newDriveContents(connectionHelper.client).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
				@Override
				public void onResult(final DriveApi.DriveContentsResult result) {
					// If Drive could not create contents, stage 2 is marked failed.
					if ((!result.getStatus().isSuccess())) {
						Toast.makeText(DriveUploadActivity.this, R.string.drive_upload_error, Toast.LENGTH_LONG).show();
						handler.post(new Runnable(){
							public void run() {
								stages.updateStages(2, 2);
							}
						});
					} else {
						final BufferedOutputStream o = new BufferedOutputStream(result.getDriveContents().getOutputStream());
						// The copy runs on its own thread because reading the content stream and
						// writing to Drive can block.
						Thread t = new Thread(new Runnable() {
							public void run() {
								// One flag collects failure from opening, copying, closing or
								// launching the sender, and it decides the final stage-2 state.
								boolean done = true;
								BufferedInputStream i = null;
								try {
									i = new BufferedInputStream(getContentResolver().openInputStream(u));
								} catch (FileNotFoundException e) {
									done = false;
								}
								if (i != null) {
									try {
										int b;
										// The copy goes one byte at a time, and the buffered
										// wrappers keep the underlying reads and writes in blocks.
										while ((b = i.read()) != -1) {
											o.write(b);
										}
										o.flush();
										i.close();
									} catch (IOException e) {
										done = false;
									}
								}
								// The output is closed whether or not the input could be opened.
								try {
									o.close();
									if (i != null) {
										i.close();
									}
								} catch (IOException e) {
									done = false;
								}
								if (done) {
									handler.post(new Runnable() {
										public void run() {
											stages.updateStages(2, 1);
										}
									});
									// The title and MIME type are the values onSetup passed in.
									MetadataChangeSet ch = new MetadataChangeSet.Builder().setMimeType(mime).setTitle(name).build();
									IntentSender sender = Drive.DriveApi.newCreateFileActivityBuilder().setInitialDriveContents(result.getDriveContents()).setInitialMetadata(ch).build(connectionHelper.client);
									try {
										// Request code 1002 is the one onActivityResult handles
										// for this screen.
										startIntentSenderForResult(sender,1002,null,0,0,0);
									} catch (IntentSender.SendIntentException e) {
										done = false;
									}
								}
								if (!done) {
									handler.post(new Runnable() {
										public void run() {
											stages.updateStages(2, 2);
											Toast.makeText(DriveUploadActivity.this, R.string.drive_upload_error_io, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
						t.start();
					}
				};
			});
		}
	}
	
	@Override
	public void onSetup(Bundle savedInstanceState) {
		// Marks stages 0 and 1 done and shows stage 2 as running before the upload starts.
		stages.updateStages(2, 0);
		uploadFile(sourceUri, getFileName(), getMimeType());
	}
	
	/**
	 * The name is built from the shared item's display name with .jpg and .pdf removed, or, if
	 * there is no display name, from droidscan-scan- plus a timestamp. An extension for the
	 * intent's MIME type is then added.
	 */
	String getFileName() {
		ScanUtils.ScanPaths paths = ScanUtils.initWithExternalStorage(this);
		String filename = ShareUris.getDisplayName(sourceUri, this, paths);
		String name;
		if (filename != null) {
			// replace removes every occurrence, not just a trailing one, so a display name like
			// a.jpg.pdf becomes a.
			name = filename.replace(".jpg", "").replace(".pdf", "");
		} else {
			name = ScanUtils.getTimestamp();
			name = "droidscan-scan-"+ name;
		}
		name += ScanUtils.getExtensionForMimeType(getMimeType());
		return name;
	}
	
	String getMimeType() {
		String type = getIntent().getType();
		if (type == null) {
			// Falls back to text/plain when the intent has no type.
			type = "text/plain";
		}
		return type;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 1002:
			if (resultCode == Activity.RESULT_OK) {
				stages.updateStages(3, 1);
				Toast.makeText(this, R.string.drive_file_saved, Toast.LENGTH_LONG).show();
			} else {
				stages.updateStages(3, 2);
				Toast.makeText(this, R.string.drive_file_not_saved, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// logTag is inherited from the base activity.
		logTag = "drive upload activity";
		
		SwapPager pager = new SwapPager(this);
		LayoutInflater infl = LayoutInflater.from(this);
		handler = new Handler();
		
		setContentView(R.layout.exportfile);
		
		ViewGroup docsframe = (ViewGroup) findViewById(R.id.docsframe) ;
		progressFrame = (FrameLayout) findViewById(R.id.progdiv);
		progressFrame.setVisibility(View.INVISIBLE);
		
		innerLayout = (LinearLayout) infl.inflate(R.layout.driveupload_inner, docsframe, false);
		
		Toolbar myToolbar = (Toolbar) innerLayout.findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        
        ScanUtils.setActionBarDisplayOptions(this,
				ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE
				);
		
		// Swiping back to the first page closes the activity after a 40 ms delay.
		pager.setup(innerLayout, 1, new SwapPager.PageListener() {
			@Override
			public void onFirstPageSelected() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 40);
			}
			@Override
			public void onLastPageSelected() {}
		});
		pager.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		docsframe.addView(pager, 0);
		
		final Button done = (Button)innerLayout.findViewById(R.id.driveupload_done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The helper receives the connection callbacks; connect is called only once a source uri
		// exists.
		connectionHelper.setClient(new GoogleApiClient.Builder(this)
		.addApi(Drive.API)
		.addScope(Drive.SCOPE_FILE)
		.addConnectionCallbacks(connectionHelper).addOnConnectionFailedListener(connectionHelper)
		.build());
		
		Intent intent = getIntent();
		String action = intent.getAction();
		// sourceUri is set only for ACTION_SEND with an EXTRA_STREAM extra; otherwise it stays
		// null.
		if (Intent.ACTION_SEND.equals(action)) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				sourceUri = extras.getParcelable(Intent.EXTRA_STREAM);
			}
		}
		// The stages must exist before connecting, because onSetup updates them.
		stages = new StageProgress();
		stages.populateStages();
		if (sourceUri != null) {
			stages.updateStages(0, 0);
			connectionHelper.connect();
		} else {
			// Without a source uri no connection is made, and the first stage is marked failed.
			stages.updateStages(0, 2);
			Toast.makeText(this, R.string.drive_upload_error_io, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		connectionHelper.disconnect();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The selected item is compared with the id ActionBarHelper reports for the home button,
		// and a match closes the activity.
		int homeId = ActionBarHelper.create().homeButtonId();

		if (id == homeId) {
			finish();
			return true;
		}

		return false;
	}
}
