/*
 * Base activity for a share chooser that places a grid of targets on the middle page of a
 * SwapPager. The empty pages beside the grid close the activity, or relaunch the last chosen
 * target, when the user swipes to them. onCreate restores the saved choice, sets the layout and
 * toolbar, and creates the adapter and click listeners; onStart asks the subclass to fill targets.
 * setupGrid needs the layout to be set already and builds the pager. Picking a cell stores its
 * label through syncChoice before the position goes to the subclass, and selectedLabel is what the
 * swipe and shortcut paths relaunch.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.net.Uri;
import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Shows the targets in a grid inside a SwapPager. Subclasses supply loadTargets, launchTarget and
 * onItemPicked. selectedLabel holds the label text of the last picked cell.
 */
public abstract class ShareGridActivity2 extends android.support.v7.app.AppCompatActivity {
	  public LinearLayout topLayout;
	  public LinearLayout swapLayout;
	  public FrameLayout progressContainer;
	  public TextView detailsText;
	  public GridAdapter adapter;
	  public AdapterView.OnItemClickListener itemClickListener;
	  public ItemLongClickListener longClickListener;
	  /**
	   * Created together with the activity, so it posts to the thread that built it; showToast can
	   * therefore be called from any thread, and the toast still appears on that thread.
	   */
	  public final Handler handler = new Handler();
	  public ScanUtils.ScanPaths storage;
	  public String selectedLabel;
	  /**
	   * Set to true by finishWithItem before onItemPicked runs, and reset to false in onCreate.
	   */
	  public boolean finished;
	  /**
	   * May be null; getCount then counts only the search cell.
	   */
	  public List<ShareTarget2> targets;
	  public Uri fileUri;
	  /**
	   * When false, one search cell is placed after the last target.
	   */
	  public boolean searchHidden = false;

	  
	 /**
	   * Called when a toast or error message has to be displayed.
	   */
	  public void showToast(final String message, final int duration) {
	    handler.post(new Runnable() {
	      @Override
	      public void run() {
	        Toast.makeText(ShareGridActivity2.this, message, duration).show();
	      }
	    });
	  }
	  
	  /**
	   * Does nothing here. Subclasses store selectedLabel when save is true and load it otherwise;
	   * click handlers call it with true before acting.
	   */
	  public void syncChoice(boolean save) {
	  }
	  
	  public abstract void launchTarget(String label);

	  public abstract void onItemPicked(int position);
	  
	  /**
	   * Always returns true, so its result can be returned directly from a long-click handler.
	   */
	  public boolean finishWithItem(int position) {
		finished = true;
		onItemPicked(position);
		finish();
		return true;
	  } 
	  
	  public void loadChoice() {
		syncChoice(false);  
	  }
	  
	  /**
	   * Launches the stored target and closes without showing the grid, but only when the intent
	   * carries the shortcut extra set to true and a non-empty label was loaded. Otherwise it
	   * changes nothing except selectedLabel.
	   */
	  public void handleShortcut() {
			Intent myIntent = getIntent();
			if (myIntent.getBooleanExtra("com.teltator.android.droidscan.shortcut", false)) {
				loadChoice();
				if (selectedLabel != null && !selectedLabel.equals("")) {
					launchTarget(selectedLabel);
					finish();
				}
			}  
	  }
	 
	  public void setupGrid() {
	        topLayout = (LinearLayout) findViewById(R.id.sharegrid_top);
			swapLayout = (LinearLayout) topLayout.findViewById(R.id.sharegrid_swap);
			// swapLayout must leave its parent first, because a view can have only one parent and
			// the pager adds it as its centre page.
			topLayout.removeView(swapLayout);
			
			SwapPager swapPager = new SwapPager(this);
			swapPager.setup(
					swapLayout,
					gridMode(),
					new SwapPager.PageListener() {
						@Override
						public void onFirstPageSelected() {
							// Both swipe actions run 40 ms later on the handler instead of inside
							// the page-change callback.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									ShareGridActivity2.this.finish();
								}
							}, 40);
						}
			
