/*
 * An abstract base for a share chooser that shows share targets in a grid inside a SwapPager and
 * remembers one choice. Subclasses fill shareTargets, act on a pick in onShareTargetChosen and
 * store or load selectedLabel in syncChoice, whose argument is true when saving and false when
 * loading; the base versions of both do nothing. A grid click reports the target's label, keeps it
 * and saves it. gridMode and handleShortcut load the saved label, and when one exists they open
 * the pager in mode 3 or act on it at once. The pager's first page closes the activity and its
 * last page sends the saved choice again.
 */
package com.teltator.android.droidscanbase;

import android.content.res.Configuration;
import android.database.DataSetObserver;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public abstract class ShareGridActivity extends android.support.v7.app.AppCompatActivity
{
    ArrayList<ShareTarget> shareTargets;
    int preferredIndex;
    boolean shortcut;
    LinearLayout swapView;
    AdapterView.OnItemClickListener itemClickListener;
    GridAdapter adapter;
    String selectedLabel;

    final Handler uiHandler = new Handler();

    /**
     * Adapter over shareTargets; getCount is 0 while the list is null. Items are known by position
     * and label text, not by object, since getItem returns null.
     */
    class GridAdapter extends BaseAdapter
    {
        final LayoutInflater inflater = LayoutInflater.from(ShareGridActivity.this);

        public GridAdapter()
        {
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public int getCount()
        {
            return (ShareGridActivity.this.shareTargets != null) ? ShareGridActivity.this.shareTargets.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        /**
         * Reuses convertView when one is given, else inflates gridbutton. A position inside the
         * list shows that target's icon and label; any later position shows the search button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LinearLayout view = null;

            if (convertView != null)
            {
                view = (LinearLayout)convertView;
            }
            else
            {
                view = (LinearLayout)inflater.inflate(R.layout.gridbutton, null);
            }
            TextView tView = (TextView)view.findViewById(R.id.gridbutton_label);

            MyImageButton button = (MyImageButton)view.findViewById(R.id.gridbutton_image);
            if (position < ShareGridActivity.this.shareTargets.size())
            {
                ShareTarget target = ShareGridActivity.this.shareTargets.get(position);

                button.setBackgroundDrawable(target.activityInfo.loadIcon(ShareGridActivity.this.getPackageManager()));
                tView.setText(target.label);
            }
            else
            {
                // the slot past the targets is the search button
                button.setBackgroundResource(R.drawable.ic_search_white_24dp);
                tView.setText(R.string.share_search);
            }
            return(view);
        }

        @Override
        public int getViewTypeCount()
        {
            return(1);
        }

        @Override
        public boolean hasStableIds()
        {
            return(false);
        }

        /**
         * Reports non-empty even when there are no targets.
         */
        @Override
        public boolean isEmpty()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return(true);
        }

        /**
         * Observers are not kept, so change notifications from this adapter reach no view.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            return;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            return;
        }
    }

     void onShareTargetChosen(String label)
    {

    }

    class ItemClickListener
            implements AdapterView.OnItemClickListener
    {
        public ItemClickListener()
        {
        }

        /**
         * The label text is the only key for the pick: the subclass is told first, then the label
         * becomes selectedLabel and is saved.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            String clickedTargetLabel = ((TextView)view.findViewById(R.id.gridbutton_label)).getText().toString();

            ShareGridActivity.this.onShareTargetChosen(clickedTargetLabel);
            ShareGridActivity.this.selectedLabel = clickedTargetLabel;
            ShareGridActivity.this.syncChoice(true);
        }
    }

    /**
     * Posts to the main thread through uiHandler, so callers need not be on it.
     */
    void showToast(String msg)
    {
        this.uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(ShareGridActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void syncChoice(boolean save)
    {
        return;
    }

    /**
     * Whether selectedLabel gets filled depends on the subclass's syncChoice.
     */
    public void loadChoice()
    {
        this.syncChoice(false);
    }

    /**
     * The local flag shadows the field, which stays unchanged. When the shortcut extra is set, a
     * saved non-empty label is acted on straight away.
     */
    void handleShortcut()
    {
        boolean shortcut = this.getIntent().getBooleanExtra("com.teltator.android.droidscan.shortcut", false);
        if (shortcut)
        {
            this.loadChoice();
            if ((this.selectedLabel != null) && ! this.selectedLabel.equals(""))
            {
                this.onShareTargetChosen(this.selectedLabel);
            }
        }
    }

    /**
     * Returns mode 1 without a saved label and mode 3 with one; the value is passed to
     * SwapPager.setup.
     */
    int gridMode()
    {
        int pagerMode = 1;

        this.loadChoice();
        if ((this.selectedLabel != null) && ! this.selectedLabel.equals(""))
        {
            pagerMode = 3;
        }
        return pagerMode;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.sharegriddialog);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        this.setSupportActionBar(myToolbar);

        ScanUtils.setActionBarDisplayOptions(this, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        // swapView is taken out of the layout so the pager can hold it, and the pager is then
        // added to group in its place.
        LinearLayout group = (LinearLayout)this.findViewById(R.id.sharegrid_top);
        this.swapView = (LinearLayout)group.findViewById(R.id.sharegrid_swap);
        group.removeView(this.swapView);

        SwapPager pager = new SwapPager(this);

        int pagerMode = this.gridMode();

        // Both page callbacks act after a 40 ms delay on uiHandler.
        pager.setup(this.swapView, pagerMode, new SwapPager.PageListener()
            {
            @Override
            public void onFirstPageSelected()
            {
                ShareGridActivity.this.uiHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ShareGridActivity.this.finish();
                    }
                }, 40);
            }

            @Override
            public void onLastPageSelected()
            {
                ShareGridActivity.this.uiHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only a non-empty saved label is sent again.
                        if (ShareGridActivity.this.selectedLabel != null && ! ShareGridActivity.this.selectedLabel.equals(""))
                        {
                            ShareGridActivity.this.onShareTargetChosen(ShareGridActivity.this.selectedLabel);
                        }
                    }
                }, 40);
            }
        });
        group.addView(pager);
        // The first button and the check bar are hidden, and the second button closes the chooser.
        Button button0 = (Button)this.swapView.findViewById(R.id.sharegrid_button_0);
        button0.setVisibility(View.INVISIBLE);
        Button button1 = (Button)this.swapView.findViewById(R.id.sharegrid_button_1);
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ShareGridActivity.this.finish();
            }
        });
        LinearLayout checkbar = (LinearLayout)this.swapView.findViewById(R.id.sharegrid_checkbar);
        checkbar.setVisibility(View.INVISIBLE);
        }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        // The home id comes from CompatHelper; any other item returns false without reaching
        // super.
        if (item.getItemId() == CompatHelper.create().getHomeId())
        {
            finish();
            result = true;
        }
        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
