/*
 * Fragment for the corner selection step of one scan image. onCreate copies the arguments into
 * state, adds the stored edge mode and looks up the image record. onStart and configuration
 * changes arm layoutListener, and its next global layout posts showPreviewRunnable. That runnable
 * waits for the BitmapLoader's bitmap, computes corners and builds or restarts the
 * CornerSelectView. Corners are either the whole image rectangle or the EdgeDetector's result,
 * written once per reset into capturePoints and rotated for the record's orientation;
 * dispatchAction passes state and capturePoints to the host under request code 901.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

 public class SelectFragment extends android.support.v4.app.Fragment {

  final Handler handler = new Handler();
  // Retries every 50 ms until the bitmap and the root view are available.
  final Runnable showPreviewRunnable = new Runnable() {
    @Override
    public void run() {

      // Stops retrying once getActivity() returns null.
      if (getActivity() == null)
        return;
      // loadBitmap returns the looper's last bitmap. A null looper or record keeps this retrying every
      // 50 ms.
      if (loadBitmap() == null || rootView == null)
        handler.postDelayed(showPreviewRunnable, 50);
      else if (ensureBitmapLoaded())
        dispatchAction(0);
      else {
        message = "Exiting because of a concurrency fault, please try again (789).";
        getHostActivity().showToast(message.toString(), Toast.LENGTH_LONG);
      }
    }
  };
  /**
   * Set by loadImage; supplies the image path and orientation.
   */
  ScanUtils.ImageRecord record;
  /**
   * Looked up by the tag "looper" in onCreate, so that fragment must already be added by then.
   */
  BitmapLoader looper;
  boolean viewScanMode;
  EdgeDetector detector;
  TabButton edgeTab;
  TabButton colorTab;
  /**
   * Four x,y pairs after rotation, or all -1 when filling failed; getCapturePoints hands out this
   * array itself.
   */
  private final float[] capturePoints = new float[8];
  ScanPoint[] corners;
  FrameLayout rootView;
  CharSequence message;
  ScanUtils.ScanPaths screenInfo;
  Bundle state;
  ScanDatabase database = null;
  /**
   * computeCorners writes capturePoints only while this is false, so toggleEdgeMode and
   * resetWithMode clear it first.
   */
  boolean edgesComputed;
  /**
   * Attached only to the colour tab, which checks itself and moves on through selectNext.
   */
  final View.OnClickListener tabClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      TabButton button = (TabButton) view;
      if (button == colorTab) {
        colorTab.setChecked(true);
        edgeTab.setChecked(false);
        selectNext();
      }
    }
  };
  final LayoutListener layoutListener = new LayoutListener();


  /**
   * Sorts in place by descending angle around Geometry.averageOf(cornerSet), because compareAngles
   * swaps its arguments; on screen this runs clockwise from the left.
   */
  static void sortByAngle(ScanPoint[] cornerSet) {
    final ScanPoint origin = Geometry.averageOf(cornerSet);
    Arrays.sort(cornerSet, new Comparator() {
      public int compareAngles(ScanPoint first, ScanPoint second) {
        return second.compareAngle(first, origin.xPos, origin.yPos);
      }


      @Override
      public int compare(Object o1, Object o2) {
        ScanPoint p1 = (ScanPoint) o1;
        ScanPoint p2 = (ScanPoint) o2;
        return compareAngles(p1, p2);
      }
    });
  }


  // Writes the corners into fill, shifted by one position per quarter turn of rotation;
  // on failure every value is -1.
  static void fillRotated(ScanPoint[] corners, float[] fill, int rotate) {
    for (int i = 0; i < fill.length; i++)
      fill[i] = -1.0f;
    try {
      // Example: 270 gives shift 3, so corner 0 goes to slot 3 and corner 1 to slot 0. The sign is
      // dropped, so -90 and 90 shift alike, and 100 truncates to shift 1.
      int shift = rotate / 90;
      if (shift < 0)
        shift *= -1;
      // An empty corners array makes % throw ArithmeticException, and a null one throws
      // NullPointerException; both are caught below.
      shift %= corners.length;

      for (int i = shift; i < corners.length + shift; i++) {
        int j = i % corners.length;
        fill[j * 2] = corners[i - shift].xPos;
        fill[j * 2 + 1] = corners[i - shift].yPos;
      }
    } catch (Exception e) {

      // A failure part-way leaves some slots written, so every slot is reset again.
      for (int i = 0; i < fill.length; i++)
        fill[i] = -1.0f;
    }
  }


  @Override
  public void onResume() {
    super.onResume();
    getHostActivity().showMessage("select fragment");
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
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = (FrameLayout) inflater.inflate(R.layout.select, container, false);
    rootView.setSoundEffectsEnabled(true);
    // The preview is shown only on a layout that follows onStart() or a configuration change, both of
    // which set pending.
    layoutListener.pending = false;
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    return rootView;
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The view is still attached here, so this reaches the window's observer.
    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
  }


  /**
   * Reaches rootView through getPreviewView, so onCreateView must have run before this.
   */
  void releaseResources() {
    if(database != null)
      database.closeDatabase();
    CornerSelectView cornerView = getPreviewView();
    if (cornerView != null)
      cornerView.release();
    System.gc();
  }


  @Override
  public void onStart() {
    super.onStart();
    layoutListener.pending = true;
  }


  /**
   * loadImage runs before any view exists, so state and record are set before the layout listener
   * can post the preview.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    screenInfo = ScanUtils.initWithExternalStorage(getActivity());
    viewScanMode = ScanUtils.isIntentResolvable(getActivity(), "com.teltator.android.droidscan.VIEW_SCAN");
    looper = (BitmapLoader) getFragmentManager().findFragmentByTag("looper");

    setHasOptionsMenu(true);
    loadImage();
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.select, menu);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    if (menuItem.getItemId() == R.id.menu_select_next) {
      selectNext();
      return true;
    }
    return false;
  }


  /**
   * Does nothing until a CornerSelectView is attached.
   */
  public void selectNext() {
    CornerSelectView cornerView = getPreviewView();
    if (cornerView != null) {
      cornerView.mapCornersToImage();
      dispatchAction(1);
    }
  }


  public void loadImage() {
    state = new Bundle();
    // Edge mode is written into this copy, not into the bundle returned by getArguments().
    state.putAll(getArguments());
    saveEdgeMode(state);

    Uri fileUri = null;
    String uriSource = state.getString("com.teltator.android.droidscan.JPEG");

    // A missing or empty JPEG argument falls back to the latest scan in the database.
    if (uriSource != null && !uriSource.equals(""))
      fileUri = Uri.parse(uriSource);

    record = (fileUri == null) ?
        ScanUtils.queryLatestScan(getActivity(), getDatabase(), screenInfo) :
        ScanUtils.queryImageRecord(fileUri, getActivity(), screenInfo, getDatabase());
  }


  /**
   * Writes AUTO for mode 1 and ENTIRE otherwise; saveEdgeMode reads any value other than AUTO back
   * as 0.
   */
  public void saveEdgeModePreference() {
    Context context =  getActivity();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putString("edgeMode", getEdgeMode() == 1 ? "AUTO" : "ENTIRE" ).apply();
  }


  public float[] getCapturePoints() {
    return capturePoints;
  }


  ScanDatabase getDatabase() {
    if (database == null)
      database = new ScanDatabase(getActivity());
    return database;
  }


  /**
   * Needs state from loadImage; a missing key reads as 0, the whole-image mode.
   */
  public int getEdgeMode() {
    return state.getInt("com.teltator.android.droidscan.edgeMode");
  }


  public ScanHost getHostActivity() {
    // Callers always get a non-null host, even when getActivity() is null.
    ScanHost host = new NullViewCallbacks();
    if (getActivity() != null)
      host = (ScanHost) getActivity();
    return host;
  }


  public Paint createPaint() {
    return new Paint();
  }


  /**
   * Gives the detector only in debug mode and once its channels exist; otherwise null.
   */
  public ImageSource getImageSource() {
    ImageSource helper = null;
    if (ScanUtils.isDebug() && detector != null)
      if (detector.channels != null)
        helper = detector;
    return helper;
  }


  /**
   * Treats the first child of the seethrough container as the preview; the cast throws if another
   * view sits there.
   */
  CornerSelectView getPreviewView() {
    ViewGroup seeThrough = (ViewGroup) rootView.findViewById(R.id.seethrough);
    return (seeThrough.getChildCount() > 0) ? (CornerSelectView) seeThrough.getChildAt(0) : null;
  }


  /**
   * computeCorners runs only when a bitmap exists, so it never dereferences a null bitmap from
   * here.
   */
  boolean ensureBitmapLoaded() {
    boolean didLoad = loadBitmap() != null;
    if (didLoad)
      computeCorners(-1);
    return didLoad;
  }


  /**
   * Reads the original arguments, not state.
   */
  void openShortcutIfRequested() {
    if (getArguments() != null)
      if (getArguments().getBoolean("com.teltator.android.droidscan.shortcut", false))
        dispatchAction(2);
  }


  /**
   * Flips between 0 and 1, and clears edgesComputed so the new corners reach capturePoints.
   */
  public void toggleEdgeMode() {
    int cycleMode = (getEdgeMode() + 1) % 2;
    putEdgeMode(cycleMode);
    edgesComputed = false;
    computeCorners(-1);
    CornerSelectView cornerView = getPreviewView();
    if (cornerView != null) {
      cornerView.setCycleMode(cycleMode);
      cornerView.restartLayout();
    }
  }


  public void showOverflowError() {
    message = "Overflow error, please try again (005).";
    getHostActivity().showToast(message.toString(), Toast.LENGTH_LONG);
  }


  /**
   * Asks the looper again on every call; nothing is cached here.
   */
  public Bitmap loadBitmap() {
    Bitmap bitmap;
    if (record != null && record.path != null && looper != null) {
      Uri uri = Uri.parse(record.path);
      bitmap = looper.getLastBitmap(uri);
    } else
      bitmap = null;
    return bitmap;
  }


  /**
   * Defaults to AUTO, so a first run uses detection (mode 1).
   */
  void saveEdgeMode(Bundle state) {
    Context context =  getActivity();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    state.putInt("com.teltator.android.droidscan.edgeMode", prefs.getString("edgeMode", "AUTO").equals("AUTO") ? 1 : 0);
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }


  @Override
  public void onStop() {
    super.onStop();
    saveEdgeModePreference();
  }


  // Mode -1 picks the stored edge mode, 0 uses the whole image, 1 detects the corners.
  void computeCorners(int mode) {
    // Needs a loaded bitmap, otherwise this throws.
    int width = loadBitmap().getWidth();
    int height = loadBitmap().getHeight();

    // skipSelect forces the whole image whenever the stored mode is chosen; an explicit 0 or 1 is
    // used as given. Any other mode leaves corners unchanged.
    if (mode == -1 && state.getBoolean("skipSelect"))
      mode = 0;
    else if (mode == -1)
      mode = getEdgeMode();

    if (mode == 0) {
      corners = new ScanPoint[]{
          new ScanPoint(0, 0),
          new ScanPoint(width - 1, 0),
          new ScanPoint(width - 1, height - 1),
          new ScanPoint(0, height - 1)
      };

      // For the full rectangle and any origin inside it, this keeps top-left, top-right,
      // bottom-right, bottom-left, since their angles fall in that descending order.
      sortByAngle(corners);
    } else if (mode == 1) {

      if (detector == null)
        detector = new EdgeDetector();
      corners = EdgeDetector.segment(detector, loadBitmap(), 284, true).toArray(new ScanPoint[0]);
    }
    // Only the first computation after a reset reaches capturePoints; later calls update corners
    // alone.
    if (!edgesComputed) {
      edgesComputed = true;
      fillRotated(corners, capturePoints, record.orientation);
    }
  }


  public void putEdgeMode(int mode) {
    state.putInt("com.teltator.android.droidscan.edgeMode", mode);
  }


  /**
   * Inverts its argument: 1 selects the whole image (0), and any other value runs detection (1).
   */
  public void resetWithMode(int mode) {
    edgesComputed = false;
    computeCorners(mode == 1 ? 0 : 1);
    CornerSelectView cornerView = getPreviewView();
    if (cornerView != null)
      cornerView.restartLayout();
  }


  /**
   * 0 shows the preview, 1 sends the result, and 2 sends it marked as a shortcut. Both sends use
   * request code 901 and result code 0; other ids do nothing.
   */
  void dispatchAction(int actionId) {
    Intent dispatch = new Intent();
    dispatch.setAction("com.teltator.android.droidscan.enhance");

    switch (actionId) {
      case 1:
        dispatch.putExtras(state);
        dispatch.putExtra("com.teltator.android.droidscan.capturePoints", getCapturePoints());
        getHostActivity().onFragmentResult(901, 0, dispatch);
        break;
      case 2:
        dispatch.putExtras(state);
        dispatch.putExtra("com.teltator.android.droidscan.capturePoints", getCapturePoints());
        dispatch.putExtra("com.teltator.android.droidscan.shortcut", true);
        getHostActivity().onFragmentResult(901, 0, dispatch);
        break;
      // A new CornerSelectView, with the edge tab checked, is built only when none is attached.
      case 0:
        CornerSelectView cornerView = getPreviewView();
        if (cornerView != null) {
          cornerView.restartLayout();
          cornerView.setVisibility(View.VISIBLE);
        } else {
          cornerView = new CornerSelectView(this, record.orientation, screenInfo, rootView);
          edgeTab = (TabButton) cornerView.preview.findViewById(R.id.action_custom_preview_flow_edges);
          colorTab = (TabButton) cornerView.preview.findViewById(R.id.action_custom_preview_flow_colors);
          colorTab.setOnClickListener(tabClickListener);
          edgeTab.setChecked(true);
          colorTab.setChecked(false);
          getHostActivity().requestActionBar(cornerView.preview);
        }
        // With the shortcut argument set, showing the preview goes straight on to action 2.
        openShortcutIfRequested();
        break;
    }
  }

  @Override
  public Context getContext() {
    return getActivity();
  }


  /**
   * Hides the preview and re-arms the listener, so the next layout shows it again with the
   * refreshed screenInfo.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (getActivity() != null) {
      screenInfo = ScanUtils.initWithExternalStorage(getActivity());
      CornerSelectView cornerSelectView = getPreviewView();
      if (cornerSelectView != null)
        cornerSelectView.setVisibility(View.INVISIBLE);
      layoutListener.pending = true;
    }
  }


  /**
   * pending turns each arming into at most one post of showPreviewRunnable.
   */
  class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    boolean pending = false;

    @Override
    public void onGlobalLayout() {
      if (pending) {
        pending = false;
        // pending is already cleared, so a layout with no attached handler drops the post until
        // the listener is armed again.
        if (rootView != null && rootView.getHandler() != null) rootView.getHandler().post(showPreviewRunnable);
      }
    }
  }
}
