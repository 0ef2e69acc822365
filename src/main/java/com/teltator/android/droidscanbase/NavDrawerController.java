/*
 * Builds and runs a navigation drawer: a fixed, ordered list of entries, styled list rows, and
 * click handling that turns a tapped row into a local broadcast or an activity start. The
 * constructor loads the entries into NavAdapter, attaches that adapter and the two click listeners
 * to the ListView, computes the row height, and installs an ActionBarDrawerToggle that switches
 * the action bar between title and custom view as the drawer opens and closes. The listeners
 * identify a row by comparing its displayed text with the strings in titleIds, so entry titles and
 * that table must agree. importEnabled decides whether the import-gallery entry is present, which
 * shifts the positions of every entry after it.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.android.xcodeapps.ShopActivity;

import java.util.ArrayList;

public class NavDrawerController {

	final NavAdapter adapter;
	final boolean importEnabled;
	/**
	 * 56dp converted to pixels in the constructor; only style-2 rows apply it, so with density 2.0
	 * such a row is 112 px tall.
	 */
	float itemHeightPx = 0;
	final NavItemClickListener itemClickListener;
	final NavItemLongClickListener itemLongClickListener;
	final ScanUtils.ScanPaths scanPaths;
	final android.support.v7.app.ActionBarDrawerToggle drawerToggle;

	/**
	 * Titles the click listeners can match. The section headers (add_a_scan, tools) are not
	 * listed; their rows are disabled, so they never receive clicks.
	 */
	final int[] titleIds = {
			R.string.scans_title,
			R.string.viewer_archive,
			R.string.import_gallery_name,
			R.string.capture_name,
			R.string.home_import,
			R.string.prefs,
			R.string.home_guide,
			R.string.home_about,
			R.string.app_name_store,
	};

	final AllCapsTransformation allCaps = new AllCapsTransformation();

	/**
	 * Shows text upper-cased using the default locale, while the view's underlying text stays as
	 * set; focus changes need no action.
	 */
	class AllCapsTransformation implements TransformationMethod {

		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return source.toString().toUpperCase();
		}

		@Override
		public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
		}
	}

	class NavAdapter extends BaseAdapter {

		ArrayList<NavItem> items;

		public NavAdapter() {
		}

		/**
		 * Position order here is the drawer's row order; isEnabled and the click listener look
		 * entries up by position in this list. Hue values 30 to 330 with fixed saturation and
		 * value give each tinted entry its own icon color, while 0xFFFFFF leaves an icon white.
		 */
		void loadItems( Context context ) {

			items = new ArrayList<NavItem>();

			items.add( new NavItem(
					context,
					true,
					true,
					R.string.scans_title,
					R.drawable.ic_home_white_24dp,
					ScanUtils.hsvToNormalizedColor(new float[]{30,.75f,.7f}), 0));

			items.add( new NavItem(
					context,
					true,
					true,
					R.string.viewer_archive,
					R.drawable.ic_archive_white_24dp,
					0xFFFFFF, 0) );

			if ( importEnabled ) {
				items.add( new NavItem(
						context,
						true,
						true,
						R.string.import_gallery_name,
						R.drawable.ic_import_export_white_24dp,
						0xFFFFFF, 0) );
			}

			items.add( new NavItem(
					context,
					false,
					false,
					R.string.add_a_scan,
					R.drawable.ic_add_white_24dp_2,
					0xFFFFFF, 1) );

			items.add( new NavItem(
					context,
					false,
					true,
					R.string.capture_name,
					R.drawable.ic_add_a_photo_white_24dp,
					ScanUtils.hsvToNormalizedColor(new float[]{330,.75f,.7f}), 0) );

			items.add( new NavItem(
					context,
					false,
					true,
					R.string.home_import,
					R.drawable.ic_camera_roll_white_24dp,
					ScanUtils.hsvToNormalizedColor(new float[]{270,.75f,.7f}), 0) );

			items.add( new NavItem(
					context,
					false,
					false,
					R.string.tools,
					R.drawable.ic_more_horiz_white_24dp,
					0xFFFFFF, 1) );

			items.add( new NavItem(
					context,
					false,
					true,
					R.string.prefs,
					R.drawable.ic_settings_white_24dp,
					ScanUtils.hsvToNormalizedColor(new float[]{90,.75f,.7f}), 0) );

			items.add( new NavItem(
					context,
					false,
					true,
					R.string.home_guide,
					R.drawable.ic_school_white_24dp,
					ScanUtils.hsvToNormalizedColor(new float[]{120,.75f,.7f}), 0) );

			items.add( new NavItem(
					context,
					false,
					true,
					R.string.home_about,
					R.drawable.ic_feedback_white_24dp,
					ScanUtils.hsvToNormalizedColor(new float[]{150,.75f,.7f}), 0) );

			items.add( new NavItem(
					context,
					false,
					true,
					R.string.app_name_store,
					R.drawable.ic_shop_white_24dp,
					ScanUtils.hsvToNormalizedColor(new float[]{210,.75f,.7f}), 0) );

		}

		/**
		 * selectable decides whether a row keeps its checked mark after a tap, and enabled whether
		 * it can be clicked. style 0 is a normal entry, style 1 a section header with a divider on
		 * top, and style 2 a transparent row of fixed height.
		 */
		class NavItem {

			final boolean enabled;
			final boolean selectable;
			final String title;
			int iconRes = 0;
			final int tint;
			final int style;

			public NavItem(
					Context context,
					boolean _selectable,
					boolean _enabled,
					int titleResId,
					int _iconRes,
					int _tint,
					int _style) {
				enabled = _enabled;
				selectable = _selectable;
				// A resource id of 0 or less gives an empty title instead of a lookup.
				title = ( titleResId > 0 ? context.getString( titleResId ) : "" );
				iconRes = _iconRes;
				tint = _tint;
				style = _style;
			}

			/**
			 * Runs on every getView because rows are recycled: each style sets the background,
			 * transformation, text scale and drawables again, so a reused view does not keep
			 * another row's look.
			 */
			void applyStyle( TextView item, boolean checked, Context context ) {

				// Multiplies each icon channel by the tint with nothing added, so a white icon
				// takes on the tint color exactly.
				LightingColorFilter iconColor = new LightingColorFilter(tint, 0);
				item.setText(title);

				Drawable indicator = context.getResources().getDrawable( R.drawable.box_tab );
				Drawable divider = context.getResources().getDrawable( R.drawable.line_header );
				Drawable icon = context.getResources().getDrawable( iconRes );

				switch ( style ) {
				case 0:
					item.setBackgroundColor(Color.parseColor("#b0202020"));
					item.setTransformationMethod(null);
					item.setTextScaleX(1);
					if ( checked ) {
						// A checked row shows box_tab at its right edge as the selection marker.
						item.setCompoundDrawablesWithIntrinsicBounds(icon, null, indicator, null);
					}
					else {
						item.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
					}
					break;
				case 1:
					item.setBackgroundColor(Color.parseColor("#b0202020"));
					item.setTransformationMethod(allCaps);
					item.setTextScaleX(0.88f);
					item.setCompoundDrawablesWithIntrinsicBounds(icon, divider, null, null);
					break;
				case 2:
					item.setBackgroundColor(Color.parseColor("#00202020"));
					item.setHeight((int)itemHeightPx);
					item.setTransformationMethod(null);
					item.setTextScaleX(1);
					item.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
					break;
				}

				// Reads back the left drawable just set, so the tint or hiding applies to the icon
				// the row is actually showing.
				Drawable icon2 = item.getCompoundDrawables()[0];

				// untinted icons are hidden
				if ( icon2 != null && tint != 0 ) {
					icon2.setColorFilter(iconColor);
				}
				else if ( icon2 != null ) {
					icon2.setAlpha(0);
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return getItemTitle(index);
		}

		/**
		 * Titles are read straight from items by checkItemByTitle and the listeners, not through
		 * getItem.
		 */
		public String getItemTitle(int index) {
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
		public View getView( int index, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			ListView list = (ListView)parent;
			TextView item = null;

			// Recycled rows are reused only as TextViews, which works because getViewTypeCount
			// reports a single row type.
			NavItem navItem = items.get(index);
			if ( convertView != null ) {
				item = (TextView)convertView;
			}
			else {
				item = (TextView)inflater.inflate(
						R.layout.navitem_simple,
						parent, false);
			}

			navItem.applyStyle( item, list.isItemChecked(index), parent.getContext() );
			return item;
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
			return false;
		}

		/**
		 * Observers are not kept, so the list is not told of changes to items; entries are loaded
		 * once, in the constructor.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Returns false for the header rows, whose enabled flag is false.
		 */
		@Override
		public boolean isEnabled(int index) {
			NavItem navItem = items.get(index);
			return ( navItem != null && navItem.enabled );
		}

	}

	/**
	 * Marks the row whose title equals the given text and clears every other row; with no match,
	 * no row stays checked.
	 */
	void checkItemByTitle( ListView list, String title ) {
		for (int i = 0; i < adapter.getCount(); i++) {
			String item = adapter.items.get(i).title;
			list.setItemChecked(i, item.equals(title) );
		}
	}

	public NavDrawerController(
			final android.support.v7.app.AppCompatActivity ui,
			boolean _importEnabled,
			ListView list,
			DrawerLayout layout,
			Toolbar activityToolbar,
			final ScanUtils.ScanPaths _scanPaths ) {

		// Must be set before loadItems, which reads it to decide on the import entry.
		importEnabled = _importEnabled;
		adapter = new NavAdapter();
		adapter.loadItems(ui);
		itemClickListener = new NavItemClickListener();
		itemLongClickListener = new NavItemLongClickListener();
		scanPaths = _scanPaths;
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);
		list.setOnItemLongClickListener(itemLongClickListener);

		DisplayMetrics metrics = new DisplayMetrics();
		ui.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		itemHeightPx = 56 * metrics.density;

		drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
				ui,
				layout,
				activityToolbar,
				R.string.drawer_open,
				R.string.drawer_closed) {

				@Override
				public void onDrawerOpened(View view) {
					super.onDrawerOpened(view);
					ui.invalidateOptionsMenu();
					if ( ui.getSupportActionBar() != null ) {
						ui.getSupportActionBar().setDisplayShowCustomEnabled(false);
						ui.getSupportActionBar().setDisplayShowTitleEnabled(true);
					}
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					ui.invalidateOptionsMenu();
					if ( ui.getSupportActionBar() != null ) {
						ui.getSupportActionBar().setDisplayShowCustomEnabled(true);
						ui.getSupportActionBar().setDisplayShowTitleEnabled(false);
					}
				}
		};

		// Set the drawer toggle as the DrawerListener
		layout.setDrawerListener(drawerToggle);
	}

	class NavItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// getText returns the text as set, not the upper-cased display, so header styling does
			// not affect the match.
			String title = ((TextView) view).getText().toString();
			ListView drawer = (ListView)parent;					

			// Clears the checked mark the tap put on a non-selectable row.
			if ( !adapter.items.get(position).selectable ) {
				drawer.setItemChecked(position, false);
			}

			DrawerLayout layout = ((DrawerLayout)drawer.getParent());
			layout.closeDrawer(drawer);

			// Text matching no entry in titleIds falls back to the scans entry.
			int matchedItem = R.string.scans_title;

			// The first title with equal text wins, so two entries with the same translated text
			// would both act as the earlier one.
			for ( int nextTitle : titleIds ) {
				if ( view.getContext().getString(nextTitle).equals(title) ) {
					matchedItem = nextTitle;
					break;
				}
			}							

			// Broadcasts go through LocalBroadcastManager and so reach only receivers registered
			// in this process.
			android.support.v4.content.LocalBroadcastManager broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(view.getContext());

			if ( matchedItem == R.string.scans_title ) {

				Intent intent = new Intent("com.teltator.android.droidscan.gallery_simple");
				broadcaster.sendBroadcast(intent);

			}
			else if ( matchedItem == R.string.viewer_archive ) {

				Intent intent = new Intent("com.teltator.android.droidscan.turbo_archive");
				broadcaster.sendBroadcast(intent);

			}
			else if ( matchedItem == R.string.import_gallery_name ) {

				Intent intent = new Intent("com.teltator.android.droidscan.turboimport");
				broadcaster.sendBroadcast(intent);
			}
			else if ( matchedItem == R.string.home_import ) {

				Intent intent = new Intent("com.teltator.android.droidscan.import");
				broadcaster.sendBroadcast(intent);

			}
			else if ( matchedItem == R.string.capture_name ) {

				Intent intent = new Intent("com.teltator.android.droidscan.convert");
				broadcaster.sendBroadcast(intent);

			}
			else if ( matchedItem == R.string.prefs ) {

				Intent intent = new Intent("com.teltator.android.droidscan.settings");
				broadcaster.sendBroadcast(intent);

			}
			else if ( matchedItem == R.string.home_guide ) {

				ScanUtils.showUserGuide(view.getContext());

			}
			else if ( matchedItem == R.string.home_about ) {

				Intent intent = new Intent("com.teltator.android.droidscan.upgrade");
				broadcaster.sendBroadcast(intent);

			}
			else if ( matchedItem == R.string.app_name_store ) {

				Intent shopIntent = new Intent(view.getContext(), ShopActivity.class);
				// If starting the shop activity throws, the app's market listing is opened
				// instead.
				try{ view.getContext().startActivity(shopIntent); }
				catch (Exception e) {
					ScanUtils.openAppMarket(
							view.getContext(),
							AppConstants.marketName,
							"com.teltator.android.droidscan");
				}
			}
		}
	}

	/**
	 * Only the import and capture entries react to a long press; they send the same broadcast as a
	 * tap, plus the shortcut extra set to true.
	 */
	class NavItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			String title = ((TextView) view).getText().toString();
			ListView drawer = (ListView)parent;					

			DrawerLayout drawerLayout = ((DrawerLayout)drawer.getParent());
			drawerLayout.closeDrawer(drawer);

			int matchedItem = R.string.scans_title;

			for ( int nextTitle : titleIds ) {
				if ( view.getContext().getString(nextTitle).equals(title) ) {
					matchedItem = nextTitle;
					break;
				}
			}							

			Intent intent = new Intent();
			android.support.v4.content.LocalBroadcastManager broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(view.getContext());

			if ( matchedItem == R.string.home_import ) {

				intent.setAction("com.teltator.android.droidscan.import");
				intent.putExtra( "com.teltator.android.droidscan.shortcut", true);
				broadcaster.sendBroadcast(intent);
			}
			else if ( matchedItem == R.string.capture_name ) {

				intent.setAction("com.teltator.android.droidscan.convert");
				intent.putExtra( "com.teltator.android.droidscan.shortcut", true);
				broadcaster.sendBroadcast(intent);
			}
			else {
				// Returning false reports the long press as unhandled for every other entry.
				return false;
			}

			return true;
		}

	}

}
