/*
 * Shows a grid of image entries that a loader builds in the background, and lets the user select
 * entries and send them to a worker for import. onCreate picks the archive or media store loader
 * from the "ARCHIVE" argument, and each result is stored in images. Once the grid has real
 * dimensions, or on resume after a deferred load, rebuildAdapter carries the old selection over
 * and layoutGrid sizes the cells and attaches the adapter. Item views ask the worker handler of
 * the "looper" fragment for thumbnails by message, with messenger as replyTo, and ImportHandler
 * handles the replies on the main thread. Selection lives in the ListEntry objects of the
 * adapter's map, and refreshViews copies it to the visible views and the action bar text.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.android.support.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The hosting activity must implement ScanHost, because getImportHost casts getActivity() to it.
 */
public class GalleryImportFragment extends Fragment {
	boolean loaded;
	/**
	 * Looked up by tag "looper" in onActivityCreated. Its fileWorker handler receives every
	 * thumbnail and import request, and the object itself is the lock around getCached calls.
	 */
	BitmapLoader thumbnailLooper;
	LayoutInflater inflater;
	/**
	 * Wraps handler and is set as replyTo on every message sent to the worker, so the replies
	 * arrive in ImportHandler.
	 */
	Messenger messenger;
	ImportHandler handler;
	GridAdapter adapter;
	GridView gridView;
	FrameLayout rootView;
	ImageView emptyImage;
	LinearLayout actionBarView;
	int itemWidth;
	int itemHeight;
	String emptyMessage;
	ScanUtils.ScanPaths scanPaths;
	android.support.v4.content.AsyncTaskLoader<HashMap<Integer, ListEntry>> loader;
	/**
	 * The ThumbnailCallback passed to every GridItemView.bind call in GridAdapter.bindView.
	 */
	GridItem thumbnailTarget;
	/**
	 * One instance is shared through ThumbnailCallback.getLayoutParams. layoutGrid changes its
	 * width and height in place instead of replacing it, which is why it can be final.
	 */
	final AbsListView.LayoutParams layoutParams;
	/**
	 * The latest loader result, keyed by grid position. onLoadFinished replaces it and
	 * rebuildAdapter reads it.
	 */
	HashMap<Integer, ListEntry> images;
	/**
	 * Set when a load finishes while the fragment is not resumed, and cleared by onResume, which
	 * then rebuilds the grid.
	 */
	boolean reloadPending;
	int columnCount;
	int sdkVersion;
	int selectedPosition;
	Paint borderPaint;
	ItemClickListener itemClickListener;
	ItemLongClickListener itemLongClickListener;

	public GalleryImportFragment() {
		// The 1x1 size holds only until layoutGrid writes the computed cell size.
		layoutParams = new AbsListView.LayoutParams(1, 1);
		emptyMessage = "";
	}

