/*
 * Chooses at run time a subclass that wraps view calls whose availability depends on the Android
 * version. create() reads SDK_INT once and returns a Froyo, Gingerbread or Honeycomb variant, so
 * callers can use the three abstract methods without version checks. Each call to create() builds
 * a new instance, and none of the variants keeps state.
 */
package com.teltator.android.droidscanbase;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;

public abstract class CompatHelper {

  /**
   * Execute Honeycomb methods for setting Software Layer.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static class HoneycombCompat extends CompatHelper {
    @Override
    public void setSoftwareLayer(View view) {
      // Forces software rendering for this one view; the two older variants leave the view
      // unchanged.
      view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
 
	@Override
	public void smoothScrollTo(AbsListView view, int position, int duration, int boundPosition) {
		// Only this variant uses duration and boundPosition; the older ones pass position alone to
		// smoothScrollToPosition.
		view.smoothScrollToPositionFromTop(position, duration, boundPosition);
	}
	
	@Override
  public int getHomeId() { return android.R.id.home; }
  }
  
  /**
   * Execute Gingerbread methods for setting Software Layer.
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private static class GingerbreadCompat extends CompatHelper {
    @Override
    public void setSoftwareLayer(View view) {
    }
    
	@Override
	public void smoothScrollTo(AbsListView view, int position, int duration, int boundPosition) {
		view.smoothScrollToPosition(position);
	}
	
	@Override
	public int getHomeId() { return -1; }
  }
  
  /**
   * Execute Froyo methods for setting Software Layer.
   */
  private static class FroyoCompat extends CompatHelper {
    @Override
    public void setSoftwareLayer(View view) {
    }
    
    @Override
	public void smoothScrollTo(AbsListView view, int position, int duration, int boundPosition) {
		view.smoothScrollToPosition(position);
	} 
    
    @Override    
	public int getHomeId() { return -1; }
  }

  
  /**
   * Set View's Software Layer, if possible.
   * 
   * @param view the View to set the Layer Type to SOFTWARE
   */
  public abstract void setSoftwareLayer(View view);
  
 
  public abstract void smoothScrollTo(AbsListView view, int position, int duration, int boundPosition); 

  public static CompatHelper create() {
	  int sdk = Build.VERSION.SDK_INT;
	  // Thresholds are exclusive: below Gingerbread gives Froyo, Gingerbread up to but not
	  // including Honeycomb gives Gingerbread, and Honeycomb or newer gives Honeycomb.
	  if (sdk < Build.VERSION_CODES.GINGERBREAD)
		  return new FroyoCompat();
	  else if (sdk < Build.VERSION_CODES.HONEYCOMB)
		  return new GingerbreadCompat();
	  else
		  return new HoneycombCompat();
  }

/**
 * Honeycomb and newer return android.R.id.home; the two older variants return -1.
 */
public abstract int getHomeId();
}
