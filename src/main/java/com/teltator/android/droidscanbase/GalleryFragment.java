/*
 * Shows a fragment with a grid of scanned pages, grouped under header entries, where a tap selects
 * pages and a paged button bar or the options menu runs an action on the selection. A loader
 * delivers the scan list: onLoadFinished builds the per-group list, populateGrid turns the list
 * into a map keyed by grid position for GridAdapter, and layoutGrid sizes the columns once the
 * grid has a width. Thumbnails come from a BitmapLoader fragment found by the tag "looper": cache
 * misses and file jobs go as messages to its worker handler, and replies return through the
 * Messenger to MessageHandler. Actions are found by their label text, and a list handed to a
 * dialog travels as its hash code into pickCache. The static groupFilter decides the grouping and
 * is saved to and read from the default shared preferences.
 */
package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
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

import com.box.onecloud.android.OneCloudData;
import com.teltator.android.support.UiUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

public class GalleryFragment extends android.support.v4.app.Fragment {

	/**
	 * Static, so every instance shares it and it outlives a single fragment. Holds an empty
	 * string, a "##SEARCH##" prefix plus a grouping label, or a group key; populateGrid picks its
	 * layout from it and loadPreferences persists it as lastGroupFilter.
	 */
	static String groupFilter;

	/**
	 * Given to every GridItemView in buildView. bind serves a thumbnail from the loader's cache at
	 * once or asks the worker for it; the reply comes back to MessageHandler under the same what
	 * code, which reads the cache again and fills whichever visible view still matches the
	 * identity.
	 */
	class ThumbnailCallback implements GridItem {
		/**
		 * One shared params object for all items: layoutGrid writes the column width and row
		 * height into it, so every item takes the size from the last layout, and it stays 1 by 1
		 * until then.
		 */
		final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(1,1);
		
		@Override
		public AbsListView.LayoutParams getLayoutParams() {
			return layoutParams;
		}

		@Override
		public void bind(GridItemView itemView) {
			
			// The identity is copied out of the view now because the reply is matched against the
			// visible views with ItemIdentity.matches, and this view may show another entry by
			// then.
			ItemIdentity identity = new ItemIdentity();
			identity.uri = itemView.imageUri;
			identity.itemId = itemView.mediaId;
			
			Bitmap bm;
			synchronized(workerHolder) {
				if(workerHolder == null) {
					return;
				}
				bm = workerHolder.getCached(identity);
			}
			if (bm != null) {
				synchronized(itemView) {
					itemView.setNewBitmap(bm);
					itemView.showLoaded(null, itemView.itemType);
				}
			} else {
				ScanUtils.logIfDebug("DS", "bitmap cache miss");

				Handler handler = workerHolder.fileWorker.getHandler();
				Message msg = handler.obtainMessage();
				// Item type 0 asks with what 11 and every other type with what 10; MessageHandler
				// handles both replies the same way.
				switch(itemView.itemType) {
				case 0: msg.what = 11; break;
				default: msg.what = 10;
				}

				msg.obj = identity;
				// replyTo wraps messageHandler, so the worker's answer is handled on the thread
				// that created the fragment's handler in onCreate.
				msg.replyTo = messenger;
				handler.sendMessage(msg);
			}

		}

		@Override
		public float getScale() {
			return scanPaths.density;
		}
		
	}
	
	/**
	 * Set in onCreate and onCreateView: true when scanPaths has no scan directory, in which case
	 * the fragment shows a blank view and has no options menu.
	 */
	boolean emptyState;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Both fields are static, so one snackbar and its text are shared by every caller; the help
	 * toggling in HelpAction.run2 and in the action classes relies on showSnackbar returning false
	 * for a repeated text.
	 */
	static class SnackbarHelper {
		
		static String currentText = null;
		static Snackbar snackbar;

		/**
		 * Returns true only when a snackbar exists and isShown() holds for it. currentText is then
		 * cleared, so the next showSnackbar builds a new one even with the same text.
		 */
		static boolean dismissSnackbar() {
			boolean shown = false;
			if(snackbar!=null && snackbar.isShown()) {
				snackbar.dismiss();
				shown = true;
				currentText = null;
			}
			return shown;
		}

		/**
		 * Returns false without building anything when a snackbar exists, isShown() holds and the text
		 * is the same. Callers react to false by calling dismissSnackbar, so a second request for
		 * the same text takes that path instead of a rebuild.
		 */
		static boolean showSnackbar(String text, View layout) {
			boolean shown=false;

			if (snackbar != null && snackbar.isShown()
					&& text.equals(currentText)) {
				shown = false;
			} else {
				currentText = text;
				snackbar = Snackbar.make(
						layout.findViewById(R.id.snackbarholder),
						currentText,
						Snackbar.LENGTH_INDEFINITE
						);
				UiUtils.applyColors(snackbar.getView(), Color.WHITE, Color.BLACK);

				snackbar.show();
				shown = true;
			}
			return shown;
		}

	}

	/**
	 * Maps each action's label text to a HelpAction. The button bar and the options menu both
	 * reach actions through runAction with the localized label, so a label that matches no action
	 * does nothing.
	 */
	class SpinnerHelp {

		public String getGenericHelpText() {
			return getString(R.string.spinner_help_generic);
		}

		HashMap<String, HelpAction> actions;

		void runAction(String action) {
			HelpAction ha = actions.get(action);
			if (ha != null)
				ha.run2();
		}

		/**
		 * Flashes each visible item of type 1 in a wave: child i turns selected at i*75 ms and
		 * back 200 ms later, so child 3 is on from 225 ms to 425 ms. Only the views change; the
		 * entries' selected flags are left as they were.
		 */
		void showActionAnimation() {
			for (int i = 0; i < gridView.getChildCount(); i++) {
				final GridItemView v = (GridItemView) gridView.getChildAt(i);

				if (v != null && v.itemType == 1) {

					Runnable selectRunnable = new Runnable() {
						@Override
						public void run() {
							v.setSelected(true);
						}
					};
					Runnable deselectRunnable = new Runnable() {
						@Override
						public void run() {
							v.setSelected(false);
						}
					};

					messageHandler.postDelayed(selectRunnable, i * 75);
					messageHandler.postDelayed(deselectRunnable, i * 75 + 200);

				}
			}
		}

		/**
		 * Each action takes a snapshot of the selection in run2 into items and checkedState before
		 * calling execute, so execute still sees the chosen pages although the grid selection has
		 * been cleared by then.
		 */
		abstract class HelpAction {
			String label;
			ArrayList<ListEntry> items;
			int[] checkedState;

			String getHelpText() {
				return label + ": " + getGenericHelpText();
			}

			int[] getCheckedState() {
				return this.checkedState;
			}

			final ArrayList<ListEntry> getItems() {
				return items;
			}

			abstract void execute();

			/**
			 * Stores the list in pickCache under its hash code and opens dialog 32 with that code
			 * as pickHash. The cache holds eight lists, so a lookup by that key returns null once
			 * enough newer lists have pushed it out, and lists with equal contents share one key.
			 */
			void launchPick(Bundle bundle) {
				bundle.clear();
				bundle.putInt("pickHash", getItems().hashCode());
				pickCache.put(getItems().hashCode(), getItems());
				showDialog(32, bundle);
			}

			/**
			 * checkedState must be counted before setAllSelected(false); afterwards the selected
			 * count would be 0. With nothing selected, the help snackbar is shown, or dismissed if
			 * the same help is already up, and about one show in four also plays
			 * showActionAnimation.
			 */
			void run2() {
				items = getSelectedItems();
				checkedState = countSelection();
				if (getItems().size() > 0) {
					setAllSelected(false);
					execute();
					updateActionBar();
				} else {
					if (SnackbarHelper.showSnackbar(getHelpText(),rootLayout)) {
						Random r = new Random();
						if (r.nextFloat() < .25f)
							showActionAnimation();

					} else {
						SnackbarHelper.dismissSnackbar();
					}
				}

			}
		}

		/**
		 * Registers thirteen actions keyed by their label text; an action whose label equals an
		 * earlier one replaces it in the map. The fragment must be attached, since every
		 * constructor calls getString.
		 */
		void initActions() {
			actions = new HashMap<String, HelpAction>();
			HelpAction action;
			action = new ConvertAction();
			actions.put(action.label, action);
			action = new AdjustAction();
			actions.put(action.label, action);
			action = new DeleteAction();
			actions.put(action.label, action);
			action = new InfoAction();
			actions.put(action.label, action);
			action = new MapAction();
			actions.put(action.label, action);
			action = new MoveAction();
			actions.put(action.label, action);
			action = new PickAction();
			actions.put(action.label, action);
			action = new PickBoxAction();
			actions.put(action.label, action);
			action = new RenameAction();
			actions.put(action.label, action);
			action = new ReorderAction();
			actions.put(action.label, action);
			action = new JpegAction();
			actions.put(action.label, action);
			action = new PdfAction();
			actions.put(action.label, action);
			action = new ViewAction();
			actions.put(action.label, action);
		}

		class ViewAction extends HelpAction {
			ViewAction() {
				label = getString(R.string.view);
			}

			@Override
			String getHelpText() {
				return getString(R.string.spinner_help_view);
			}

			@Override
			void execute() {
				// Opens the selected pages through the VIEW_SCAN local broadcast built in
				// viewScans.
				viewScans(getItems());
			}
		}
		
		class PdfAction extends HelpAction {

			PdfAction() {
				label = getString(R.string.pdf);
			}

			@Override
			String getHelpText() {
				return getString(R.string.spinner_help_pdf);
			}

			@Override
			void execute() {
				// A plain share: no shortcut flag and no pick result, so sharePdf starts the PDF
				// activity directly.
				sharePdf(getItems(), false, false);
			}
		}

		class JpegAction extends HelpAction {

			JpegAction() {
				label = getString(R.string.jpeg);
			}

			@Override
			String getHelpText() {
				return getString(R.string.spinner_help_jpeg);
			}

			@Override
			void execute() {
				shareJpeg(getItems(), false);
			}
		}

		class ReorderAction extends HelpAction {

			ReorderAction() {
				label = getString(R.string.reorder);
			}

			@Override
			String getHelpText() {
				return getString(R.string.spinner_help_reorder);
			}

			/**
			 * Renumbers only the unselected pages, starting just after the selection count, and
			 * leaves the selected ones with the ranks they got when tapped (1 for the first, 2 for
			 * the second). With five pages and C then A tapped, start is 3 and B, D and E get 3, 4
			 * and 5. The whole list then goes to the worker as what 8.
			 */
			@Override
			void execute() {
				// Reordering needs groupFilter to pass ScanUtils.isValidFileName; otherwise the
				// help snackbar toggles, the same pattern Rename and Move use.
				if (ScanUtils.isValidFileName(groupFilter)) {
					ArrayList<ListEntry> reorderableItems = getReorderableItems();
					int start = getCheckedState()[0] + 1;
					int i = start;
					for (ListEntry item : reorderableItems) {
						if (!getItems().contains(item)) {
							item.rank = i;
							i++;
						}
					}					
					Handler h = workerHolder.fileWorker.getHandler();
					Message msg = h.obtainMessage();
					msg.obj = reorderableItems;
					msg.what = 8;
					msg.replyTo = messenger;
					h.sendMessage(msg);
				} else {
					if (!SnackbarHelper.showSnackbar(getHelpText(),
							rootLayout)) {
						SnackbarHelper.dismissSnackbar();
					}
				}
			}
		}