	@Override
	public void onResume() {
		super.onResume();
		// The custom action bar view is handed to the host on every resume, because the host may
		// have shown another fragment's view in the meantime.
		getImportHost().requestActionBar(actionBarView);
		getImportHost().showMessage("import fragment");
		// images was replaced while isResumed() was false; the grid is built from it now.
		if (reloadPending) {
			reloadPending = false;
			rebuildAdapter();
			layoutGrid();
		}
		else {
			refreshViews();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		ScanUtils.logIfDebug("DS", "import gallery on destroy");
		// The snackbar is static and was made from this fragment's view. Clearing it drops that
		// reference when the fragment goes away.
		SnackbarHelper.snackbar = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a scan directory no views are built. rootView is returned unchanged and a toast
		// reports the condition.
		if (scanPaths.scanDir != null) {
			borderPaint = new Paint();
			borderPaint.setColor(Color.BLACK);
			// A 4 dp border, converted to pixels by the density. A density of 2 gives an 8 px
			// stroke.
			borderPaint.setStrokeWidth(4 * scanPaths.density);
			borderPaint.setStyle(Paint.Style.STROKE);
			emptyImage = new ImageView(getActivity());
			emptyImage.setImageResource(R.drawable.nothing);
			// Build layout from scratch
			rootView = (FrameLayout) inflater.inflate(R.layout.importgridview, container, false);
			LinearLayout tempListView = (LinearLayout) rootView.findViewById(R.id.listview);
			tempListView.setGravity(Gravity.CENTER);
			gridView = (GridView) rootView.findViewById(R.id.gridview);
			gridView.setBackgroundColor(Color.TRANSPARENT);
			gridView.setCacheColorHint(Color.TRANSPARENT);
			// The grid stays hidden until layoutGrid has set the column count and cell size, and
			// layoutGrid makes it visible.
			gridView.setVisibility(View.INVISIBLE);
			gridView.setGravity(Gravity.CENTER_HORIZONTAL);
			gridView.setStretchMode(GridView.NO_STRETCH);
			gridView.setOnItemClickListener(itemClickListener);
			gridView.setOnItemLongClickListener(itemLongClickListener);
			actionBarView = (LinearLayout) inflater.inflate(R.layout.action_custom_import, container, false);
			// getWidth and getHeight are zero until the first layout pass, and layoutGrid needs
			// them. The listener removes itself so that it runs only once.
			gridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						rebuildAdapter();
						layoutGrid();
					}
				});
		}
		else {
			emptyMessage = "SD card required.  Exiting.";
			showToast(emptyMessage);
		}
		return rootView;
	}

	/**
	 * Flashes the visible items of type below 100 one after another. Child i lights at i*75 ms and
	 * goes off 200 ms later, so child 2 is on from 150 ms to 350 ms.
	 */
	void animateGridSelection() {
		int i;
		for (i = 0; i < gridView.getChildCount(); i++) {
			final GridItemView item = (GridItemView) gridView.getChildAt(i);
			if (item != null) {
				if (item.itemType < 100) {
					Runnable setSelected = new Runnable() {
						@Override
						public void run() {
							item.setSelected(true);
						}
					};
					Runnable setUnselected = new Runnable() {
						@Override
						public void run() {
							item.setSelected(false);
						}
					};
					handler.postDelayed(setSelected, i * 75);
					handler.postDelayed(setUnselected, i * 75 + 200);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With false, the fragment is recreated together with its activity instead of being kept
		// across configuration changes.
		setRetainInstance(false);
		handler = new ImportHandler(this);
		messenger = new Messenger(handler);
		// Must run before applySettings and before onCreateView, which both use scanPaths.
		scanPaths = ScanUtils.initWithExternalStorage(getActivity());
		inflater = LayoutInflater.from(getActivity());
		itemClickListener = new ItemClickListener();
		itemLongClickListener = new ItemLongClickListener();
		thumbnailTarget = new ThumbnailCallback();
		applySettings();
		loaded = true;
		reloadPending = false;
		sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		images = new HashMap<Integer, ListEntry>();
		// Both loaders use id 1, so only the callbacks chosen from the "ARCHIVE" argument are ever
		// attached.
		if (isArchiveMode()) {
			getLoaderManager().initLoader(1, null, new ArchiveLoaderCallbacks());
		}
		else {
			getLoaderManager().initLoader(1, null, new MediaStoreLoaderCallbacks());
		}
		// The options menu, and with it the import action, exists only when a scan directory is
		// present.
		if (scanPaths.scanDir != null) {
			loaded = false;
			setHasOptionsMenu(true);
		}
		else {
			loaded = true;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = getImportHost().isDrawerOpen();
		// While the drawer is open, every menu item is hidden and the help snackbar is closed.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(!drawerOpen);
		}
		if (drawerOpen) {
			hideSnackbar();
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.turbo, menu);
	}

	/**
	 * Flips the selection of every entry whose key equals the group's key. Entries of kind 100 or
	 * above, including the group entry itself, are forced to false. If groupEntry.key is null, no
	 * entry matches and only refreshViews runs.
	 */
	void toggleGroup(ListEntry groupEntry) {
		if (adapter != null && adapter.items != null) {
			for (ListEntry entry : adapter.items.values()) {
				if (entry != null && entry.key != null && entry.key.equals(groupEntry.key)) {
					if (entry.kind >= 100) {
						entry.selected = false;
					}
					else {
						entry.selected = !entry.selected;
					}
				}
			}
			refreshViews();
		}
	}

	/**
	 * Needs thumbnailLooper to be set by onActivityCreated. When arguments exist, message 71
	 * carrying the "groupFilter" string, which may be null, is queued first. The import message
	 * follows on the same handler, so the worker receives them in that order.
	 */
	void sendImportRequest(ArrayList<ListEntry> items) {
		final Handler workerHandler = thumbnailLooper.fileWorker.getHandler();
		Bundle args = getArguments();
		if (args != null) {
			String groupFilter = args.getString("groupFilter");
			Message msg = workerHandler.obtainMessage();
			msg.what = 71;
			msg.obj = groupFilter;
			msg.replyTo = messenger;
			workerHandler.sendMessage(msg);
		}
		Message msg = workerHandler.obtainMessage();
		// Archive mode uses code 70 and gallery mode uses 7. Both carry the list of selected
		// entries.
		msg.what = isArchiveMode() ? 70 : 7;
		msg.obj = items;
		msg.replyTo = messenger;
		workerHandler.sendMessage(msg);
	}

	/**
	 * Sets the selection of all entries; entries of kind 100 and above are always deselected.
	 * @param selected the new selection state
	 */
	void selectAll(boolean selected) {
		for (ListEntry entry : adapter.items.values()) {
			if (entry != null) {
				if (entry.kind >= 100) {
					entry.selected = false;
				}
				else {
					entry.selected = selected;
				}
			}
		}
		refreshViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// With nothing selected, the help snackbar is shown, and only a newly shown snackbar has a
		// 25% chance of the selection animation. If the same message is already showing,
		// showSnackbar returns false and the snackbar is dismissed, so repeated taps toggle it.
		if (item.getItemId() == R.id.menu_turbo_import) {
			if (getActivity() != null) {
				ArrayList<ListEntry> items = getSelectedItems();
				if (items.size() == 0) {
					if (SnackbarHelper.showSnackbar(getResources().getString(R.string.spinner_help_import), rootView)) {
						if (new Random().nextFloat() < 0.25f) {
							animateGridSelection();
						}
					}
					else {
						hideSnackbar();
					}
				}
				else {
					// selectAll(false) clears the flags on the same ListEntry objects that are in
					// items. The worker therefore receives entries whose selected flag is already
					// false.
					selectAll(false);
					sendImportRequest(items);
				}
			}
			handled = true;
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Static state shared by every instance of the fragment. lastMessage remembers the text of the
	 * snackbar currently shown.
	 */
	static class SnackbarHelper {
		static Snackbar snackbar;
		static String lastMessage = null;

		static boolean dismissSnackbar() {
			boolean closed = false;
			if (snackbar != null && snackbar.isShown()) {
				snackbar.dismiss();
				lastMessage = null;
				closed = true;
			}
			return closed;
		}

		static boolean showSnackbar(String message, View view) {
			boolean shown = false;
			// A new snackbar is made when there is none, when it is no longer shown, or when the
			// text differs. The same text while shown returns false without doing anything.
			if (snackbar == null || !snackbar.isShown() || !message.equals(lastMessage)) {
				lastMessage = message;
				// The view passed in must contain a view with id snackbarholder, which becomes the
				// snackbar's anchor.
				snackbar = Snackbar.make(view.findViewById(R.id.snackbarholder), lastMessage, Snackbar.LENGTH_INDEFINITE);
				UiUtils.applyColors(snackbar.getView(), Color.WHITE, Color.BLACK);
				snackbar.show();
				shown = true;
			}
			return shown;
		}
	}

	boolean hideSnackbar() {
		return SnackbarHelper.dismissSnackbar();
	}

	/**
	 * counts[0] is the number of selected entries and counts[1] the number of unselected ones.
	 * Entries with a null uri are skipped, which includes entries cleared by ImportHandler.
	 */
	int[] countSelection() {
		int[] counts = { 0, 0 };
		if (adapter != null && adapter.items != null) {
			for (ListEntry entry : adapter.items.values()) {
				if (entry.uri != null) {
					if (entry.selected) {
						counts[0]++;
					}
					else {
						counts[1]++;
					}
				}
			}
		}
		return counts;
	}

	/**
	 * Updates the display settings for the current activity
	 */
	void applySettings() {
		ScanUtils.updateDisplayMetrics(scanPaths, getActivity());
	}

	/**
	 * Called before the grid views are refreshed
	 */
	void onSelectionChanged() {
	}

	/**
	 * Views of itemType -1 are ignored. Kinds 0 to 2 toggle their own selection, and kind 101
	 * reports result 7 to the host.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GridItemView griditem = (GridItemView) view;
			// The entry is found through the view's itemIndex, not through the position argument.
			ListEntry entry = adapter.items.get(griditem.itemIndex);
			if (entry != null && griditem.itemType != -1) {
				switch (entry.kind) {
					case 0:
					case 1:
					case 2:
						if (entry.selected) {
							entry.selected = false;
						}
						else {
							entry.selected = true;
						}
						griditem.setSelected(entry.selected);
						refreshViews();
						break;
					case 101:
						ScanHost activity = getImportHost();
						if (activity != null) {
							activity.onFragmentResult(7, 0, null);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	public ScanHost getImportHost() {
		return (ScanHost) getActivity();
	}

	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean handled;
			GridItemView gridItemView = (GridItemView) view;
			if (adapter != null && adapter.items != null) {
				// Reset the selector highlight
				((TransitionDrawable) ((GridView) parent).getSelector()).resetTransition();
				ListEntry entry = adapter.items.get(gridItemView.itemIndex);
				if (entry != null) {
					switch (entry.kind) {
						case 0:
						case 1:
						case 2:
							toggleSelectAll();
							break;
						case 100:
							toggleGroup(entry);
							break;
						default:
							break;
					}
				}
				handled = true;
			}
			else {
				handled = false;
			}
			return handled;
		}
	}

	/**
	 * The order of the result follows HashMap iteration, not grid position. Entries with a null
	 * uri are never returned.
	 */
	ArrayList<ListEntry> getSelectedItems() {
		ArrayList<ListEntry> selectedItems = new ArrayList<ListEntry>();
		for (ListEntry entry : adapter.items.values()) {
			if (entry.uri != null && entry.selected) {
				selectedItems.add(entry);
			}
		}
		return selectedItems;
	}

	/**
	 * Copies selection flags from the old adapter to the new entries by matching entry.order. For
	 * example, an old entry of order 5 that was selected makes the new entry of order 5 selected.
	 * New entries with an order the old map lacks keep their own flag.
	 */
	public void rebuildAdapter() {
		HashMap<Integer, ListEntry> newImages = images;
		if (adapter != null) {
			HashMap<Integer, Boolean> selectionMap = adapter.getSelectionMap();
			if (selectionMap != null) {
				for (ListEntry entry : newImages.values()) {
					if (entry != null) {
						Boolean selected = selectionMap.get(entry.order);
						if (selected != null) {
							entry.selected = selected;
						}
					}
				}
			}
		}
		// The new adapter holds the same map object as images and is not attached here; layoutGrid
		// attaches it.
		adapter = new GridAdapter(newImages);
	}

	/**
	 * The column count is 1 plus the number of thresholds (240 to 1200 dp) the width reaches, so
	 * at most 6. At density 2 and width 1000 px, 480 and 960 are reached and 1440 is not, so there
	 * are 3 columns of 333 px.
	 */
	public void layoutGrid() {
		gridView.setVisibility(View.INVISIBLE);
		applySettings();
		float screenWidth = gridView.getWidth(), screenHeight = gridView.getHeight();
		float range[] = new float[] {
				240f, 480f, 720f, 960f, 1200f
		};
		columnCount = 1;
		int i, count = range.length;
		for (i = 0; i < count; i++) {
			if (screenWidth < range[i] * scanPaths.density) {
				break;
			}
			columnCount++;
		}
		float itemWidth = screenWidth / columnCount;
		float itemHeight = itemWidth;
		float minimumCellCount = 3f;
		// How many square cells fit the height. If fewer than 3 fit,
		// rows shrink so the height holds three cells. A 200x100 px grid gets 1 column, 200 px
		// wide and 100/3 = 33 px high.
		float fittingCellCount = screenHeight / itemHeight * columnCount;
		if (fittingCellCount < minimumCellCount) {
			itemHeight = screenHeight / (minimumCellCount / columnCount);
		}
		// The cell sizes are truncated to whole pixels, so the columns can fall a few pixels short
		// of the grid's width.
		this.itemWidth = (int) itemWidth;
		this.itemHeight = (int) itemHeight;
		// This updates the shared parameters that every item view gets through ThumbnailCallback.
		layoutParams.width = this.itemWidth;
		layoutParams.height = this.itemHeight;
		gridView.setAdapter(adapter);
		gridView.setColumnWidth((int) itemWidth);
		gridView.setNumColumns(columnCount);
		gridView.setSelection(selectedPosition);
		gridView.setVisibility(View.VISIBLE);
		refreshViews();
	}

	/**
	 * Needs adapter, gridView and actionBarView to be set and the fragment to be attached. Only
	 * the child views currently on screen get their selected state here.
	 */
	void refreshViews() {
		onSelectionChanged();
		for (int i = 0; i < gridView.getChildCount(); i++) {
			GridItemView item = (GridItemView) gridView.getChildAt(i);
			if (item != null) {
				int index = item.itemIndex;
				ListEntry entry = adapter.items.get(index);
				if (entry != null) {
					item.setSelected(entry.selected);
				}
			}
		}
		int[] selection = countSelection();
		TextView actionBarViewSelect = (TextView) actionBarView.findViewById(R.id.actionbar_select);
		if (selection[0] > 0) {
			actionBarViewSelect.setText(getResources().getString(R.string.items_selected) + " " + selection[0]);
			// Any selection hides the help snackbar, because its hint no longer applies.
			SnackbarHelper.dismissSnackbar();
		}
		else {
			if (isArchiveMode()) {
				actionBarViewSelect.setText(getString(R.string.scans_title) + " : " + getString(R.string.viewer_archive));
			}
			else {
				actionBarViewSelect.setText(getString(R.string.scans_title) + " : " + getString(R.string.import_gallery_name));
			}
		}
		// GridAdapter.registerDataSetObserver keeps no observer, so this call reaches none. The
		// visible views change through the direct updates above and invalidate().
		adapter.notifyDataSetChanged();
		gridView.invalidate();
		// Rebuilds the menu so that onPrepareOptionsMenu runs again.
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Selects all entries when fewer are selected than unselected, and otherwise clears all. For
	 * example, 2 against 5 selects all, and 3 against 3 clears all.
	 */
	void toggleSelectAll() {
		int[] selection = countSelection();
		selectAll(selection[0] < selection[1]);
	}

	class ArchiveLoaderCallbacks implements android.support.v4.app.LoaderManager.LoaderCallbacks<HashMap<Integer, ListEntry>> {
		@Override
		public android.support.v4.content.Loader<HashMap<Integer, ListEntry>> onCreateLoader(int id, Bundle args) {
			// The archive loader is built with a null uri; the media store loader below uses
			// scanPaths.externalUri.
			loader = new ImageListLoader(GalleryImportFragment.this.getActivity(), null, scanPaths);
			return loader;
		}

		@Override
		public void onLoadFinished(android.support.v4.content.Loader<HashMap<Integer, ListEntry>> loader, HashMap<Integer, ListEntry> data) {
			images = data;
			// While isResumed() is false the grid is left alone, and reloadPending makes onResume rebuild it
			// later.
			if (isResumed()) {
				rebuildAdapter();
				layoutGrid();
			}
			else {
				reloadPending = true;
			}
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader<HashMap<Integer, ListEntry>> loader) {
		}
	}

	class MediaStoreLoaderCallbacks implements android.support.v4.app.LoaderManager.LoaderCallbacks<HashMap<Integer, ListEntry>> {
		@Override
		public android.support.v4.content.Loader<HashMap<Integer, ListEntry>> onCreateLoader(int id, Bundle args) {
			loader = new ImageListLoader2(GalleryImportFragment.this.getActivity(), scanPaths.externalUri, scanPaths);
			return loader;
		}

		@Override
		public void onLoadFinished(android.support.v4.content.Loader<HashMap<Integer, ListEntry>> loader, HashMap<Integer, ListEntry> data) {
			// Same handling as the archive callbacks: the grid is rebuilt only while resumed, and
			// otherwise onResume rebuilds it.
			images = data;
			if (isResumed()) {
				rebuildAdapter();
				layoutGrid();
			}
			else {
				reloadPending = true;
			}
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader<HashMap<Integer, ListEntry>> loader) {
		}
	}

	boolean isArchiveMode() {
		return getArguments() != null && getArguments().getBoolean("ARCHIVE", false);
	}

	/**
	 * Posted through handler, so the toast appears after the current call returns. It is skipped
	 * if the fragment has detached by then.
	 */
	void showToast(final String message) {
		handler.post(
			new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}
				}
			});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Null if no fragment has the tag "looper", and then ThumbnailCallback.bind returns
		// without loading anything.
		thumbnailLooper = (BitmapLoader) getFragmentManager().findFragmentByTag("looper");
		// Creates an adapter so that the click handlers and refreshViews have one before the first
		// load finishes.
		rebuildAdapter();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The grid's size changes with the configuration, so the grid is laid out again once after
		// the next layout pass, as in onCreateView.
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					rebuildAdapter();
					layoutGrid();
				}
			});
	}

	/**
	 * Object to store thumbnailTarget (GridItem interface) implementation
	 * object and make it available to scanlist Adapter
	 */
	class ThumbnailCallback implements GridItem {
		@Override
		public void bind(GridItemView item) {
			ItemIdentity identity = new ItemIdentity();
			identity.uri = item.imageUri;
			identity.itemId = item.mediaId;
			// Check if bitmap is already loaded (calls synchronized)
			Bitmap thumbnailBitmap;
			if (thumbnailLooper == null) {
				return;
			}
			// The null check is repeated inside the lock, and getCached is called only while
			// holding the looper's monitor.
			synchronized (thumbnailLooper) {
				if (thumbnailLooper == null) {
					return;
				}
				thumbnailBitmap = thumbnailLooper.getCached(identity);
			}
			if (thumbnailBitmap != null) {
				synchronized (item) {
					item.setNewBitmap(thumbnailBitmap);
					item.showLoaded(null, item.itemType);
				}
			}
			else {
				// Bitmap not loaded yet or not available
				Handler workerHandler = thumbnailLooper.fileWorker.getHandler();
				Message msg = workerHandler.obtainMessage();
				// An itemType of 0 sends request code 11 and every other type sends 10.
				// ImportHandler handles both codes the same way.
				switch (item.itemType) {
					case 0:
						msg.what = 11;
						break;
					default:
						msg.what = 10;
						break;
				}
				msg.obj = identity;
				msg.replyTo = messenger;
				workerHandler.sendMessage(msg);
			}
		}

		@Override
		public AbsListView.LayoutParams getLayoutParams() {
			return layoutParams;
		}

		@Override
		public float getScale() {
			return scanPaths.density;
		}
	}

	/**
	 * BaseAdapter for scanlist
	 */
	class GridAdapter extends BaseAdapter {
		final HashMap<Integer, ListEntry> items;

		public GridAdapter(HashMap<Integer, ListEntry> map) {
			items = map;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		public GridItemView bindView(HashMap<Integer, ListEntry> items, int index, View gridItemView) {
			GridItemView item = null;
			Context context = getActivity();
			if (context != null) {
				// The position is used as the map key, so keys are expected to run from 0 to
				// size-1. A missing key, or a null getActivity(), returns null, and getView then shows
				// emptyImage.
				ListEntry entry = items.get(index);
				if (entry != null) {
					item = (GridItemView) gridItemView;
					// A recycled view is reused unless it is not selectable. In that case the old
					// view is reset and a fresh one is inflated.
					if (item == null) {
						item = (GridItemView) inflater.inflate(R.layout.griditem, null);
					}
					else if (!item.isSelectable()) {
						item.reset();
						item = (GridItemView) inflater.inflate(R.layout.griditem, null);
					}
					item.bind(thumbnailTarget, entry.title, index, entry.uri, entry.date, entry.kind, entry.order);
					item.setSelected(entry.selected);
				}
			}
			return item;
		}

		/**
		 * Maps entry.order to the selected flag. If two entries share an order, the one iterated
		 * later wins.
		 */
		HashMap<Integer, Boolean> getSelectionMap() {
			HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
			if (items != null) {
				for (ListEntry entry : items.values()) {
					map.put(entry.order, entry.selected);
				}
			}
			return map;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// The click handlers look entries up by the view's itemIndex, so no item object is
			// needed here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = bindView(items, position, convertView);
			if (view == null) {
				view = emptyImage;
			}
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return items == null || items.size() == 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}

	/**
	 * Holds the fragment through a WeakReference, so queued messages do not keep it alive.
	 * Messages that arrive after it has been collected are dropped.
	 */
	static class ImportHandler extends Handler {
		WeakReference<GalleryImportFragment> fragmentRef;

		public ImportHandler(GalleryImportFragment fragment) {
			fragmentRef = new WeakReference<GalleryImportFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			GalleryImportFragment fragment = fragmentRef.get();
			if (fragment != null) {
				switch (msg.what) {
					case 10:
					case 11:
						final ItemIdentity identity = (ItemIdentity) msg.obj;
						if (identity != null && identity.uri != null) {
							// Only children on screen are searched, and only the first view that
							// matches the identity is updated.
							for (int i = 0; i < fragment.gridView.getChildCount(); i++) {
								GridItemView item = null;
								try {
									// A child can be emptyImage, which is not a GridItemView, when
									// bindView returned null.
									item = (GridItemView) fragment.gridView.getChildAt(i);
								}
								catch (ClassCastException ignored) {
								}
								if (item != null && ItemIdentity.matches(identity, item)) {
									if (identity.selected) {
										// An identity marked selected clears the entry's uri.
										// countSelection and getSelectedItems then leave that
										// entry out.
										fragment.adapter.items.get(item.itemIndex).uri = null;
									}
									else {
										Bitmap thumbnail;
										if (fragment.thumbnailLooper == null) {
											// Leaves the search loop when no looper is present, so
											// no bitmap is applied.
											break;
										}
										synchronized (fragment.thumbnailLooper) {
											if (fragment.thumbnailLooper == null) {
												break;
											}
											thumbnail = fragment.thumbnailLooper.getCached(identity);
										}
										if (thumbnail != null) {
											synchronized (item) {
												item.setNewBitmap(thumbnail);
												item.showLoaded(null, item.itemType);
											}
										}
									}
									break;
								}
							}
						}
						break;
					case 7:
						// Forwards the worker's result to the host as result 7, the same result a
						// kind-101 click reports.
						ScanHost activity = fragment.getImportHost();
						if (activity != null) {
							activity.onFragmentResult(7, 0, null);
						}
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		}
	}
}