						@Override
						public void onLastPageSelected() {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// selectedLabel is read when the runnable runs, not when the
									// pager was set up, so a pick made in between is the one that
									// gets launched.
									if (selectedLabel != null && !selectedLabel.equals("")) {
										launchTarget(selectedLabel);
										finish();
									}

								}
							}, 40);
						}
					});
			topLayout.addView(swapPager);
			
		    progressContainer = (FrameLayout) findViewById(R.id.sharegrid_progdiv);
			detailsText = (TextView) swapLayout.findViewById(R.id.sharegrid_details);
			Button okButton = (Button) swapLayout.findViewById(R.id.sharegrid_button_1);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ShareGridActivity2.this.finish();
				}
			});
			Button cancelButton = (Button) swapLayout.findViewById(R.id.sharegrid_button_0);
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			cancelButton.setVisibility(View.INVISIBLE);
			progressContainer.setVisibility(View.INVISIBLE);
	  }
	  
	  /**
	   * Returns a SwapPager mode, either 1 or 3. It also calls loadChoice() as a side effect.
	   */
	  public int gridMode() {
			loadChoice();  
			// 1: swipe to close only, 3: swipe to close or to repeat the last target
			return (selectedLabel == null || selectedLabel.equals("")) ? 1 : 3;
	  }
	  
	  public abstract void loadTargets();

	  public class GridAdapter extends BaseAdapter {
		  final LayoutInflater inflater = LayoutInflater.from(ShareGridActivity2.this);

		  public GridAdapter() {
		  }

	    @Override
	    public boolean areAllItemsEnabled() {
	      return true;
	    }

	    @Override
	    public int getCount() {
	      // Example: 4 targets with searchHidden false give 5 cells, with position 4 being the
	      // search cell.
	      int myTargetCount = ShareGridActivity2.this.targets == null ? 0 : ShareGridActivity2.this.targets.size();  
	      return myTargetCount +  (searchHidden ? 0 : 1);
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
	      // Only one view type exists, so any recycled convertView is a gridbutton layout and can
	      // be reused as it is.
	      LinearLayout buttonLayout = convertView != null ? (LinearLayout) convertView : (LinearLayout) inflater
	          .inflate(R.layout.gridbutton, null);
	      TextView label = (TextView) buttonLayout.findViewById(R.id.gridbutton_label);
	      MyImageButton button = (MyImageButton) buttonLayout.findViewById(R.id.gridbutton_image);
	      if (position < ShareGridActivity2.this.targets.size()) {
		      ShareTarget2 target = ShareGridActivity2.this.targets.get(position);
		      button.setBackgroundDrawable(target.icon);
		      label.setText(target.label);
	      } else if (position == ShareGridActivity2.this.targets.size() && !searchHidden) {
		      button.setBackgroundResource(R.drawable.ic_search_white_24dp);
		      label.setText(R.string.share_search);
	      }
	      return buttonLayout;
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
	      // Always false, so the grid never switches to an empty view, even when it has zero
	      // cells.
	      return false;
	    }

	    @Override
	    public boolean isEnabled(int position) {
	      return true;
	    }

	    /**
	     * Registration is ignored, so notifyDataSetChanged on this adapter reaches no observer.
	     */
	    @Override
	    public void registerDataSetObserver(DataSetObserver observer) {
	    }

	    @Override
	    public void unregisterDataSetObserver(DataSetObserver observer) {
	    }

	  }

	  public class ItemClickListener implements AdapterView.OnItemClickListener {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	      // selectedLabel becomes the visible label, not a package or activity name. For the
	      // search cell it is the share_search string.
	      selectedLabel = ((TextView) v.findViewById(R.id.gridbutton_label)).getText().toString();
	      // Saving comes before onItemPicked, so the stored choice already holds this cell's label
	      // when the subclass acts.
	      syncChoice(true);
	      onItemPicked(position);
	    }
	  }

	  public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
	      selectedLabel = ((TextView) v.findViewById(R.id.gridbutton_label)).getText().toString();
	      syncChoice(true);
		  // Unlike a short click, this also closes the activity after onItemPicked.
		  finishWithItem(position);
		  return true;
	    }
	  }


	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    storage = ScanUtils.initWithExternalStorage(this);
	    finished = false;
	    // Runs before setContentView, so selectedLabel is ready before any view is built.
	    loadChoice();
	    setContentView(R.layout.sharegriddialog);
	    Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
	    setSupportActionBar(myToolbar);
	    ScanUtils.setActionBarDisplayOptions(this, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	    adapter = new GridAdapter();
	    itemClickListener = new ItemClickListener();
	    longClickListener = new ItemLongClickListener();
	  }

	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    // A new CompatHelper is made on each call; below Honeycomb the id to match is -1.
	    if (item.getItemId() == CompatHelper.create().getHomeId()) {
	      finish();
	      handled = true;
	    }
	    return handled;
	  }
	  
	  @Override
	  public void onPause() {
		  super.onPause();
	  }
	 
	  @Override
	  public void onResume() {
			super.onResume();
	  }


	  @Override
	  public void onStart() {
	    super.onStart();
        // Called on every start, so targets are reloaded each time the activity becomes visible
        // again.
        loadTargets();
	  }


	  @Override
	  public void onStop() {
	    super.onStop();
	  }

	  public void showError() {
		showToast("An error occurred.", Toast.LENGTH_LONG);  
	  }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