		class RenameAction extends HelpAction {

			RenameAction() {
				label = getString(R.string.rename);
			}

			@Override
			String getHelpText() {
				return getString(R.string.spinner_help_rename);
			}

			@Override
			void execute() {
				if (ScanUtils.isValidFileName(groupFilter)) {
					// Dialog 107 gets the first selected page's key as its message, the same
					// dialog a long press on a kind 102 entry opens.
					showDialogWithArg(107, getItems()
							.get(0).key);
				} else {
					if (!SnackbarHelper.showSnackbar(getHelpText(),
							rootLayout)) {
						SnackbarHelper.dismissSnackbar();		
					}
				}
			}
		}

		class PickBoxAction extends HelpAction {

			PickBoxAction() {
				label = getString(R.string.pick_box);
			}

			@Override
			String getHelpText() {
				return getString(R.string.pick_mode);
			}

			@Override
			void execute() {
				// With an edit intent carrying cloud data, the user picks a type in dialog 32.
				// Otherwise the cloud data's MIME type decides: PDF, when
				// ScanUtils.hasScanViewIntent holds, is built by the worker and returned as a pick
				// result; zip goes to the worker as what 202; any image/ type returns the first
				// page directly; anything else falls back to the dialog.
				Bundle bundle = new Bundle();
				if(getEditIntentData()!=null) {
					launchPick(bundle);
				} else {
					String type = getIntentMimeType();
					if(type==null)
						type="";
					if("application/pdf".equals(type) && ScanUtils.hasScanViewIntent(getActivity())) {
						sharePdf(getItems(), false, true);
					} else if("application/zip".equals(type)) {
						sendZipRequest(getItems());
					} else if(type.startsWith("image/")) {
						pickCache.put(getItems().hashCode(), getItems());
						pickJpegById(getItems().hashCode());
					} else {
						//unknown pick mode, punt
						launchPick(bundle);
					}
				}
			}
		}
		
		class PickAction extends HelpAction {

			PickAction() {
				label = getString(R.string.pick);
			}

			@Override
			String getHelpText() {
				return getString(R.string.pick_mode);
			}

			@Override
			void execute() {
				// Runs only when the activity was started with GET_CONTENT or EDIT. Unlike
				// PickBoxAction it chooses by the launching intent's own type, and a null type is
				// treated as empty, which leads to the dialog.
				if(isPickMode()) {
					Bundle bundle = new Bundle();
					String type = getIntentType();
					if(type==null)
						type="";
					if("application/pdf".equals(type) && ScanUtils.hasScanViewIntent(getActivity())) {
						sharePdf(getItems(), false, true);
					} else if("application/zip".equals(type)) {
						sendZipRequest(getItems());
					} else if(type.startsWith("image/")) {
						pickCache.put(getItems().hashCode(), getItems());
						pickJpegById(getItems().hashCode());
					} else {
						//unknown pick mode, punt
						launchPick(bundle);
					}
				}
			}
		}

		class MoveAction extends HelpAction {

			MoveAction() {
				label = getString(R.string.move);
			}

			@Override
			String getHelpText() {
				return getString(R.string.spinner_help_move);
			}

			@Override
			void execute() {
				if (ScanUtils.isValidFileName(groupFilter)) {
					Bundle bd = new Bundle();
					bd.clear();
					// Dialog 106 reads the pages back from pickCache under moveHash.
					bd.putInt("moveHash", getItems().hashCode());
					pickCache.put(getItems().hashCode(), getItems());
					showDialog(106, bd);
				} else {
					if (!SnackbarHelper.showSnackbar(getHelpText(),
							rootLayout)) {
						SnackbarHelper.dismissSnackbar();
					}
				}
			}
		}

		class MapAction extends HelpAction {

			MapAction() {
				label = getString(R.string.map);
			}

			@Override
			void execute() {
				// Only the first selected page's location is shown. MapAction keeps the inherited
				// help text, its label followed by the generic help.
				showLocation(getItems().get(0));
			}
		}

		class InfoAction extends HelpAction {

			InfoAction() {
				label = getString(R.string.info);
			}

			@Override
			String getHelpText() {
				return getString(R.string.spinner_help_info);
			}

			@Override
			void execute() {
				// Dialog 29 receives every selected page's URI string under the JPEG extra key.
				ArrayList<String> infoUris = new ArrayList<String>();
				for (ListEntry item : getItems()) {
					infoUris.add(item.uri.toString());
				}
				Bundle data = new Bundle();
				data.putStringArrayList("com.teltator.android.droidscan.JPEG", infoUris);
				showDialog(29, data);						
			}
		}

		class DeleteAction extends HelpAction {

			DeleteAction() {
				label = getString(R.string.delete);
			}

			@Override
			String getHelpText() {
				return expunge ? getString(R.string.spinner_help_expunge)
						: getString(R.string.spinner_help_remove);
			}

			@Override
			void execute() {
				Bundle bd = new Bundle();
				bd.clear();
				bd.putInt("deleteHash", getItems().hashCode());
				// the dialog starts from the preference: with it on, OK deletes the files too
				bd.putBoolean("expunge", expunge);
				pickCache.put(getItems().hashCode(), getItems());

				// The confirmation dialog appears only when some page has kind 1; a selection
				// without one skips it and goes straight to sendExpungeRequest with the cached
				// list's hash.
				boolean anyRemovable = false;
				for (ListEntry e : getItems()) {
					if (e.kind == 1)
						anyRemovable = true;
				}

				if (anyRemovable) {
					showDialog(
							0, bd);

				} else {
					sendExpungeRequest(getItems().hashCode());
				}
			}
		}

		class AdjustAction extends HelpAction {

			AdjustAction() {
				label = getString(R.string.adjust);
			}

			@Override
			String getHelpText() {
				return getString(R.string.spinner_help_adjust);
			}

			@Override
			void execute() {
				// Only the first page that has a URI is sent for adjusting; the rest of the
				// selection is ignored.
				for (ListEntry item : getItems()) {
					if (item != null && item.uri != null) {
						sendSelectBroadcast(item.uri, false);
						break;
					}
				}
			}
		}

		class ConvertAction extends HelpAction {

			ConvertAction() {
				label = getString(R.string.convert);
			}

			@Override
			String getHelpText() {
				return getString(R.string.spinner_help_convert);
			}

