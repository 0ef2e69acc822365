/*
 * Shows the current scan of a ScanPager list in a MagnifyView, decoding it through the
 * BitmapLoader fragment tagged "looper". onStart reads the magnify preference and calls
 * requestDecode. If the bitmap is already decoded, requestDecode posts magnifyRunnable; otherwise
 * it sends the loader's worker handler a load request with a power-of-two sample size, naming this
 * fragment's messenger as the reply target. MagnifyHandler receives the replies: code 101 starts
 * magnifyRunnable, which waits for bitmap and layout and then shows or refreshes the view, while
 * 100 and 102 report an error. Menu items step through the list and decode again, and the
 * doMagnify flag is saved on stop.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class MagnifyFragment extends android.support.v4.app.Fragment {
	ScanPager jpegList;
	Messenger messenger;
	/**
	 * Bound to the looper of the thread running onCreate; messenger wraps it so the decoder can
	 * reply.
	 */
	MagnifyHandler handler;
	CharSequence errorMessage;
	ScanUtils.ScanPaths displayInfo;
	/**
	 * Screen area in pixels from displayInfo; requestDecode raises it to at least 64000 before
	 * using it.
	 */
	float screenPixels;
	/**
	 * Decode subsampling factor: a power of two from 1 to 16, set by requestDecode.
	 */
	int sampleSize;
	boolean magnifyEnabled;
	FrameLayout magnifyLayout;
	/**
	 * Found in onActivityCreated by tag; stays null if no fragment with that tag was added.
	 */
	BitmapLoader decoder;

	@Override
	public Context getContext() {
		return getActivity();
	}

	/**
	 * Holds the fragment weakly so queued decoder replies do not keep a destroyed fragment
	 * reachable; replies arriving after it is collected are dropped.
	 */
	static class MagnifyHandler extends Handler {
		WeakReference<MagnifyFragment> fragmentRef;
		public MagnifyHandler(MagnifyFragment fragment) {
			fragmentRef = new WeakReference<MagnifyFragment>(fragment);
		}	
		@Override
		public void handleMessage(Message msg) {
			final MagnifyFragment fragment = fragmentRef.get();
			if (fragment != null) {
				// replies from the decoder
				switch (msg.what) {  			
				// Error reply carrying a String message: hides the progress view and shows a short
				// toast; 102 does the same with a long one.
				case 100:
					if (fragment.getNotifier() != null) {
						fragment.errorMessage = (String)msg.obj; 
						fragment.updateProgressVisibility(-1);  
						fragment.getNotifier().showToast(fragment.errorMessage.toString(), Toast.LENGTH_SHORT);			
					}
					break;
				case 101:
					// Decode finished; the runnable then polls until getDecodedBitmap sees the
					// result.
					fragment.handler.post(fragment.magnifyRunnable);
					break;   			
				case 102:
					if (fragment.getNotifier() != null) {
						fragment.errorMessage = (String)msg.obj; 
						fragment.updateProgressVisibility(-1);   			
						fragment.getNotifier().showToast(fragment.errorMessage.toString(), Toast.LENGTH_LONG);   			
					}
					break;   			
				default:
					super.handleMessage(msg);
				}
			}
		}					
	}

	/**
	 * Polls every 100 ms until both the decoded bitmap and the layout exist. It stops rescheduling
	 * once getActivity() returns null.
	 */
	final Runnable magnifyRunnable = new Runnable() {
		public void run() {
			if (getActivity() != null) {
				if (getDecodedBitmap() != null && magnifyLayout != null) {
					showMagnifyView(0);	}
				else {
					handler.postDelayed(magnifyRunnable, 100L);			
				}    				
			}   				
		}
	};  

	void updateProgressVisibility(int progress) {
		if (magnifyLayout != null) {
			FrameLayout progressLayout = (FrameLayout)magnifyLayout.findViewById(R.id.progdiv);
			if (progressLayout != null) {				
				// -1 hides the progress view before any clamping; other values clamp to 0..100, so
				// 150 hides it and -5 shows it.
				if (progress == -1) 
					progressLayout.setVisibility(View.INVISIBLE);		
				else {
					final int lowLimit = 0;
					final int highLimit = 100;
					progress = (progress > highLimit ? highLimit : progress < lowLimit ? lowLimit : progress) ;
					if (progress < highLimit)
						progressLayout.setVisibility(View.VISIBLE);			
					else
						progressLayout.setVisibility(View.INVISIBLE);		            	
				}
			}			                
		}
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept in a field so findMagnifyView, magnifyRunnable and the progress lookup can reach
		// the layout.
		magnifyLayout = (FrameLayout)inflater.inflate(R.layout.magnify, null);
		magnifyLayout.setSoundEffectsEnabled(true);
		CompatHelper.create().setSoftwareLayer(magnifyLayout);
		return magnifyLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);			
		handler = new MagnifyHandler(this);			
		messenger = new Messenger(handler);			
		displayInfo = ScanUtils.initWithExternalStorage(getActivity());			
		screenPixels = (displayInfo.screenWidth * displayInfo.screenHeight);
		sampleSize = 1;			
		setHasOptionsMenu(true);
		jpegList = new ScanPager(this);

		// The index is saved under "jpegIndex" in onSaveInstanceState(Bundle). -1 is passed when nothing was saved.
		if (savedInstanceState != null) 
			jpegList.loadFromArguments(savedInstanceState.getInt("jpegIndex"), this);
		else
			jpegList.loadFromArguments(-1, this);			
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.magnifyviewer, menu);
	}		

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_magnify_next) {		
			jpegList.move(1);
			requestDecode();
		}
		else if (itemId == R.id.menu_magnify_previous) {
			jpegList.move(-1);
			requestDecode();
		}
		return false;
	}

	public ScanHost getNotifier() {
		// Callers use the result without a null check; when detached a NullViewCallbacks takes the
		// host's place, otherwise the activity must implement ScanHost or the cast throws.
		return getActivity() != null ? (ScanHost)getActivity() : new NullViewCallbacks();
	}		

	/**
	 * Returns the first MagnifyView child of the layout, or null when there is none or the layout
	 * is not created yet.
	 */
	MagnifyView findMagnifyView() {		
		if (magnifyLayout != null) {			
			for (int i = 0; i < magnifyLayout.getChildCount(); i++) {
				View view = magnifyLayout.getChildAt(i);			
				if (view instanceof MagnifyView) 
					return (MagnifyView) view;
			}
			return null;			
		}		
		else
			return null;		
	}

	void showMagnifyView(int showTo) {
		switch (showTo) {			
		// Only 0 is handled; any other value does nothing. A new view inserts itself into the
		// layout through attach.
		case 0:				
			updateProgressVisibility(-1);
			
			MagnifyView magnifyView = findMagnifyView(); 			

			if (magnifyView != null) {
				// the next or previous scan may have another orientation
				magnifyView.rotation = jpegList.current.orientation;
				magnifyView.refresh();
				magnifyView.setVisibility(View.VISIBLE);					
			}
			else {
				Configuration config = getResources().getConfiguration();
				
				magnifyView = new MagnifyView(getActivity());
				magnifyView.attach(this, jpegList.current.orientation, displayInfo, magnifyLayout, config);
			}
			break;
		}
	}

	void requestDecode() {
		// If the bitmap is already decoded go straight into the
		// magnify screen.		
		if (getDecodedBitmap() != null) 
			handler.post(magnifyRunnable);
		else {
			if (jpegList.hasImage() == false) {
				errorMessage = "Exiting because the image file can not be read (003).";
				getNotifier().showToast(errorMessage.toString(), Toast.LENGTH_SHORT);
				return;
			} else {
				final BitmapFactory.Options bounds = ScanUtils.getBitmapBounds(
						Uri.parse(jpegList.current.path), getActivity());
				if (bounds == null) {
					errorMessage = "Exiting because the image file is damaged (003).";
					getNotifier().showToast(errorMessage.toString(), Toast.LENGTH_SHORT);
					return;					
				} else {
					// Floors the stored field itself, so later calls also see at least 64000.
					if (screenPixels < 64000.0f)
						screenPixels = 64000.0f;
					sampleSize = 1;

					// compute the area of the bitmap
					final float bitarea = bounds.outWidth * bounds.outHeight;

					// compute the area of the screen, multiplied by 3
					final float scaledown = 3.0f;
					final float sampleArea = screenPixels * scaledown;

					// takes the square root of the area ratio
					final float squeeze = (float) Math.sqrt(bitarea / sampleArea);

					// double the sample size until it exceeds the cushioned squeeze
					final double cushion = 0.75;
					while (sampleSize <= squeeze * cushion) 
						sampleSize *= 2;

					// this is the maximum sample size
					final int maxSampleSize = 16;
					sampleSize = sampleSize > maxSampleSize ? maxSampleSize : sampleSize;

					Message msg = null;
					// Any exception here, including one from a missing decoder, aborts with a
					// toast instead of sending.
					try { 
						msg = decoder.fileWorker.getHandler().obtainMessage();
					}
					catch (Exception ex) {
						errorMessage = "Exiting because of an internal error, please try again (300).";   			
						getNotifier().showToast(errorMessage.toString(), Toast.LENGTH_SHORT);						
						return;  
					}
					BitmapLoader.LoadRequest loadRequest = new BitmapLoader.LoadRequest(); 						
					loadRequest.uri = jpegList.current.path;
					loadRequest.sampleSize = sampleSize;
					// Code 100 carries the LoadRequest to the worker; replyTo routes its answer
					// back to MagnifyHandler.
					msg.what = 100;					
					msg.obj = loadRequest;						
					msg.replyTo = messenger;
					decoder.fileWorker.getHandler().sendMessage(msg);
				}
			}
		}
	}

	void readPreferences() {
		// read the magnify option from the shared preferences
		final String doMagnify = "doMagnify";				
		final boolean defaultMagnify = true;
		// Magnification defaults to on when the preference was never saved.
		magnifyEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(doMagnify, defaultMagnify);
	}

	public void showOverflowError() {
		errorMessage = "Overflow error, please try again (005).";
		getNotifier().showToast(errorMessage.toString(), Toast.LENGTH_LONG);
	}

	public void playClickSound() {
		AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		}		
	}

	public void savePreferences() {
		// save the magnify option to the shared preferences
		final String doMagnify = "doMagnify";		
		// apply() writes in the background, so onStop does not wait for the disk.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(doMagnify, magnifyEnabled).apply();
	}	

	public Bitmap getDecodedBitmap() {
		if (jpegList.hasImage() && decoder != null) {
			// Null when the list has no image or the loader fragment was not found.
			return decoder.getLastBitmap(Uri.parse(jpegList.current.path));
		}
		else {
			return null;
		}

	}    

	@Override
	public void onStart() {
		super.onStart();
		// Preferences are read first so magnifyEnabled is set before the view is shown.
		readPreferences();
		requestDecode();  
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);						
		// Looked up by tag rather than created; requestDecode depends on it both for the decoded
		// bitmap and for the worker handler.
		decoder = (BitmapLoader)getFragmentManager().findFragmentByTag("looper");		
	}

	@Override
	public void onStop() {
		super.onStop();
		savePreferences();    	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate(Bundle) under the same key.
		outState.putInt("jpegIndex", jpegList.index);
		super.onSaveInstanceState(outState);
	}	

	@Override
	public void onResume() {
		super.onResume();
		getNotifier().showMessage("magnify fragment");
	}

	@Override
	public void onPause() {
		super.onPause();
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycles the magnifier's bitmaps; recycleBitmaps also sets the view's state to 2, so it
		// stops drawing.
		releaseMagnifier(); 	
	}

	void releaseMagnifier() {
		MagnifyView magnifyView = findMagnifyView(); 			
		if (magnifyView != null) 			
			magnifyView.recycleBitmaps();						
		System.gc();
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getActivity() != null) {			
			ScanUtils.updateDisplayMetrics(displayInfo, getActivity());
			// Only the display is refit: the decoded bitmap and sampleSize stay, and the runnable
			// refreshes the existing view for the new size.
			screenPixels = (displayInfo.screenWidth * displayInfo.screenHeight);			
			handler.post(magnifyRunnable);
		}
	}
}
