/*
 * Keeps a Bundle of settings, each key prefixed "com.teltator.android.droidscan.", filled from
 * default shared preferences and then overlaid with the fragment arguments; it also loads the
 * image record and its corner points when the fragment is created. onCreateView arms a layout
 * listener. The next global layout posts a runnable that retries every 50 ms until the source
 * bitmap from the "looper" fragment exists. It then builds the detector and color pass and shows
 * the preview through handleAction(1). Menu items, dialogs and the shortcut flag lead to
 * handleAction(3) or (4), which send progress and pass the settings, record fields, corners and
 * color matrix to the host with result code 903.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Comparator;

// Shows the enhance preview for a scanned image and hands the chosen settings on to the gallery.

public class EnhanceFragment extends android.support.v4.app.Fragment {

	/**
	 * Storage paths and screen size; recomputed in onConfigurationChanged so screenArea follows
	 * the new orientation.
	 */
	ScanUtils.ScanPaths paths;
	/**
	 * Loaded from preferences in onCreate, then merged with the arguments in loadRecord, so an
	 * argument with the same key replaces the preference value.
	 */
	Bundle settings;
	/**
	 * Set by loadRecord from the JPEG argument, or from the latest scan when that argument is
	 * absent.
	 */
	ScanUtils.ImageRecord record;
	/**
	 * Product of screen width and height, sent to the gallery as the screenClass extra.
	 */
	float screenArea;
	EdgeDetector detector;
	/**
	 * Null until updateAdjustments first runs; launchGallery reads its matrix, so the preview must
	 * have been shown before an import.
	 */
	EdgeDetector.ColorPass  adjustments;
	CharSequence message;
	/**
	 * Starts at 0 in onCreate and changes only through setManualRotation.
	 */
	int manualRotation;

	/**
	 * Looked up again each time handleAction(1) shows the preview, and null before that;
	 * tabClickListener compares the clicked view against edgesTab.
	 */
	TabButton colorsTab, edgesTab;

	/**
	 * Each accessor adds the prefix, so key "contrastFloat" reads the setting
	 * "com.teltator.android.droidscan.contrastFloat".
	 */
	public float getFloatPref(String key, float defaultValue) {
		return settings.getFloat("com.teltator.android.droidscan." + key, defaultValue);
	}

	public int getIntPref(String key, int defaultValue) {
		return settings.getInt("com.teltator.android.droidscan." + key, defaultValue);
	}

	public String getStringPref(String key, String defaultValue) {
		return settings.getString("com.teltator.android.droidscan." + key);
	}

	public boolean getBoolPref(String key, boolean defaultValue) {
		return settings.getBoolean("com.teltator.android.droidscan." + key, defaultValue);
	}

	public void putFloatPref(String key, float value) {
		settings.putFloat("com.teltator.android.droidscan." + key, value);
	}

	public void putIntPref(String key, int value) {
		settings.putInt("com.teltator.android.droidscan." + key, value);
	}

	public void putBoolPref(String key, boolean value) {
		settings.putBoolean("com.teltator.android.droidscan." + key, value);
	}

	/**
	 * One-shot trigger: pending is set in onCreateView and onConfigurationChanged, and the next
	 * global layout clears it and posts the preview runnable, so later layouts do nothing until it
	 * is armed again.
	 */
	class PendingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		boolean pending = false;
		@Override
		public void onGlobalLayout() {
			if(pending) {
				pending = false;
				// Posting defers the preview work until after the current layout pass; when the
				// view has no handler the request is dropped, because pending is already false.
				if (rootView != null && rootView.getHandler() != null ) rootView.getHandler().post(showPreviewRunnable);
			}
		}
	}

	/**
	 * The detector is built only once. Later calls keep the first source even when given another
	 * bitmap.
	 */
	void initDetector(Bitmap sourceBitmap) {
		if (detector==null) {
			detector=new EdgeDetector();
			// The corner points come from settings, where loadRecord stores them, so loadRecord
			// must have run first.
			detector.prepareWarped(sourceBitmap,64, getCapturePoints());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new Bundle();
		// Settings are rebuilt from preferences on every creation; loadRecord then overlays the
		// arguments.
		loadSettings(settings);

		paths = ScanUtils.initWithExternalStorage(getActivity());
		screenArea = paths.screenWidth * paths.screenHeight;

		manualRotation = 0;
		setHasOptionsMenu(true);

		// Needs settings to be filled and the "looper" fragment present, because default corners
		// are derived from the source bitmap size.
		loadRecord();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.enhance,menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem iBatch=menu.findItem(R.id.menu_enhance_batch);
		int count=BitmapLoader.getScannedCount();
		if (iBatch!=null)
			iBatch.setVisible (count>1 && ScanUtils.isFullApp(getActivity()) && !getBoolPref("enhanceShowBatch",true));

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.menu_enhance_batch) {
			promptBatch();
		} else if (id == R.id.menu_enhance_done) {
			finishEnhance();
		} else return false;
		return true;
	}

	public void finishEnhance() {
		int todoCount=getArguments().getInt("todoCount",1);
		if (todoCount>1 &&
		    ScanUtils.isFullApp(getActivity()) && getBoolPref("enhanceShowBatch",true))
			showActionDialog(108,getString(R.string.enhance_batch).replace("%%N%% ",""));
		else
			handleAction(3);
	}

	public void showLowMemoryError() {
		// Also kept in the message field after the toast is shown.
		message="Exiting because of a low memory condition (005).";
		getScanHost().showToast(message.toString(),Toast.LENGTH_LONG);
	}

	public void applyColorSettings( ) {
		float fContrast = getFloatPref("contrastFloat", 1.0f);
		float fBrightness = getFloatPref("brightnessFloat", 1.0f);
		float fThreshold = getFloatPref("thresholdFloat", 1.0f);

		Bitmap preview = getSourceBitmap();
		initDetector(preview);
		String sColor = getStringPref("colorMode", "BLEACHEDCOLOR");
		// The color mode name is mapped to an index before the pass is configured.
		updateAdjustments(EnhanceTools.modeIndex(sColor), fContrast, fBrightness, fThreshold);
	}

	/**
	 * adjustments.apply uses detector, so initDetector must run first, as it does in applyColorSettings.
	 */
	public void updateAdjustments(int mode, float nContrast, float nBrightness, float nThreshold) {
		// One pass object is reused; configure overwrites its values on every call.
		if (adjustments == null) adjustments = new EdgeDetector.ColorPass();
		adjustments.configure(mode, nContrast, nBrightness, nThreshold);
		adjustments.apply(detector);
	}



	public void showConfirmDialog() {
		showActionDialog(104,null);
	}

	/**
	 * The tools button shows or hides the layout options of the preview.
	 */
	public void toggleTools() {
		PreviewView preview=findPreview();
		if (preview!=null)
			preview.extraLayout.setVisibility(preview.extraLayout.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	void showActionDialog(int actionId,String message) {
		android.support.v4.app.DialogFragment dialog=
			ActionDialogFragment.newInstanceWithMessage(actionId,message);
		// Request code 1 with this fragment as target lets the dialog report its choice back here.
		dialog.setTargetFragment(this,1);
		dialog.show(getFragmentManager(),"dialog");
	}

	void setSnapToSize(boolean value) {
		settings.putBoolean("com.teltator.android.droidscan.snapToSize", value);
	}

	void sendProgress(int total) {
		Intent intent = new Intent("com.teltator.android.droidscan.progress");
		intent.putExtra("progress", total);
		android.support.v4.app.FragmentActivity activity = getActivity();
		// Sent as a local broadcast, and skipped when the fragment is detached.
		if (activity != null)
			android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	public void launchGallery(boolean getMore,PaperSize paperSize,int manualRotation) {
		boolean preserveScanSize=getBoolPref("lockLayout",true);
		boolean snapToSize=getBoolPref("snapToSize",true);
		// -1 means no forced aspect. It becomes the paper ratio only with edge mode 1 (AUTO),
		// snapToSize true and a known paper size; with edge mode 0 it stays -1.
		float preserveAspect=-1.0f;
		if (getEdgeMode()==1 && snapToSize && paperSize!=null)
			preserveAspect=paperSize.getRatio();


		Intent c = new Intent("com.teltator.android.droidscan.gallery");
		// Bundle.getInt returns 0 for an absent key, so a missing index or sampling value is sent
		// as 0.
		c.putExtra("com.teltator.android.droidscan.scanSizeIndex", settings.getInt("com.teltator.android.droidscan.scanSizeIndex"));
		c.putExtra("com.teltator.android.droidscan.screenClass", screenArea);
		c.putExtra("com.teltator.android.droidscan.sampling", settings.getInt("com.teltator.android.droidscan.sampling"));
		c.putExtra("com.teltator.android.droidscan.todoName", record.displayName);
		c.putExtra("com.teltator.android.droidscan.todoPath", record.path);
		c.putExtra("com.teltator.android.droidscan.todoId", record.id);
		c.putExtra("com.teltator.android.droidscan.todoDate", record.dateTaken);
		c.putExtra("com.teltator.android.droidscan.todoExtra", record.originalUri);
		c.putExtra("com.teltator.android.droidscan.todoOrientation", record.orientation);
		c.putExtra("com.teltator.android.droidscan.todoLatitude", record.latitude);
		c.putExtra("com.teltator.android.droidscan.todoLongitude", record.longitude);
		c.putExtra("com.teltator.android.droidscan.edgeMode",getEdgeMode());
		c.putExtra("com.teltator.android.droidscan.snapToSize",snapToSize);
		c.putExtra("com.teltator.android.droidscan.lockLayout",preserveScanSize);
		c.putExtra("com.teltator.android.droidscan.capturePoints", getCapturePoints());
		c.putExtra("com.teltator.android.droidscan.docAsp", preserveAspect);
		// This passes the field, while the next line passes the parameter of the same name, which is the
		// preview's rotation. The two extras can differ.
		c.putExtra("com.teltator.android.droidscan.manualRotate", getManualRotation());
		c.putExtra("com.teltator.android.droidscan.correctionRotate", manualRotation);
		c.putExtra("com.teltator.android.droidscan.deleteOriginal", false);
		c.putExtra("com.teltator.android.droidscan.batch", getMore);
		// The array is cloned, so later changes to the pass do not reach the intent.
		c.putExtra("com.teltator.android.droidscan.colorMatrixRaw", adjustments.matrix.getArray().clone());
		c.putExtra("com.teltator.android.droidscan.colorMode", getStringPref("colorMode", "BLEACHEDCOLOR"));
		// Settings are saved before control passes to the host.
		savePreferences();
		getScanHost().onFragmentResult(903, 0, c);
	}

	@SuppressWarnings("ClassReferencesSubclass")
	static float[] defaultCapturePoints(int sourceWidth, int sourceHeight, int orientation) {
		ScanPoint corners[] = new ScanPoint[]{
			new ScanPoint(0, 0),
			new ScanPoint(sourceWidth - 1, 0),
			new ScanPoint(sourceWidth - 1, sourceHeight - 1),
			new ScanPoint(0, sourceHeight - 1)};
		final ScanPoint midPoint = Geometry.averageOf(corners);
		Arrays.sort(corners, new Comparator<ScanPoint>() {
			public int compare(ScanPoint lhs, ScanPoint rhs) {
				return rhs.compareAngle(lhs, midPoint.xPos, midPoint.yPos);
			}
		});
		float[] result = new float[2 * corners.length];
		SelectFragment.fillRotated(corners, result, orientation);
		return result;
	}

	float[] getCapturePoints() {
		return settings.getFloatArray("com.teltator.android.droidscan.capturePoints");
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	public void loadRecord() {
		ScanDatabase database=new ScanDatabase(getActivity());
		// Arguments are merged after loadSettings has run, so they take priority over stored
		// preferences.
		settings.putAll(getArguments());
		String jpegUri=settings.getString("com.teltator.android.droidscan.JPEG");
		Uri fileUri=null;
		// An absent or empty JPEG string leaves fileUri null, which selects the latest scan.
		if (jpegUri!=null && !jpegUri.equals("")) fileUri=Uri.parse(jpegUri);

		if (fileUri!=null)
			record= ScanUtils.queryImageRecord(fileUri, getActivity(),paths,database);
		else record= ScanUtils.queryLatestScan( getActivity(),database,paths);

		float[] capturePoints=settings.getFloatArray("com.teltator.android.droidscan.capturePoints");
		if (capturePoints==null)  {
			// Defaults are computed only when the arguments carry no corners, and are stored so
			// that getCapturePoints and initDetector see them.
			capturePoints= defaultCapturePoints(getSourceBitmap().getWidth(), getSourceBitmap().getHeight(), record.orientation);
			settings.putFloatArray("com.teltator.android.droidscan.capturePoints", capturePoints);
		}

		database.closeDatabase();
	}


	void releaseResources() {

		PreviewView preview=findPreview();
		if (preview != null) preview.recycle();
		// Asks for a collection right after the preview's bitmaps are recycled.
		System.gc();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView =(FrameLayout)inflater.inflate(R.layout.enhance, container, false);
		rootView.setSoundEffectsEnabled(true);
		// Armed before the listener is registered, so the first layout of this view triggers the
		// preview.
		layoutListener.pending=true;
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view is still attached here, so this reaches the window's observer.
		rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forces a redraw of the existing view on return to the foreground.
		rootView.invalidate();
		getScanHost().showMessage("enhance fragment");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		releaseResources();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Every stop writes the current settings back to shared preferences.
		savePreferences();
	}

	void loadSettings(Bundle settings) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The level name is stored as an index; savePreferences turns it back into a name through
		// LEVEL_NAMES.
		int scanSizeIndex = ScanLevels.indexOfLevel(preferences.getString("scanSize", "MEDIUM"));
		settings.putInt("com.teltator.android.droidscan.scanSizeIndex", scanSizeIndex);
		settings.putBoolean("com.teltator.android.droidscan.snapToSize", preferences.getBoolean("snapToSize", false));
		settings.putBoolean("com.teltator.android.droidscan.lockLayout",preferences.getBoolean("lockLayout", true));
		settings.putString("com.teltator.android.droidscan.colorMode", preferences.getString("colorMode", "BLEACHEDCOLOR"));
		settings.putFloat("com.teltator.android.droidscan.contrastFloat", preferences.getFloat("contrastFloat", 1.0f));
		settings.putFloat("com.teltator.android.droidscan.brightnessFloat", preferences.getFloat("brightnessFloat", 1.0f));
		settings.putFloat("com.teltator.android.droidscan.thresholdFloat", preferences.getFloat("thresholdFloat", 1.0f));
		settings.putBoolean("com.teltator.android.droidscan.enhanceShowBatch",preferences.getBoolean("enhanceShowBatch",true));
		// "AUTO" maps to 1 and any other string maps to 0; getEdgeMode and launchGallery use these
		// values.
		settings.putInt("com.teltator.android.droidscan.edgeMode",
		                preferences.getString("edgeMode", "AUTO").equals("AUTO") ?
			                1 : 0);
	}

	public void setColorMode(String colorMode) {
		settings.putString("com.teltator.android.droidscan.colorMode", colorMode);
	}

	public void setManualRotation(int degrees) {
		manualRotation = degrees;
	}

	public Bitmap getSourceBitmap( ) {
		// Null when the record, its path or the "looper" fragment is missing; showPreviewRunnable
		// treats null as not ready yet.
		BitmapLoader looper=(BitmapLoader) getFragmentManager().findFragmentByTag("looper");
		if (record==null || record.path==null || looper==null) return null;
		else return looper.getLastBitmap(Uri.parse(record.path));
	}

	final Runnable showPreviewRunnable =
		new Runnable() {
			@Override
			public void run() {
				// Stops without retrying once the fragment or its view has lost its activity, view
				// or handler.
				if (getActivity() == null || getView() == null || getView().getHandler() == null) return;
				// Keeps polling every 50 ms, for as long as the view stays attached, until both
				// the bitmap and the root view exist.
				if (getSourceBitmap() == null || rootView == null) // short wait
					getView().getHandler().postDelayed(showPreviewRunnable, 50);
				else {

					// Builds the detector and color pass before the preview is shown, since
					// showing it may lead to an import through handleShortcut.
					applyColorSettings();
					handleAction(1);
				}

			}
		};

	FrameLayout rootView=null;
	final PendingLayoutListener layoutListener=new PendingLayoutListener();

	final View.OnClickListener tabClickListener=
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TabButton tabButton=(TabButton) v;
				// Only the edges tab reacts: it marks itself checked and goes back through
				// onBackPressed; clicks on the colors tab do nothing.
				if (tabButton==edgesTab) {
					edgesTab.setChecked(true);
					colorsTab.setChecked(false);
					getActivity().onBackPressed();
				}
			}
		};

	// the preview view, if one has been added to the seethrough container
	PreviewView findPreview() {
		PreviewView preview = null;
		if (rootView != null) {
			ViewGroup parent = (ViewGroup)rootView.findViewById(R.id.seethrough);
			// This assumes the first child of the container is a PreviewView.
			if (parent.getChildCount() > 0) preview = (PreviewView)parent.getChildAt(0);
		}
		return preview;
	}

	/**
	 * Nothing is saved when getActivity() is null. Keys are written without the prefix, matching the names
	 * loadSettings reads.
	 */
	public void savePreferences() {
		android.support.v4.app.FragmentActivity myActivity = getActivity();
		if (myActivity != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myActivity);
			// Keys are written without the prefix, and the scan size index is turned back into its
			// level name.
			preferences
				.edit()
				.putBoolean("snapToSize", getBoolPref("snapToSize", false))
				.putBoolean("lockLayout", getBoolPref("lockLayout", true))
				.putString("scanSize", ScanLevels.LEVEL_NAMES[settings.getInt("com.teltator.android.droidscan.scanSizeIndex")])
				.putString("colorMode", settings.getString("com.teltator.android.droidscan.colorMode"))
				.putFloat("contrastFloat", settings.getFloat("com.teltator.android.droidscan.contrastFloat"))
				.putFloat("brightnessFloat", settings.getFloat("com.teltator.android.droidscan.brightnessFloat"))
				.putFloat("thresholdFloat", settings.getFloat("com.teltator.android.droidscan.thresholdFloat"))
				.putBoolean("enhanceShowBatch",settings.getBoolean("com.teltator.android.droidscan.enhanceShowBatch"))
				.apply();
		}
	}

	void handleShortcut() {
		// loadSettings never sets this key, so only an argument can enable it; when true, the
		// import starts as soon as the preview is shown.
		boolean shortCut=settings.getBoolean("com.teltator.android.droidscan.shortcut",false);
		if (shortCut) handleAction(3);
	}

	void handleAction(int action) {
		PreviewView preview=findPreview();
		// Action codes are 1 (show), 3 (import one image) and 4 (import and continue); other codes
		// do nothing.
		switch (action) {
			case 1: // show the preview
				if (preview == null) {
					preview=new PreviewView(this,record.orientation,paths,rootView);
					preview.setVisibility(View.VISIBLE);
				} else {
					preview.refresh();
					preview.setVisibility(View.VISIBLE);
				}
				// The tabs are fetched again on each show, so the fields match the current
				// preview's flow layout.
				colorsTab = (TabButton) preview.previewFlowLayout.findViewById(R.id.action_custom_preview_flow_colors);
				edgesTab = (TabButton) preview.previewFlowLayout.findViewById(R.id.action_custom_preview_flow_edges);
				edgesTab.setOnClickListener(tabClickListener);
				colorsTab.setChecked(true);
				edgesTab.setChecked(false);
				getScanHost().requestActionBar(preview.previewFlowLayout);
				handleShortcut();
				break;
			case 3: // import this image
				if (preview!=null) {
					sendProgress(1);
					// The preview's rotation becomes the correctionRotate extra, while the
					// manualRotation field becomes manualRotate.
					launchGallery(false,preview.extraOptions.currentLayout(),preview.rotationDegrees);
				}
				break;
			case 4: // import and continue with the batch
				if (preview != null) {
					sendProgress(1);
					// getMore true sets the batch extra, so the gallery knows more images follow.
					launchGallery(true,preview.extraOptions.currentLayout(),preview.rotationDegrees);
				}
				break;
		}
	}


	public void promptBatch() {
		int todoCount=getArguments().getInt("todoCount",1);
		if (todoCount<2 || !ScanUtils.isFullApp(getActivity())) handleAction(3); else
		showActionDialog(108,getString(R.string.enhance_batch).replace("%%N%% ",""));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		paths = ScanUtils.initWithExternalStorage(getActivity());
		screenArea = paths.screenWidth * paths.screenHeight;
		PreviewView preview=findPreview();
		// Hidden until the new layout settles; re-arming the listener reposts the runnable, whose
		// action 1 refreshes the preview and shows it again.
		if (preview!=null) preview.setVisibility(View.INVISIBLE);
		layoutListener.pending=true;                   // orientation changed, refresh anew once layout is stabilized
	}

	/**
	 * When getActivity() is null, a NullViewCallbacks is returned, so callers can call the host without a
	 * null check.
	 */
	public ScanHost getScanHost() {
		ScanHost host=new NullViewCallbacks();
		if (getActivity()!=null) host = (ScanHost)getActivity();
		return host;
	}

	/**
	 * Null until the first updateAdjustments call.
	 */
	public EdgeDetector.ColorPass getAdjustments() { return adjustments; }

	public int getManualRotation() {
		return manualRotation;
	}

	public ImageSource getImageSource() {
		if (ScanUtils.isDebug() && detector!=null) {
			// no image source is provided
		}
		return null;
	}

	public int getEdgeMode() {
		// Returns 0 when the key is absent; loadSettings always stores it, and an argument may
		// replace it.
		return settings.getInt("com.teltator.android.droidscan.edgeMode");
	}

}