			@Override
			void execute() {
				// Several pages go to ConvertActivityRemote as one job; a single page is sent by
				// broadcast, which unlike sendSelectBroadcast leaves out the skipSelect extra.
				if (getItems().size() > 1) {
					convertRemote(getItems()); 
				} else {
					for (ListEntry e : getItems()) {
						if (e!=null && e.uri!=null) {
							sendSelectBroadcastNoDelete(e.uri, false);
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Holds one adapter per button set and swaps which of them the ViewPager shows by page number.
	 * It must be built after rootLayout is inflated, because the constructor calls setPagerPage,
	 * which looks up the pager there.
	 */
	class ButtonBar {

		final BaseAdapter captureItems = new CaptureAdapter();
		final BaseAdapter allItems = new AllActionsAdapter();
		final BaseAdapter toolsItems = new ToolsAdapter();
		final BaseAdapter manageItems = new ManageAdapter();
		final BaseAdapter convertItems = new ConvertAdapter();
		final BaseAdapter pickItems = new PickAdapter();
		final BaseAdapter pickBoxItems = new PickBoxAdapter();
		final ButtonBarPagerAdapter pagerAdapter = new ButtonBarPagerAdapter();
		/**
		 * The button sets the pager shows now, one grid page per element; replaced in
		 * setPagerPage.
		 */
		BaseAdapter[] adapters;

		/**
		 * Starts at -1 so the first setPagerPage call always builds the adapters.
		 */
		int currentPage = -1;
		int currentIndex = -1;

		public class ButtonBarPagerAdapter extends android.support.v4.view.PagerAdapter {
			@Override
			public int getCount() {
				return adapters.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return object == view;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				GridView rv = (GridView) inflater.inflate(
						R.layout.buttonbargridview, container, false);
				rv.setOnItemClickListener(buttonBarClickListener);
				rv.setAdapter(adapters[position]);
				container.addView(rv);
				return rv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return "";
			}

		}

		public ButtonBar() {
			setPagerPage(0, 0);
		}

		/**
		 * Subclasses supply parallel arrays of label and icon ids. The count comes from the
		 * labels, and ButtonBarClickListener reads getLabelIds()[position] to decide what a tap
		 * does.
		 */
		abstract class ActionBaseAdapter extends BaseAdapter {

			abstract int[] getLabelIds();

			abstract int[] getIconIds();

			@Override
			public int getCount() {
				return getLabelIds().length;
			}

			@Override
			public Object getItem(int position) {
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
				View v;
				if (convertView == null) {
					v = inflater.inflate(
							R.layout.actionitem_simple, parent, false);
				} else {
					v = convertView;
				}
				final TextView labelView = (TextView) v
						.findViewById(R.id.actionitem_label);

				// In landscape the label is blanked, so only the icon shows. Each index is taken
				// modulo its array's length, so a shorter icon array would repeat icons rather
				// than fail.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					labelView.setText("");
				} else {
					labelView.setText(getLabelIds()[position % getLabelIds().length]);
					labelView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				}

				labelView.setCompoundDrawablesWithIntrinsicBounds(getIconIds()[position
						% getIconIds().length], 0, 0, 0);

				return v;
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

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

		}

		class CaptureAdapter extends ActionBaseAdapter {
			final int[] labelIds = new int[] { R.string.capture,
					R.string.choose };
			final int[] iconIds = new int[] { R.drawable.ic_add_a_photo_white_24dp_2,
					R.drawable.ic_camera_roll_white_24dp_2 };

			@Override
			int[] getLabelIds() {
				return labelIds;
			}

			@Override
			int[] getIconIds() {
				return iconIds;
			}
		}

		/**
		 * The tools button is handled in ButtonBarClickListener by moving the pager to its second
		 * page, which in portrait shows manageItems.
		 */
		class ToolsAdapter extends ActionBaseAdapter {
			final int[] labelIds = new int[] { R.string.capture,
					R.string.choose, R.string.tools };
			final int[] iconIds = new int[] { R.drawable.ic_add_a_photo_white_24dp_2,
					R.drawable.ic_camera_roll_white_24dp_2,
					R.drawable.ic_more_horiz_white_24dp };

			@Override
			int[] getLabelIds() {
				return labelIds;
			}

			@Override
			int[] getIconIds() {
				return iconIds;
			}
		}

		class AllActionsAdapter extends ActionBaseAdapter {
			final int[] labelIds = new int[] { R.string.capture, 
					R.string.choose, 
					R.string.move, 
					R.string.rename, 
					R.string.reorder};
			final int[] iconIds = new int[] { R.drawable.ic_add_a_photo_white_24dp_2,
					R.drawable.ic_camera_roll_white_24dp_2,
					R.drawable.ic_folder_open_white_24dp,
					R.drawable.ic_mode_edit_white_24dp,
					R.drawable.ic_sort_white_24dp
			};

			@Override
			int[] getLabelIds() {
				return labelIds;
			}

			@Override
			int[] getIconIds() {
				return iconIds;
			}
		}

		class ManageAdapter extends ActionBaseAdapter {
			final int[] labelIds = new int[] { R.string.move, R.string.rename, 
					R.string.reorder };
			final int[] iconIds = new int[] { R.drawable.ic_folder_open_white_24dp,
					R.drawable.ic_mode_edit_white_24dp,
					R.drawable.ic_sort_white_24dp };

			@Override
			int[] getLabelIds() {
				return labelIds;
			}

			@Override
			int[] getIconIds() {
				return iconIds;
			}
		}

		class ConvertAdapter extends ActionBaseAdapter {
			final int[] labelIds = new int[] { R.string.convert};
			final int[] iconIds = new int[] { R.drawable.ic_transform_white_24dp};

			@Override
			int[] getLabelIds() {
				return labelIds;
			}

			@Override
			int[] getIconIds() {
				return iconIds;
			}
		}

		class PickAdapter extends ActionBaseAdapter {
			final int[] labelIds = new int[] { R.string.pick};
			final int[] iconIds = new int[] { R.drawable.ic_import_export_white_24dp};

			@Override
			int[] getLabelIds() {
				return labelIds;
			}

			@Override
			int[] getIconIds() {
				return iconIds;
			}
		}


		class PickBoxAdapter extends ActionBaseAdapter {
			final int[] labelIds = new int[] { R.string.pick_box};
			final int[] iconIds = new int[] { R.drawable.ic_import_export_white_24dp};

			@Override
			int[] getLabelIds() {
				return labelIds;
			}

			@Override
			int[] getIconIds() {
				return iconIds;
			}
		}

		/**
		 * Adapters are rebuilt, and set on the pager again, only when page changes, so the
		 * repeated calls from updateActionBar leave a page that is already showing alone. A page
		 * outside 0 to 4 keeps the old adapters but still resets the pager. A negative pos leaves
		 * the pager's position untouched.
		 */
		public void setPagerPage(int page, int pos) {
			ViewPager vp = ((ViewPager) rootLayout
					.findViewById(R.id.buttonbarpager));

			if (currentPage != page) {
				currentPage = page;
				switch (currentPage) {
				case 0:
					adapters = new BaseAdapter[] { captureItems };
					break;
				case 1:
					adapters = new BaseAdapter[] { convertItems };
					break;
				case 2:
					adapters = new BaseAdapter[] { pickItems };
					break;
				case 3:
					adapters = new BaseAdapter[] { pickBoxItems };
					break;
				// Landscape gets one page with all five buttons, labels hidden; portrait splits
				// them into a tools page and a manage page.
				case 4:
					if (getResources().getConfiguration().orientation 
							== Configuration.ORIENTATION_LANDSCAPE) {
						adapters = new BaseAdapter[] { allItems	 };
					} else {
						adapters = new BaseAdapter[] { toolsItems, manageItems };
					}
					break;
				default:
					break;
				}
				vp.setAdapter(pagerAdapter);
			}

			if (pos >= 0) {
				// currentIndex is clamped to the last page, so pos 1 with one adapter records 0,
				// while the pager is asked for pos itself.
				currentIndex = pos < adapters.length ? pos : adapters.length - 1;
				vp.setCurrentItem(pos);
			}
		}
	}

	
	final ButtonBarClickListener buttonBarClickListener = new ButtonBarClickListener();
	
	/**
	 * Dispatches by comparing the tapped button's label text with string resources: capture and
	 * choose become local broadcasts, tools moves to pager page 1, and any other label runs the
	 * SpinnerHelp action of that name.
	 */
	class ButtonBarClickListener implements  AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ButtonBar.ActionBaseAdapter adapter = (ButtonBar.ActionBaseAdapter)parent.getAdapter();
			
			String label = getString(adapter.getLabelIds()[position]);
			if (label != null && !label.equals("")) {

				if (label.equals(getString(R.string.capture))) {
					Intent cv = new Intent("com.teltator.android.droidscan.convert");
					cv.putExtra("com.teltator.android.droidscan.shortcut", true);
					android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(cv);

				} else if (label.equals(getString(R.string.choose))) {
					// Preferences are reloaded first so turboImport reflects the last import mode,
					// which chooses between the turboimport and import actions.
					reloadPreferences();
					Intent imp = new Intent(String.format("com.teltator.android.droidscan.%s", turboImport ? "turboimport" : "import"));
					imp.putExtra("com.teltator.android.droidscan.shortcut", true);
					android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(imp);
					
				} else if (label.equals(getString(R.string.tools))) {
					buttonBar.setPagerPage(buttonBar.currentPage, 1);
				} else {
					spinnerHelp.runAction(label);
				}
			}
		}
	}
	
	class ScanLoaderCallbacks implements android.support.v4.app.LoaderManager.LoaderCallbacks<ArrayList<ListEntry>> {

		@Override
		public android.support.v4.content.Loader<ArrayList<ListEntry>> onCreateLoader(int id, Bundle args) {
			String packageName = getActivity().
					getApplication().
					getPackageName();
			// The loader is built from the package name and the current scanPaths, so it sees the
			// scan directory chosen in onCreate.
			return new ScanLoader(getActivity(),
					packageName,
					scanPaths);
		}

		@Override
		public void onLoadFinished(
				android.support.v4.content.Loader<ArrayList<ListEntry>> loader,
				ArrayList<ListEntry> data) {

			// buildLocalList runs first because populateGrid reads its per-group list when
			// selectAll is on. If the grid has no width yet, layoutGrid waits for the next global
			// layout.
			buildLocalList(data);
			populateGrid(data);
			if(gridView!=null) {
				if(gridView.getWidth()>0) {
					layoutGrid();
				} else {
					layoutListener.pending = true;
				}
			}
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader<ArrayList<ListEntry>> loader) {
		}
	}

	/**
	 * Serves itemMap, whose keys are the grid positions 0 to n-1 that populateGrid assigns. The
	 * observer methods are empty, so notifyDataSetChanged reaches no grid; new data appears only
	 * when layoutGrid sets the adapter again.
	 */
	class GridAdapter extends BaseAdapter {
		
		/**
		 * Reuses convertView only while it reports isSelectable; otherwise it resets that view and
		 * inflates a fresh item. Returns null when the fragment is detached or no entry sits at
		 * position, and getView then shows emptyView.
		 */
		public GridItemView buildView(HashMap<Integer,ListEntry> items, int position, View convertView) {
			GridItemView layout = null;
			if (getActivity() != null) {
				ListEntry listItem = items.get(position);

				if (listItem != null) {

					layout = (GridItemView) convertView;
					if (layout == null) {
						layout = (GridItemView) inflater.inflate(
								R.layout.griditem, null);

					} else if (!layout.isSelectable()) {
						layout.reset();
						layout = (GridItemView) inflater.inflate(
								R.layout.griditem, null);
					}
					layout.bind(thumbnailCallback, listItem.title, position,
							listItem.uri, listItem.date, listItem.kind,
							listItem.order);
					layout.setSelected(listItem.selected);
				}
			}
			return layout;
		}
		
		/**
		 * Re-keys the current items by their order field so populateGrid can carry selection over
		 * to new items with the same order; entries sharing an order collapse to the last one
		 * iterated.
		 */
		HashMap<Integer, ListEntry> getItemsByOrder() {
			HashMap<Integer, ListEntry > result = new HashMap<Integer, ListEntry >();
			if(itemMap!=null) {
				for(ListEntry value: itemMap.values()) {
					result.put(value.order, value);
				}
			}
			return result;
		}
	
		//items to be displayed in the grid
		HashMap<Integer,ListEntry> itemMap;
		
		//base data as delivered by the loader
		ArrayList<ListEntry> backingList;
		
		//one folder entry per group
		ArrayList<ListEntry> reorderList;

		void setBackingList(ArrayList<ListEntry> backingList) {
			this.backingList = backingList;
		}

		public void setItemMap(HashMap<Integer,ListEntry> items) {
			this.itemMap = items;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		ArrayList<ListEntry> getBackingList() {
			if (backingList == null)
				backingList = new ArrayList<ListEntry>();
			return backingList;
		}

		void setReorderList(ArrayList<ListEntry> reorderList) {
			this.reorderList = reorderList;
		}

		ArrayList<ListEntry> getReorderList() {
			if (reorderList == null)
				reorderList = new ArrayList<ListEntry>();
			return reorderList;
		}

		HashMap<Integer, ListEntry> getItemMap() {
			if (itemMap == null) {
				itemMap = new HashMap<Integer, ListEntry>();
			}
			return itemMap;
		}

		@Override
		public int getCount() {
			return itemMap==null?0:itemMap.size();
		}

		@Override
		public Object getItem(int position) {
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
			View gi = buildView(itemMap,position, convertView);
			return gi != null ? gi : emptyView;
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
			return itemMap==null || itemMap.size() == 0;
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
	 * Holds the fragment only weakly, so pending replies don't keep it alive; a message that
	 * arrives after the fragment is collected is dropped.
	 */
	static class MessageHandler extends Handler {

		WeakReference<GalleryFragment> fragmentRef;
		
		public MessageHandler(GalleryFragment gf) {
			fragmentRef = new WeakReference<GalleryFragment>(gf);
		}

		@Override
		public void handleMessage(Message msg) {
			GalleryFragment fragment = fragmentRef.get();
			if(fragment!=null) {
			switch (msg.what) {

			case 2: {
				// what 2 carries a Boolean; false produces a toast saying the card is not mounted.
				if (!(Boolean) msg.obj) {
					fragment.showMessage(
							"JPEG files are unavailable because the SD card is not mounted",
							0);
				}
			}
				break;

			case 10:
			case 11: {
				ItemIdentity item = (ItemIdentity) msg.obj;
				Bitmap bm = null;
				if(item!=null && item.uri!=null) {
					// When the returned identity has selected set, the first matching view is
					// marked loaded with the no-scan-info text and no new bitmap.
					if (item.selected) {
						for (int i = 0; i < fragment.gridView.getChildCount(); i++) {
							GridItemView v = null;
							try {
								v = (GridItemView) fragment.gridView.getChildAt(i);
							} catch (ClassCastException cce) {
							}
							if (v != null && ItemIdentity.matches(item,v)) {
								v.showLoaded(
										fragment.getString(R.string.no_scan_info),
										v.itemType);

								break;
							}
						}

					} else {
						// Otherwise the bitmap is read from the loader's cache again and put on
						// every visible view matching the identity; unlike the branch above, the
						// loop goes on past the first match.
						for (int i = 0; i < fragment.gridView.getChildCount(); i++) {
							GridItemView v = null;
							try {
								v = (GridItemView) fragment.gridView.getChildAt(i);
							} catch (ClassCastException cce) {
							}
							if (v != null && ItemIdentity.matches(item,v)) {

								synchronized (fragment.workerHolder) {
									if (fragment.workerHolder == null)
										break;
									bm = fragment.workerHolder.getCached(item);
								}
								if (bm != null) {
									synchronized (v) {
										v.setNewBitmap(bm);
										v.showLoaded(null, v.itemType);
									}
								}
							}
						}
					}
				}

			}
				break;

			case 201: { //pdf
				// A URI from the worker becomes the pick result for the host, with read permission
				// granted on it; null is shown as an I/O error and the list is reloaded.
				Uri f = (Uri)msg.obj;
				Intent intent = new Intent("com.teltator.droidscan.GENERIC_ACTION_TO_AVOID_NPE");
				if(f!=null) {
					intent.setDataAndType(f, "application/pdf");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra("com.teltator.android.droidscan.pickResult", true);
					fragment.getScanHost().onFragmentResult(
							fragment.getPickResultCode(),
							Activity.RESULT_OK,
							intent);			
				} else {
					fragment.showMessageRes(R.string.error_io, 0);
					fragment.restartLoader();
				}
			}
			break;

			case 202: { //zip
				// Same handling as the PDF reply, for the zip built from sendZipRequest.
				Uri f = (Uri)msg.obj;
				Intent intent = new Intent();
				if(f!=null) {
					intent.setDataAndType(f, "application/zip");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra("com.teltator.android.droidscan.pickResult", true);
					fragment.getScanHost().onFragmentResult(
							fragment.getPickResultCode(),
							Activity.RESULT_OK,
							intent);			
				} else {
					fragment.showMessageRes(R.string.error_io, 0);
					fragment.restartLoader();
				}
			}
			break;
			
			case 998: {
				// 998 shows the grid again; populateGrid sends it after each rebuild.
				if(fragment.gridView!=null)
					fragment.gridView.setVisibility(View.VISIBLE);
			}
			break;

			case 999: {
				// restartLoader sends 999 to hide the grid while the list reloads.
				if(fragment.gridView!=null)
					fragment.gridView.setVisibility(View.INVISIBLE);
			}
			break;
			
			default: {
				super.handleMessage(msg);
			}
			}
			}
		}
	}

	GridAdapter gridData;

	Messenger messenger;

	MessageHandler messageHandler;

	class GridClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			GridItemView iv = (GridItemView) v;
			
			if (gridData != null && gridData.itemMap != null && GalleryFragment.this.getActivity() != null) {
				ListEntry li = gridData.itemMap.get(iv.itemIndex);
				if (li != null) {
					switch (li.kind) {

					case 0:
					case 1:
					case 2: {
						if (li.uri == null) {
							// no uri: ask the worker to scan again
							Handler h = workerHolder.thumbnailThread.getHandler();
							Message msg = h.obtainMessage();
							msg.what = 2;
							msg.obj = null;
							msg.replyTo = messenger;
							h.sendMessage(msg);
						} else {
							// A tap flips the page's selection and overwrites size with the tap
							// time. A newly selected page's rank becomes the selected count
							// including itself, so the first tapped page gets 1 and the next 2,
							// which ReorderAction keeps.
							li.selected = !li.selected;
							li.size = System.currentTimeMillis();
							if(li.selected) {
								li.rank = countSelection()[0];
							}

							updateActionBar();
						}
					}
					break;
					case 3: {
						// Kind 3 reloads the list and starts WakeConvertServiceActivity.
						restartLoader();
						startWakeConvert();
						break;
					}
					case 101: {
						restartLoader();
					}
					break;

					case 102: //folder
					case 104:
					case 105: {
						// The folder's key becomes the filter; the rebuild is delayed 150 ms, the
						// length of the scroll to the top, so it runs after the scroll.
						setGroupFilter(li.key);
						scrollAnimator.smoothScrollTo(gridView, 0, 0, 150);
						messageHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshAfterLayout();
							}

						}, 150);
						break;
					}
					case 106:
					case 107: {
						// Flips selectAll for the entry and its view. Turning it on rebuilds at
						// once and sets pendingScroll so layoutGrid jumps to the kind 106 entry;
						// turning it off scrolls to the top before the rebuild.
						selectAll = !selectAll;
						li.selected = selectAll;
						iv.setSelected(selectAll);
						if(!selectAll) {
							scrollAnimator.smoothScrollTo(gridView, 0, 0, 150);
							messageHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									refreshAfterLayout();
								}

							}, 150);
						} else {
							pendingScroll = true;
							refreshAfterLayout();
						}
					}
					break;

					default:
						break;
				}
			}
		}
	}
	}
	
	
	class GridLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			boolean consumed;
			GridItemView gridItem = (GridItemView)view;
			((TransitionDrawable)((GridView)parent).getSelector())
			.resetTransition();
			if (gridData != null && gridData.itemMap != null) {
				ListEntry entry = gridData.itemMap.get(gridItem.itemIndex);

				if (entry != null) {
					switch (entry.kind) {

					case 100:
					case 103:
					{
						// Kinds 100 and 103 flip every page that shares the entry's key.
						toggleGroup(entry);
					}
					break;

					case 102:
					{
						showDialogWithArg(107, entry.key);
					}
					break;

					case 106:
					case 107:
					case 108:
					break;

					default:
					{
						// toggleItem selects every selectable page when the pressed one is
						// unselected and clears them all when it is selected.
						toggleItem(entry);
					}
					break;
				}
			}
				// The press is consumed whenever the adapter has an item map, even if no entry
				// sits under the view.
				consumed = true;
			} else {
				consumed = false;
			}
			return consumed;
		}
	}
	
	/**
	 * Lets callers ask for layoutGrid while the grid has no width yet; the next global layout runs
	 * it once and clears the flag.
	 */
	class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		boolean pending=false;
		
		@Override
		public void onGlobalLayout() {
			if(pending) {
				pending = false;
				layoutGrid();
			}
		}
		
	}

	/**
	 * Computed in layoutGrid and copied into thumbnailCallback's shared layout params.
	 */
	int columnWidth;
	int rowHeight;

	final CompatHelper scrollAnimator = CompatHelper.create();
	
	/**
	 * Set when select-all turns on; the next layoutGrid consumes it to jump to the kind 106 entry.
	 */
	boolean pendingScroll = false;
	GridClickListener gridClickListener;
	GridLongClickListener gridLongClickListener;
	private ButtonBar buttonBar;
	final LayoutListener layoutListener = new LayoutListener();
	Paint strokePaint;
	LayoutInflater inflater;
	ScanDatabase scanDatabase = null;
	BitmapLoader workerHolder;
	FrameLayout rootLayout;
	LinearLayout actionBarView;
	ImageView emptyView;
	GridView gridView;
	ScanUtils.ScanPaths scanPaths;
	final ScanLoaderCallbacks loaderCallbacks = new ScanLoaderCallbacks();
	int numColumns;
	SpinnerHelp spinnerHelp;
	ThumbnailCallback thumbnailCallback;

	// lists handed to dialogs, keyed by the list's hash code
	final android.support.v4.util.LruCache<Integer, ArrayList<ListEntry>> pickCache = new android.support.v4.util.LruCache<Integer, ArrayList<ListEntry>>(8);

	/**
	 * Read from lastImportWasTurbo in loadPreferences; picks the import broadcast's action name.
	 */
	boolean turboImport;
	
	/**
	 * When on, populateGrid appends the group and grouping entries after the organize entry, and
	 * updateActionBar makes kind 106 entries mirror it.
	 */
	boolean selectAll = false;

	/**
	 * saveGroupFilter runs first, which saves the current group filter to preferences.
	 */
	public void sendSelectBroadcast(Uri f, boolean shortcut) {
		if (f != null) {
			saveGroupFilter();
			Intent intent = new Intent("com.teltator.android.droidscan.select");
			intent.putExtra("com.teltator.android.droidscan.JPEG",
					f.toString());
			intent.putExtra("com.teltator.android.droidscan.deleteOriginal", false);
			intent.putExtra("com.teltator.android.droidscan.shortcut", shortcut);
			intent.putExtra("skipSelect", true);
			android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
					.sendBroadcast(intent);
		}
	}

	/**
	 * Same as sendSelectBroadcast except that the skipSelect extra is left out.
	 */
	public void sendSelectBroadcastNoDelete(Uri f, boolean shortcut) {
		if (f != null) {
			saveGroupFilter();
			Intent intent = new Intent("com.teltator.android.droidscan.select");
			intent.putExtra("com.teltator.android.droidscan.JPEG",
					f.toString());
			intent.putExtra("com.teltator.android.droidscan.deleteOriginal", false);
			intent.putExtra("com.teltator.android.droidscan.shortcut", shortcut);
			android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
					.sendBroadcast(intent);
		}
	}

	/**
	 * With cloud data from a VIEW or EDIT intent, the cloud project's pages are sent to the worker
	 * for conversion; otherwise the activity finishes.
	 */
	public void finishOrConvertProject() {
		OneCloudData dt = getViewIntentData();
		if(dt==null) {
			dt = getEditIntentData();
		}
		if(dt!=null) {
			convertProject();
		} else {
			Activity act = getActivity();
			if(act!=null) {
				act.finish();
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items run the same actions as the button bar, by label; both JPEG items run the
		// JPEG action, and refresh only broadcasts the cleanup action. Unknown ids return false so
		// other handlers can take them.
		int id = item.getItemId();
		if (id == R.id.menu_gallery_view) {
			spinnerHelp.runAction(getString(R.string.view));
		} else if (id == R.id.menu_gallery_share_pdf) {
			spinnerHelp.runAction(getString(R.string.pdf));
		} else if (id == R.id.menu_gallery_share_jpeg_1) {
			spinnerHelp.runAction(getString(R.string.jpeg));
		} else if (id == R.id.menu_gallery_share_jpeg_2) {
			spinnerHelp.runAction(getString(R.string.jpeg));
		} else if (id == R.id.menu_gallery_adjust) {
			spinnerHelp.runAction(getString(R.string.adjust));
		} else if (id == R.id.menu_gallery_remove) {
			spinnerHelp.runAction(getString(R.string.delete));
		} else if (id == R.id.menu_gallery_info) {
			spinnerHelp.runAction(getString(R.string.info));
		} else if (id == R.id.menu_gallery_refresh) {
			Intent cv = new Intent();
			cv.setAction("com.teltator.android.droidscan.cleanup_in_process");
			android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(cv);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * While isDrawerOpen holds, every item is hidden. The PDF item and the second JPEG item show
	 * only in the full app, and the first JPEG item only otherwise.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		boolean drawerOpen = getScanHost().isDrawerOpen();
		boolean isFull = ScanUtils.isFullApp(getActivity());
		
		MenuItem mpdf = menu.findItem(R.id.menu_gallery_share_pdf);
		MenuItem mjpeg1 = menu.findItem(R.id.menu_gallery_share_jpeg_1);
		MenuItem mjpeg2 = menu.findItem(R.id.menu_gallery_share_jpeg_2);
		int itemCount = menu.size();
		for(int i=0;i<itemCount;i++) {
			MenuItem mi = menu.getItem(i);
			if(mi.equals(mpdf)) {
				mi.setVisible(!drawerOpen && isFull);
			} else if(mi.equals(mjpeg1)) {
				mi.setVisible(!drawerOpen && !isFull);
			} else if(mi.equals(mjpeg2)) {
				mi.setVisible(!drawerOpen && isFull);
			} else {
				mi.setVisible(!drawerOpen);
			}
		}

		if(drawerOpen) {
			SnackbarHelper.dismissSnackbar();
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.gallery, menu);
	}

	public void showLocation(ListEntry e) {
		boolean showMap = false;

		// US symbols keep '.' as the decimal separator in the geo URI whatever the locale; at most
		// four decimals, so 37.123456 becomes 37.1235.
		DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
		if (e != null) {
			Uri file = e.uri;
			if (file != null) {
				ScanUtils.ScanInfo info = ScanUtils.queryScanInfo(file,
						getActivity(), scanPaths,
						getScanDatabase());
				if (info != null) {
					// A latitude or longitude of exactly 0 counts as no location.
					if (info.latitude != 0 && info.longitude != 0) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("geo:"
											+ df.format(info.latitude) + ","
											+ df.format(info.longitude)
											+ "?z=16")));
							showMap = true;
						} catch (ActivityNotFoundException ex) {
							showMessageRes(R.string.no_capture_intent, 0);
							showMap = true;
						}
					}
				}
			}
		}
		if (!showMap) {
			showMessageRes(R.string.no_location, 1);
		}
	}

	String getScanDescription(ScanUtils.ScanInfo info) {
		// Null for a missing info or URI; otherwise the description is looked up by the scan's
		// URI.
		return info != null && info.uri != null
				? ScanUtils.getScanDescription(info.uri, getActivity(), scanPaths, getScanDatabase())
				: null;
	}

	/**
	 * The record's path is the _data value the scan database matches on.
	 */
	String getScanDescription(ScanUtils.ImageRecord record) {
		return record != null && record.path != null
				? ScanUtils.getScanDescription(Uri.parse(record.path), getActivity(), scanPaths, getScanDatabase())
				: null;
	}

	/**
	 * Creates scanPaths only once but calls ScanUtils.updateDisplayMetrics every time; layoutGrid
	 * calls it before using the density.
	 */
	void ensureSettings() {
		if(scanPaths == null) {
			scanPaths = ScanUtils.initWithExternalStorage(getActivity());
		}
		ScanUtils.updateDisplayMetrics(scanPaths, getActivity());
	}

	/**
	 * s holds the old and the new group name. The loaded pages' keys change in memory first, then
	 * the worker gets them as what 5; with any non-empty filter the filter switches to the new
	 * name and the list reloads.
	 */
	public void renameGroupAndRefresh(String[] s) {
		ArrayList<ListEntry> entries = findByGroup(s[0]);
		for (ListEntry entry : entries) {
			entry.key = s[1];
		}
		Handler h = workerHolder.fileWorker.getHandler();
		Message msg = h.obtainMessage();
		msg.obj = entries;
		msg.what = 5;
		msg.replyTo = messenger;
		h.sendMessage(msg);

		if (groupFilter != null && !groupFilter.equals("")) {
			setGroupFilter(s[1]);
			restartLoader();
		}
	}

	/**
	 * Renames the group of a list cached for a dialog; an evicted or empty entry sends nothing.
	 */
	public void updateKeyById(int targetId, String key) {
		ArrayList<ListEntry> entries = pickCache.get(targetId);
		if(entries!=null && entries.size() >= 1) {
			for (ListEntry entry : entries) {
				entry.key = key;
			}
			Handler h = workerHolder.fileWorker.getHandler();
			Message msg = h.obtainMessage();
			msg.obj = entries;
			msg.what = 5;
			msg.replyTo = messenger;
			h.sendMessage(msg);
		}
	}

	public void startWakeConvert() {
		Intent wakeConvert = new Intent(getActivity(),
				WakeConvertServiceActivity.class);
		startActivity(wakeConvert);
	}

	public void reloadPreferences() {
		loadPreferences(false);
	}

	/**
	 * true writes groupFilter to lastGroupFilter; false reads expunge (default true), turboImport
	 * and the saved filter (default empty). Both do nothing while detached.
	 */
	public void loadPreferences(boolean save) {
		if(getActivity()!=null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if(save) {
				pref.edit()
				.putString("lastGroupFilter",groupFilter)
				.apply();
			} else {
				expunge = pref.getBoolean("expunge", true);
				turboImport = pref.getBoolean("lastImportWasTurbo", false);
				groupFilter = pref.getString("lastGroupFilter","");
			}
		}
	}

	/**
	 * The expunge preference: chooses the delete help text, is passed to the delete dialog and
	 * picks the what code in sendExpungeRequest.
	 */
	boolean expunge;

	/**
	 * Rebuilds the position-keyed item map from the backing list according to groupFilter, then
	 * hands it to gridData; the grid shows it after the next layoutGrid. Offsets count up from 0
	 * with no gaps, since every put is followed by offset++.
	 */
	public void populateGrid(ArrayList<ListEntry> backingList) {

		if (gridData != null) {

			if(backingList==null) {
				// null reuses the last backing list, so refreshAfterLayout can regroup without
				// reloading.
				backingList = gridData.getBackingList();
			} else {
				gridData.setBackingList(backingList);
			}
		
			HashMap<Integer, ListEntry> newItems = new HashMap<Integer, ListEntry>();

			int offset = 0;

			// An empty list gets a placeholder entry at position 0.
			if (backingList.size() == 0) {
				newItems.put(offset, ListEntry.createNoScans(getActivity(),offset));
				offset++;
			}

			final String byDateLabel = getString(R.string.by_date);
			final String byTypeLabel = getString(R.string.by_type);
			final String byProjectLabel = getString(R.string.by_project);
			final Calendar cal = Calendar.getInstance();
			String current = "";

			if (!hasGroupFilter()) {
				// An empty filter becomes the by-date grouping, and setGroupFilter saves it.
				setGroupFilter("##SEARCH##" + byDateLabel);
			}
			// The next entry is a header labelled with the current filter, without its search
			// prefix.
			newItems.put(offset,
					ListEntry.createFolder(getActivity(),offset, getGroupFilterLabel()));
			offset++;
			
			
			if (groupFilter.equals("##SEARCH##" + byDateLabel)) {

				// In each sorted grouping a header is added whenever the group value differs from
				// the previous page's: three pages from one day and one from the next give header,
				// three pages, header, one page. copyWithKey stamps each page with its group.
				Collections.sort(backingList, ListEntry.BY_DATE);

				for (int i = 0; i < backingList.size(); i++) {
					ListEntry e = backingList.get(i);
					cal.setTime(new Date(e.date));
					String next = DateFormat.format(
							"dd MMMM yyyy", cal).toString();
					if (!next.equals(current)) {
						current = next;
						newItems.put(offset,
								ListEntry.createFolder(getActivity(),offset, current));
						offset++;
					}
					newItems.put(offset,
							ListEntry.copyWithKey(getActivity(),offset, current, e));
					offset++;
				}
				
			} else if (groupFilter.equals("##SEARCH##" + byTypeLabel)) {

				Collections.sort(backingList, ListEntry.BY_TITLE);
				for (int i = 0; i < backingList.size(); i++) {
					ListEntry e = backingList.get(i);
					String next = e.title;
					if (!next.equals(current)) {
						current = next;
						newItems.put(offset,
								ListEntry.createFolder(getActivity(),offset, current));
						offset++;
					}
					newItems.put(offset,
							ListEntry.copyWithKey(getActivity(),offset, current, e));
					offset++;
				}

			} else if (groupFilter.equals("##SEARCH##" + byProjectLabel)) {

				Collections.sort(backingList, ListEntry.BY_KEY);
				for (int i = 0; i < backingList.size(); i++) {
					ListEntry e = backingList.get(i);
					String next = e.key;
					if (!next.equals(current)) {
						current = next;
						newItems.put(offset,
								ListEntry.createFolder(getActivity(),offset, current));
						offset++;
					}
					newItems.put(offset,
							ListEntry.copyWithKey(getActivity(),offset, current, e));
					offset++;
				}

			} else if(groupFilter.equals("")) {
				Collections.sort(backingList, ListEntry.BY_DATE);

				for (int i = 0; i < backingList.size(); i++) {
					ListEntry e = backingList.get(i);
					cal.setTime(new Date(e.date));
					String next = DateFormat.format(
							"dd MMMM yyyy", cal).toString();
					if (!next.equals(current)) {
						current = next;
						newItems.put(offset,
								ListEntry.createFolder(getActivity(),offset, current));
						offset++;
					}
					newItems.put(offset,
							ListEntry.copyWithKey(getActivity(),offset, current, e));
					offset++;
				}
			}
			else {
				
				// A named group lists only its own pages, sorted by rank, with no headers in
				// between.
				Collections.sort(backingList, ListEntry.BY_RANK);
           
				for (int i = 0; i < backingList.size(); i++) {
					ListEntry e = backingList.get(i);
					if(matchesFilter(e.key)) {
						ListEntry ln = ListEntry.copyAll(getActivity(),offset,e);
						newItems.put(offset,ln);
						offset++;
					}
				}

			}
			
			// An organize entry follows the pages; with selectAll the group entries come after it.
			newItems.put(offset, ListEntry.createOrganize(getActivity(),offset));
			offset++;
			
			if(selectAll) {
	            addItemsToMap(newItems, offset);			
			}

			if (gridData != null) {
				// carry the selection over from the previous items
				HashMap<Integer, ListEntry> currentItems = gridData.getItemsByOrder();
				for(ListEntry li: newItems.values()) {
					// Order -1 keeps the selection the entry was created with; -10 follows
					// selectAll, -11 is always selected, and any other order takes the selection
					// of the previous item with that order, so selections survive a regroup.
					if(li.order != -1) {
						if(li.order == -10) {
							li.selected = selectAll;
						} else if(li.order == -11) {
							li.selected = true;
						} else {
							ListEntry existing = currentItems.get(li.order);
							if(existing!=null) {
								li.selected = existing.selected;
								}
							}
						}
					}

				gridData.setItemMap(newItems);
				}
			// Shows the grid again in case restartLoader hid it.
			messageHandler.sendEmptyMessage(998);
		}
	}
	
	/**
	 * Appends one entry per distinct key in the reorder list, then a search entry titled with a
	 * new unique folder name and the three grouping entries, and returns the next free position.
	 * Adds nothing without gridData.
	 */
	int addItemsToMap(HashMap<Integer, ListEntry> map, int offset) {
		TreeSet<String> distinctGroups = new TreeSet<String>();
		if(gridData!=null) {
			ArrayList<ListEntry> allItems = gridData.getReorderList();
			for (ListEntry e: allItems) {
				if(!distinctGroups.contains(e.key)) {
					distinctGroups.add(e.key);
					ListEntry li = ListEntry.copyOf(getActivity(),offset,e);
					map.put(offset, li);
					offset++;
				}
			}
			
			String batchTitle = ScanUtils.getUniqueFolderName(getActivity(),distinctGroups);
			map.put(offset, ListEntry.createSearch(getActivity(),offset,batchTitle));
			offset++;
			
			map.put(offset, ListEntry.createByProject(getActivity(),offset));
			offset++;

			map.put(offset, ListEntry.createByDate(getActivity(),offset));
			offset++;

			map.put(offset, ListEntry.createByType(getActivity(),offset));
			offset++;
		}
		return offset;

	}
	
	void setAllSelected(boolean select) {
		setSelectionMode(select?1:0);
	}

	/**
	 * Mode 0 clears, 1 sets and 2 inverts the selection of each entry with kind below 100 other
	 * than 3; any other mode changes nothing. The action bar is refreshed whenever there are
	 * items.
	 */
	void setSelectionMode(int mode) {
		if (gridData != null && gridData.itemMap != null) {
			for (ListEntry value :gridData.itemMap.values()) {
				if(value != null 
						&& value.kind != 106
						&& value.kind != 108
						&& value.kind < 100
						&& value.kind != 3
						) {
					switch (mode) {
					case 0: {
						value.selected = false;
					}
					break;
					case 1: {
						value.selected = true;
					}
					break;
					case 2: {
						value.selected = !value.selected;
					}
					break;
					default:
					break;
					}
				}
			}
			updateActionBar();
		}
	}

	void toggleItem(ListEntry e) {
			
		// The pressed page only decides the direction: every selectable page follows its opposite
		// state.
		setAllSelected(!e.selected);
	}

	/**
	 * Inverts each page in the same group as e, skipping kind 3 and kinds 100 and up, so pages
	 * that were selected in that group become unselected.
	 */
	void toggleGroup(ListEntry e) {
		if(gridData!=null && gridData.itemMap!=null) {
			List<Integer> ignore = Arrays.asList(
					106,
					108,
	 				3
					); 
			for (ListEntry value : gridData.itemMap.values()) {
				if(value != null 
						&& !ignore.contains(value.kind)
						&& value.kind < 100
						&& value.key!= null
						&& value.key.equals(e.key)
						) {
					value.selected = !value.selected;
				}
			}
			updateActionBar();
		}
	}

	/**
	 * Stores the value in the static field and persists it through saveGroupFilter unless it is
	 * null or equals the cloud project name. Needs the fragment attached for getResources.
	 */
	void setGroupFilter(String newValue) {
		
		String cloudProject = getResources().getString(R.string.cloud_project);

		GalleryFragment.groupFilter = newValue;
		
		if (GalleryFragment.groupFilter != null && !GalleryFragment.groupFilter.equals(cloudProject)) {
			saveGroupFilter();
		}
	}

	public void saveGroupFilter() {
		loadPreferences(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
		reloadPreferences();
		// the cloud project is never saved, so the reload has lost it
		setGroupFilter(getCurrentGroup());
		updateActionBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		SnackbarHelper.dismissSnackbar();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	boolean dismissSnackbar() {
		return SnackbarHelper.dismissSnackbar();
	}
	
	/**
	 * Makes one folder entry, kind 102 and order -1, for each run of pages sharing a key in the
	 * loader's order, using the first page of the run that has image dimensions; ranks count up
	 * from 0. Keys are compared only with the last accepted one, so a key that comes back later in
	 * the list gets a second entry, which addItemsToMap and getGroupNames then collapse.
	 */
	void buildLocalList(ArrayList<ListEntry> newBackingList) {
		if (newBackingList == null) {
			return;
		}
		int rank = 0;
		
		String last = "";
		ArrayList<ListEntry> entries = new ArrayList<ListEntry>();
		for (final ListEntry entry : newBackingList) {
			if (entry.key != null && !entry.key.equals(last) && entry.uri != null
					&& ScanUtils.hasImageDimensions(entry.uri, scanPaths, getActivity())) {
				last = entry.key;
				ListEntry subEntry = new ListEntry();
				subEntry.selected = false;
				subEntry.uri = entry.uri;
				subEntry.order = -1;

				subEntry.kind = 102;
				subEntry.title = entry.key;
				subEntry.key = entry.key;
				subEntry.date = entry.date;
				subEntry.rank = rank++;
				entries.add(subEntry);
			}
		}


		gridData.setReorderList(entries);
	}

	/**
	 * Exact key match against the loader's list; a null group or null keys find nothing.
	 */
	ArrayList<ListEntry> findByGroup(String group) {
		ArrayList<ListEntry> entries = new ArrayList<ListEntry>();

		if(gridData!=null) {
			for (final ListEntry e: gridData.getBackingList()) {
				if(e.key!= null) {
					if(group!=null && e.key.equals(group))
							entries.add(e);
				}
			}
		}
		return entries;
	}

	boolean hasGroupFilter() {
		return groupFilter!=null && !groupFilter.equals("");
	}

	/**
	 * Null keys never match; with no filter every other key does.
	 */
	boolean matchesFilter(String key) {
		return key != null && (groupFilter == null || groupFilter.equals("") || key
				.equals(groupFilter));
	}

	public ScanHost getScanHost() {
		// The hosting activity must implement ScanHost, or this cast throws.
		return ((ScanHost) getActivity());
	}

	boolean isTablet() {
		boolean isTablet = false;

		switch (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
			isTablet = true;
		}
		break;
		default: {

		}
		}
		return isTablet;
	}
	boolean supportsGrid() {
		return true;
	}

	/**
	 * Picks a column count from the grid width, sizes columns and rows, then sets the adapter,
	 * which is what makes new data visible. Without a grid view it only refreshes the action bar.
	 */
	public void layoutGrid() {
		if(gridView==null) {
			updateActionBar();
		} else {
			ensureSettings();
			float width = gridView.getWidth();
			float height = gridView.getHeight();
	
			// One more column for each threshold the width reaches: at 1080 px and density 3 the
			// width passes 720 but not 1440, giving 2 columns.
			float thresholds[] = new float[] { 240f, 480f, 720f, 960f, 1200f};
			numColumns = 1;
			for (float threshold : thresholds) {
				if (width < threshold * scanPaths.density) {
					break;
				}
				numColumns++;
			}

			float minAspect = 3.2f;
			float textHeight = 2;
	
			// Each column loses 2 px; in the example 1080 / 2 - 2 gives 538.
			float newColumnWidth = width / numColumns - textHeight;
			// Rows are square unless that would fit too few rows: at height 1600, 1600 / 538 * 2
			// is about 5.9, so rows stay 538; at height 800 it is about 2.97, below 3.2, so rows
			// become 800 / (3.2 / 2) = 500.
			float newRowHeight = height / newColumnWidth * numColumns < minAspect ? height
					/ (minAspect / numColumns)
					: newColumnWidth;

			columnWidth = (int) newColumnWidth;
			rowHeight = (int) newRowHeight;
			
			thumbnailCallback.layoutParams.width = columnWidth;
			thumbnailCallback.layoutParams.height = rowHeight;

			gridView.setColumnWidth((int) newColumnWidth);
			gridView.setNumColumns(numColumns);
			gridView.setVisibility(View.VISIBLE);
			gridView.setAdapter(gridData);
			// Jumps to the first kind 106 entry the map's iteration yields.
			if(pendingScroll) {
				pendingScroll = false;
				for (Map.Entry<Integer, ListEntry> e : gridData.getItemMap()
						.entrySet()) {
					if (e.getValue().kind == 106) {
						gridView.setSelection(e.getKey());
						break;
					}
				}
			}
		
			updateActionBar();
		}
	}

	/**
	 * Returns the kind shared by every selected page, or -1 when the selection is empty or mixes
	 * kinds; updateActionBar shows the convert page when it is 0.
	 */
	int getSelectedGroupType() {
		int result = -1;
		for (ListEntry e: getSelectedItems()) {
			if(result == -1) {
				result = e.kind;
				continue;
			} 
			if(result != e.kind) {
				return -1;
			}
		}
		return result;		
	}

	@Override
	public void onPause() {
		super.onPause();
		// The filter is saved on every pause, and again in onDestroy.
		saveGroupFilter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
			ScanUtils.logIfDebug("DS", "scan gallery on destroy");
			// The scan database is closed only when getScanDatabase has opened it.
			saveGroupFilter();
			if(scanDatabase!=null) {
				scanDatabase.closeDatabase();
			}
	}

	/**
	 * Each page must have a URI; the list goes out as a local VIEW_SCAN broadcast.
	 */
	void viewScans(ArrayList<ListEntry> pages) {
		Intent intent = new Intent("com.teltator.android.droidscan.VIEW_SCAN");
		ArrayList<String> uris = new ArrayList<String>();
		for (ListEntry page: pages) {
			uris.add(page.uri.toString());
		}
		intent.putStringArrayListExtra(
				"com.teltator.android.droidscan.JPEG",
				uris);
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		
	}
	/**
	 * Pages without a URI are skipped. groupInfo is the first valid key plus "_", so key Receipts
	 * gives "Receipts_", and stays null if no key passes. An empty result shows the no-scan-info
	 * toast instead of starting the JPEG activity.
	 */
	void shareJpeg(ArrayList<ListEntry> pages, boolean shortcut) {

		ArrayList<String> uris = new ArrayList<String>();
		String groupInfo = null;
		for (ListEntry page: pages) {
			if(page.uri!=null) {
				uris.add(page.uri.toString());
				if(groupInfo==null && ScanUtils.isValidFileName(page.key)) {
					groupInfo = page.key + "_";
				}
			}
		}
		getScanHost().openUrl("DroidScan ShareJpeg");
		
		if(uris.size()==0) {
			showMessageRes(R.string.no_scan_info, 0);
		} else {
			
			Intent shareIntent = new Intent();
			shareIntent
					.setAction("com.teltator.android.droidscan.CREATE_JPEG");
			shareIntent
					.putExtra(
							"com.teltator.android.droidscan.jpegUris",
							uris.toArray(new String[0]));
			shareIntent
			.putExtra("com.teltator.android.droidscan.shortcut", shortcut);
			shareIntent.putExtra("com.teltator.android.droidscan.groupinfo", groupInfo);

			ScanUtils.pruneOldScanFiles(getActivity());
			startActivity(shareIntent);
		}
	}

	/**
	 * The intent only carries extras for the worker as what 202; the reply hands the zip URI to
	 * the host as a pick result.
	 */
	void sendZipRequest(ArrayList<ListEntry> pages) {
		ArrayList<String> uris = new ArrayList<String>();
		String groupInfo = null;
		for (ListEntry page : pages) {
			if (page.uri != null) {
				uris.add(page.uri.toString());
				if (groupInfo == null
						&& ScanUtils.isValidFileName(page.key)) {
					groupInfo = page.key
							+ "_";
				}
			}
		}

		if (uris.size() == 0) {
			showMessageRes(R.string.no_scan_info, 0);
		} else {

			Intent shareIntent = new Intent();
			shareIntent.putExtra("com.teltator.android.droidscan.jpegUris", uris.toArray(new String[0]));
			shareIntent.putExtra("com.teltator.android.droidscan.groupinfo", groupInfo);

			Handler h = workerHolder.fileWorker.getHandler();
			Message msg = h.obtainMessage();
			msg.what = 202;
			msg.obj = shareIntent;
			msg.replyTo = messenger;
			h.sendMessage(msg);
		}
	}


	/**
	 * Builds the PDF parameters from the first page and the preferences, then either starts the
	 * PDF activity or, for a pick result, has the worker build the file and reply with what 201.
	 */
	void sharePdf(ArrayList<ListEntry> pages, boolean shortcut, boolean pickResult) {
		ArrayList<String> uris = new ArrayList<String>();
		String groupInfo = null;
		for (ListEntry page: pages) {
			if(page.uri!=null) {
				uris.add(page.uri.toString());
				if(groupInfo==null && ScanUtils.isValidFileName(page.key)) {
					groupInfo = page.key + "_";
				}
			}
		}
		getScanHost().openUrl("DroidScan SharePdf");
		if(uris.size()<1) {
			showMessageRes(R.string.no_scan_info, 0);
		} else {
			
			// The first page's bounds choose the suggested paper name and orientation; missing or
			// zero bounds count as no scan info.
			BitmapFactory.Options bounds = ScanUtils.getBitmapBounds(Uri.parse(uris.get(0)), getActivity());
			if(bounds==null || bounds.outWidth==0 || bounds.outHeight==0) {
				showMessageRes(R.string.no_scan_info, 0);
			} else {
				PdfWriter.ScanParams intentParams = new PdfWriter.ScanParams();
				intentParams.jpegUris = uris.toArray(new String[1]);
				PaperSize ps = new PaperSize(0, bounds.outWidth, bounds.outHeight);
				String preferredSize = ps.getSuggestedName();
				intentParams.orientation = ps.getRotation();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				intentParams.pageSize = prefs.getString("pageSize","LETTER");
				intentParams.paperSaver = prefs.getBoolean("paperSaver",false);
				intentParams.paperSaverScansPerPage = Integer.parseInt(prefs.getString("paperSaverScansPerPage","4"));

				// With MATCH, the last known page size name contained in the suggested name wins,
				// and LETTER stays when none does.
				if(intentParams.pageSize.equals("MATCH")) {
					intentParams.pageSize = "LETTER";
					for (String s: PdfWriter.pageSizeNames()) {
						if(preferredSize.contains(s)) {
							intentParams.pageSize = s;
						}
					}
				}
				Intent shareIntent = new Intent("com.teltator.android.droidscan.CREATE_PDF");
				shareIntent.putExtras(PdfWriter.ScanParams.toBundle(intentParams));
				shareIntent.putExtra("com.teltator.android.droidscan.shortcut",shortcut);
				shareIntent.putExtra("com.teltator.android.droidscan.groupinfo", groupInfo);
				shareIntent.putExtra("com.teltator.android.droidscan.result", pickResult);

				if(pickResult) {
					Handler h = workerHolder.fileWorker.getHandler();
					Message msg = h.obtainMessage();
					msg.what = 201;
					msg.obj = shareIntent;
					msg.replyTo = messenger;
					h.sendMessage(msg);				
				} else {
					startActivity(shareIntent);
				}
			}
		}
	}

	ScanDatabase getScanDatabase() {
		if(scanDatabase == null) {
			scanDatabase = new ScanDatabase(getActivity()); 
		}
		return scanDatabase;
	}

	/**
	 * Prefers the drawable already shown by a visible view with the same URI and media id.
	 * Otherwise it decodes the thumbnail stored in the scan database, treating any decode failure
	 * as none, and returns null when both fail.
	 */
	Drawable getThumbnail(ItemIdentity itemIdentity) {
		if(itemIdentity != null && itemIdentity.uri != null)
		{
			
			for (int i = 0; i < gridView.getChildCount(); i++) {
				GridItemView v = null;
				try {
					v = (GridItemView) gridView.getChildAt(i);
				} catch (ClassCastException cce) {
				}
				if(v!=null && v.imageView!=null) {
					if(itemIdentity.uri.equals(v.imageUri) 
							&& itemIdentity.itemId == v.mediaId) {
						BitmapDrawable bd = (BitmapDrawable)v.imageView.getDrawable();
						return bd;
					}
				}
			}
			
			ScanDatabase database = getScanDatabase();
	
			if(database != null) {
				byte[] thumb = database.getThumb(itemIdentity, getActivity());
				if(thumb!=null) {
					Bitmap bm=null;
					try {
						bm = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
					} catch(Throwable t) {
					}
					if(bm!=null) {
						return new BitmapDrawable(bm);
					}
				}
			}
		}
		return null;

	}
	
	/**
	 * Both toasts are posted through messageHandler, so they can be called off the main thread.
	 */
	void showMessage(String message, int flags) {
		ScanUtils.showToastOnHandler(message, flags, messageHandler, getActivity());
	}
	
	void showMessageRes(int msgRes, int flags) {
		ScanUtils.postToastFromResource(msgRes, flags, messageHandler, getActivity());
	}

	/**
	 * The dialog gets this fragment as its target with request code 1 and always uses the tag
	 * "dialog".
	 */
	void showDialogWithArg(int dialogType, String message) {
		android.support.v4.app.DialogFragment fragment = ActionDialogFragment.newInstanceWithMessage(dialogType,message);
		fragment.setTargetFragment(this, 1);
		fragment.show(getFragmentManager(), "dialog");
	}

	void showDialog(int dialogType, Bundle bundle) {
		android.support.v4.app.DialogFragment fragment = ActionDialogFragment.newInstance(dialogType,bundle);
		fragment.setTargetFragment(this, 1);
		fragment.show(getFragmentManager(), "dialog");
	}

	@Override
	public void onCreate(Bundle savedState) {
		// messageHandler and messenger come first because later steps, populateGrid among them,
		// send messages through them; initActions and setGroupFilter need the activity for
		// strings.
		super.onCreate(savedState);
		
		messageHandler = new MessageHandler(this);
		messenger = new Messenger(messageHandler);

		setRetainInstance(false);
		inflater = LayoutInflater.from(getActivity());
		scanPaths = ScanUtils.initWithExternalStorage(getActivity());
		gridClickListener = new GridClickListener();
		gridLongClickListener = new GridLongClickListener();
		
		thumbnailCallback = new ThumbnailCallback();
		emptyState = true;
		firstRun = true;
		gridData = new GridAdapter();
		spinnerHelp = new SpinnerHelp();
		spinnerHelp.initActions();
		ensureSettings();
		reloadPreferences();
		setGroupFilter(getCurrentGroup());
		
		// gridView doesn't exist yet, so this only builds the item map.
		refreshAfterLayout();
		if(scanPaths.scanDir!=null) {

			emptyState = false;
			setHasOptionsMenu(true);
		} else {
			emptyState = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a scan directory the fragment shows a blank view, and buttonBar and
		// actionBarView stay null, which keeps updateActionBar from doing anything.
		if(scanPaths.scanDir==null) {
			emptyState = true;
			return new View(getActivity());
		} else {
			emptyState = false;
			
			emptyView = new ImageView(getActivity());
			emptyView.setImageResource(R.drawable.nothing);
	
			strokePaint = new Paint();
			strokePaint.setColor(Color.BLACK);
			strokePaint.setStrokeWidth(scanPaths.density * 4f);
			strokePaint.setStyle(Paint.Style.STROKE);
			
			rootLayout = (FrameLayout) inflater.inflate(
					R.layout.gridview, container,
					false);
			LinearLayout listView = (LinearLayout) rootLayout
					.findViewById(R.id.listview);
			listView.setGravity(Gravity.LEFT);
		
			gridView = (GridView) rootLayout.findViewById(R.id.gridview);
			gridView.setBackgroundColor(Color.TRANSPARENT);
			gridView.setCacheColorHint(Color.TRANSPARENT);
			gridView.setGravity(Gravity.CENTER_HORIZONTAL);
			gridView.setStretchMode(GridView.NO_STRETCH);
			gridView.setVisibility(View.VISIBLE);
			gridView.setOnItemClickListener(gridClickListener);
			gridView.setOnItemLongClickListener(gridLongClickListener);
			
			final ViewTreeObserver observer = gridView.getViewTreeObserver();
			// pending is cleared for the new grid; refreshAfterLayout and onLoadFinished set it
			// when they need a layout.
			layoutListener.pending = false;
			observer.addOnGlobalLayoutListener(layoutListener);
				
			// Built after rootLayout is assigned, because its constructor looks up the pager
			// there.
			buttonBar = new ButtonBar();
			ViewPager bbPager = (ViewPager)rootLayout.findViewById(R.id.buttonbarpager);
			bbPager.setAdapter(buttonBar.pagerAdapter);
			actionBarView = (LinearLayout) inflater.inflate(
					R.layout.action_custom_viewer,
					container, false);
		
			return rootLayout;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The custom action bar panel is handed to the host on every resume.
		getScanHost().showPanel(actionBarView,true,this);
		getScanHost().showMessage("gallery fragment");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// workerHolder is found by the tag "looper" only here, after the loader starts, so it is
		// null before this point; the worker jobs and ThumbnailCallback need that fragment to be
		// added.
		populateGrid(null);
		getLoaderManager().initLoader(0, null,	loaderCallbacks);
		workerHolder = (BitmapLoader) getFragmentManager().findFragmentByTag("looper");
	}

	/**
	 * Sends what 4 when the expunge preference is on (its default) and 3 otherwise;
	 * sendCopyRequest always sends 3, which keeps the files.
	 */
	public void sendExpungeRequest(int targetId) {
		ArrayList<ListEntry> entries = pickCache.get(targetId);
		if(entries!=null && entries.size() > 0) {
			Handler h = workerHolder.fileWorker.getHandler();
			Message msg = h.obtainMessage();
			msg.obj = entries;
			msg.what = expunge ? 4 : 3;
			msg.replyTo = messenger;
			h.sendMessage(msg);
		}
	}

	/**
	 * Same lookup as sendExpungeRequest, with what 3 fixed.
	 */
	public void sendCopyRequest(int targetId) {
		ArrayList<ListEntry> entries = pickCache.get(targetId);
		if(entries!=null && entries.size() > 0) {
			Handler h = workerHolder.fileWorker.getHandler();
			Message msg = h.obtainMessage();
			msg.obj = entries;
			msg.what = 3;
			msg.replyTo = messenger;
			h.sendMessage(msg);
		}
	}

	/**
	 * Only the first cached page is returned; it is turned into a shareable URI and handed to the
	 * host as RESULT_OK with read permission.
	 */
	public void pickJpegById(int targetId) {
		ArrayList<ListEntry> entries = pickCache.get(targetId);
		if(entries!=null && entries.size() > 0) {
			ListEntry e = entries.get(0);
			Uri shareUri = ShareUris.toShareableUri(e.uri,getActivity(),scanPaths);
			if(e != null && shareUri != null) {
				Intent intent = new Intent("com.teltator.droidscan.GENERIC_ACTION_TO_AVOID_NPE");
				intent.setDataAndType(shareUri, "image/jpeg");
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra("com.teltator.android.droidscan.pickResult", true);
				getScanHost().onFragmentResult(
						getPickResultCode(),
						Activity.RESULT_OK,
						intent);			
			}
		}
	}

	/**
	 * Builds the PDF as a pick result, so the URI comes back through the worker's what 201 reply.
	 */
	public void sharePdfById(int targetId) {
		ArrayList<ListEntry> entries = pickCache.get(targetId);
		if(entries!=null && entries.size() > 0) {
			sharePdf(entries, false, true);
		}
	}

	public void shareZipById(int targetId) {
		ArrayList<ListEntry> entries = pickCache.get(targetId);
		if(entries!=null && entries.size() > 0) {
			sendZipRequest(entries);
		}
	}

	/**
	 * No type was picked, so the host gets the pick back as cancelled.
	 */
	public void onPickCancelled() {
		getScanHost().onFragmentResult(
				getPickResultCode(),
				Activity.RESULT_CANCELED,
				null);
	}

	/**
	 * Pages without a URI are dropped; the rest go to ConvertActivityRemote as a non-batch job
	 * with showInGallery set.
	 */
	public void convertRemote(List<ListEntry> entries) {

		ArrayList<String> remotePath = new ArrayList<String>();
		for (ListEntry path: entries) {
			if(path!=null && path.uri!=null) {
				remotePath.add(path.uri.toString());
			}
		}
			
		Intent intent = new Intent(getActivity(), ConvertActivityRemote.class);
		Bundle data = new Bundle();
		data.putStringArrayList("com.teltator.android.droidscan.todoPaths", remotePath);
		data.putBoolean("com.teltator.android.droidscan.batch", false);
		data.putBoolean("com.teltator.android.droidscan.showInGallery", true);
		data.putBoolean("com.teltator.android.droidscan.shallowRefresh", false);

		intent.putExtras(data);
		startActivity(intent);
	
	}

	/**
	 * Sends every loaded page of the cloud project group to the worker as what 9.
	 */
	public void convertProject() {
		ArrayList<ListEntry> entries = findByGroup(getResources().getString(R.string.cloud_project));
		Handler h = workerHolder.fileWorker.getHandler();

		Message msg = h.obtainMessage();
		msg.obj = entries;
		msg.what = 9;
		msg.replyTo = messenger;
		h.sendMessage(msg);
	}

	/**
	 * 0 when the list is no longer in pickCache.
	 */
	int countById(int pickHash) {
		if(pickCache!=null) {
			ArrayList<ListEntry> entries = pickCache.get(pickHash);
			if(entries!=null) {
				return entries.size();
			}
		}
		return 0;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Without cloud data any non-empty filter is returned, search groupings included;
	 * getCurrentProject instead demands a valid file name.
	 */
	String getCurrentGroup() {
		String value;
		if(getViewIntentData()==null && getEditIntentData()==null) {
			if(groupFilter!=null && !groupFilter.equals("")) {
				value = groupFilter;
			} else {
				value = ScanUtils.getNewFolderName(getActivity());
			}
		} else {
			value = getResources().getString(R.string.cloud_project);
		}
		return value;
	}
	
	/**
	 * Strips the search prefix, so "##SEARCH##X" gives "X"; an empty filter shows the by-date
	 * label.
	 */
	String getGroupFilterLabel() {
		String value;
		if(groupFilter!=null && !groupFilter.equals("")) {
			value = groupFilter.replace("##SEARCH##","");
		} else {
			value = getString(R.string.by_date);
		}
		return value;
	}

	String getCurrentProject() {
		String value = null;
		if(getViewIntentData()==null && getEditIntentData()==null) {
			if(ScanUtils.isValidFileName(groupFilter)) {
				value = groupFilter;
			} else {
				value = ScanUtils.getNewFolderName(getActivity());
			}
		} else {
			value = getResources().getString(R.string.cloud_project);
		}
		return value;
	}

	/**
	 * Regroups from the current backing list, then lays out now if the grid has a width or on the
	 * next global layout otherwise.
	 */
	void refreshAfterLayout()  {
		populateGrid(null);
		if(gridView!=null) {
			if(gridView.getWidth()>0) {
				layoutGrid();
			} else {
				layoutListener.pending = true;
			}
		}
	}
	
	public boolean isPickMode() {
		boolean result = false;
		Activity act = getActivity();
		if(act!=null) {
			// GET_CONTENT or EDIT on the launching intent counts as pick mode.
			result = Intent.ACTION_GET_CONTENT.equals(act.getIntent().getAction())
					|| Intent.ACTION_EDIT.equals(act.getIntent().getAction());
		}
		return result;
	}

	// 37 when picking for a cloud project, 23 for a plain GET_CONTENT pick, else 0
	int getPickResultCode() {
		int result = 0;
		Activity act = getActivity();
		if(act!=null) {
			boolean getContentIntent = Intent.ACTION_GET_CONTENT.equals(act.getIntent().getAction());
			if(getViewIntentData()!=null || getEditIntentData()!=null) {
				result = 37;
			} else {
				if(getContentIntent) {
					result = 23;
				}
			}
		}
		return result;
	}

	OneCloudData getViewIntentData() {
		OneCloudData data = null;
		Activity act = getActivity();
		if(act!=null) {
			Intent intent = act.getIntent();
			// The cloud data is read only when the launching action is VIEW; getEditIntentData
			// does the same for EDIT.
			if(Intent.ACTION_VIEW.equals(intent.getAction())) {
				data = intent.getParcelableExtra("one_cloud_data");
			}
		}
		return data;
	}
	OneCloudData getEditIntentData() {
		OneCloudData data = null;
		Activity act = getActivity();
		if(act!=null) {
			Intent intent = act.getIntent();
			if(Intent.ACTION_EDIT.equals(intent.getAction())) {
				data = intent.getParcelableExtra("one_cloud_data");
			}
		}
		return data;
	}

	/**
	 * The type can be null; PickAction maps that to an empty string.
	 */
	String getIntentType() {
		Activity act = getActivity();
		if(act==null) {
			return "";
		} else { 
			return act.getIntent().getType();
		}
	}


	String getIntentMimeType() {
		Activity act = getActivity();
		if(act==null) {
			return null;
		} else { 
			// Reads the cloud data whatever the launching action is.
			OneCloudData dt = act.getIntent().getParcelableExtra("one_cloud_data");
			return dt==null?null:dt.getMimeType();
			}
	}

	boolean firstRun;

	/**
	 * Counts only entries with a URI and a non-negative order: element 0 holds the selected ones
	 * and element 1 the rest.
	 */
	int[] countSelection() {
		int[] counts = new int[]{0,0};
		if(gridData!=null)
			for (ListEntry item : gridData.itemMap.values()) {
				if(item.uri!=null && item.order >=0) {
					if(item.selected) {
						counts[0]++;
					} else {
						counts[1]++;
					}
				}
			}
		return counts;
	}
	
	/**
	 * Needs actionBarView and buttonBar, so it does nothing until the grid's view is created
	 * (never, with no scan directory). Besides setting the title, it syncs the visible views'
	 * selection: kind 106 mirrors selectAll and kind 108 is always on.
	 */
	void updateActionBar() {
		// After setting the title, the pager page is chosen in this order: an all-kind-0 selection
		// shows convert, a GET_CONTENT pick shows pick, a cloud pick shows the cloud pick, a valid
		// project name shows the tools, and otherwise capture.
		if (actionBarView == null)
			return;
		TextView title = (TextView) actionBarView.findViewById(R.id.actionbar_select);
		final int[] selectionCount = countSelection();
		if (selectionCount[0] > 0) {
			title.setText(getResources().getString(R.string.items_selected) + " " + selectionCount[0]);
			SnackbarHelper.dismissSnackbar();
		} else {
			if(isPickMode()) {
				title.setText(getString(R.string.context_selecting_header));
			} else {
				title.setText(getString(R.string.scans_title));
			}
		}

		getScanHost().showPanel(actionBarView,true,this);
		// The pager choice and the menu refresh below run only when items and the grid exist.
		if (gridData != null && gridData.itemMap != null && gridView!=null) {
			for (int i = 0; i < gridView.getChildCount(); i++) {
				GridItemView v = (GridItemView) gridView.getChildAt(i);
				if(v!=null) {
					ListEntry li = gridData.itemMap.get(v.itemIndex);
					switch(li.kind) {
	
					case 106: {
						li.selected = selectAll;
					}
					break;
					case 108: {
						li.selected = true;
					}
					break;
					default:
					break;
					}
					v.setSelected(li.selected);
				}
			}
		
		if (getSelectedGroupType() == 0) {
			buttonBar.setPagerPage(1, 0);
		} else if (getPickResultCode() == 23) {
			buttonBar.setPagerPage(2, 0);
		} else if (getPickResultCode() == 37) {
			//enter pick mode
			buttonBar.setPagerPage(3, 0);
		} else if (ScanUtils.isValidFileName(groupFilter)) {
			buttonBar.setPagerPage(4, -1);
		} else {
			buttonBar.setPagerPage(0, 0);
		}

		gridView.invalidate();
		((android.support.v7.app.AppCompatActivity) getActivity()).invalidateOptionsMenu();
	}
	}

	/**
	 * Starts loader 0 again and ignores any exception; restartLoader does the same after hiding
	 * the grid.
	 */
	void startLoader() {
		try {
			getLoaderManager().restartLoader(0, null,
					loaderCallbacks);
		} catch (Exception npe) {
		}
	}
	
	void restartLoader() {
		messageHandler.sendEmptyMessage(999);
		try {
			getLoaderManager().restartLoader(0, null,
					loaderCallbacks);
		} catch (Exception npe) {
		}
	}

	/**
	 * Selected pages with a URI, in grid position order, which is the order actions receive them
	 * in.
	 */
	ArrayList<ListEntry> getSelectedItems() {
		
		ArrayList<ListEntry> selected = new ArrayList<ListEntry>();

		if (gridData != null) {
			ArrayList<Integer> keys = new ArrayList<Integer>();
			keys.addAll(gridData.getItemMap().keySet());
			Collections.sort(keys);
			for (Integer key: keys) {
				ListEntry e = gridData.getItemMap().get(key);
				if (e.uri != null && e.selected) {
					selected.add(e);
				}
			}
		}
		return selected;
	}

	/**
	 * Null unless exactly one page is selected.
	 */
	ListEntry getSingleSelected() {
		ArrayList<ListEntry> items = getSelectedItems();
		if(items!=null && items.size()==1) {
			return items.get(0);
		} 
		return null;
	}

	/**
	 * Includes selected pages too, in grid order; ReorderAction renumbers only the unselected
	 * ones.
	 */
	ArrayList<ListEntry> getReorderableItems() {
		
		ArrayList<ListEntry> reorderableItems = new ArrayList<ListEntry>();

		if (gridData != null) {
			ArrayList<Integer> keys = new ArrayList<Integer>();
			keys.addAll(gridData.getItemMap().keySet());
			Collections.sort(keys);
			for (Integer key: keys) {
				ListEntry e = gridData.getItemMap().get(key);
				if (e.uri != null && e.kind < 100) {
					reorderableItems.add(e);
				}
			}
		}
		return reorderableItems;
	}

	/**
	 * Always contains one name beyond the existing groups, from getUniqueFolderName.
	 */
	public TreeSet<String> getGroupNames() {
		// The TreeSet keeps the names sorted and drops the duplicates that buildLocalList can
		// produce.
		ArrayList<ListEntry> reorderableItems = gridData.getReorderList();
		TreeSet<String> groupNames = new TreeSet<String>();
		for (int i = 0; i < reorderableItems.size(); i++) {
			groupNames.add(reorderableItems.get(i).key);
		}
		groupNames.add(ScanUtils.getUniqueFolderName(getActivity(), groupNames));
		return groupNames;
	}

}
