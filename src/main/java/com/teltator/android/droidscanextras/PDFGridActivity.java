/*
 * Shows a two-page pager dialog. The details page holds page-size, scans-per-page and paper-saver
 * controls plus View and Create buttons; the share page holds a grid of apps that accept PDFs.
 * onCreate builds the pager, reads scan parameters from the launching intent and starts
 * createPdfAsync at once, which writes the PDF on a low-priority background thread and posts its
 * results back through the inherited handler. All controls edit the single pdfOptions object and
 * save it to default SharedPreferences; Create reloads those saved values and generates the PDF
 * again. The resulting fileUri is used by the View button and by the share targets.
 */
package com.teltator.android.droidscanextras;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltator.android.droidscanbase.AppConstants;
import com.teltator.android.droidscanbase.ExpandableTransitionPager;
import com.teltator.android.droidscanbase.ScanUtils;
import com.teltator.android.droidscanbase.PdfWriter;
import com.teltator.android.droidscanbase.ShareGridActivity2;
import com.teltator.android.droidscanbase.ShareTarget2;
import com.teltator.android.droidscanbase.ShareUris;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class PDFGridActivity extends ShareGridActivity2
{
  
  /**
   * Built from the launching intent in onCreate, then changed in place by the spinners and the
   * checkbox and passed to each createPdfAsync run.
   */
  PdfWriter.ScanParams pdfOptions;
  PdfSettings settings;
  /**
   * The first pager page; setProgressState looks up its views here, so it only works after
   * onCreate has inflated this layout.
   */
  LinearLayout detailsLayout;

  /**
   * Example: name "3_page_pdf" gives "<scanDir>/3_page_pdf.pdf".
   */
  public static String buildPdfPath(String name, ScanUtils.ScanPaths scanPaths)
  {
    return scanPaths.scanDir.getAbsolutePath() + "/" + name + ".pdf";
  }

  /**
   * Maps stored string values to spinner positions and back, and persists three ScanParams fields
   * under the keys pageSize, paperSaver and paperSaverScansPerPage. Its field initializers use the
   * activity as a Context, so onCreate creates it only after super.onCreate.
   */
  class PdfSettings
  {
    /**
     * Shown to the user, while the page-size listener reads pageSizeNames() at the same position,
     * so label i stands for value i.
     */
    final String[] pageSizeLabels = PdfWriter.localizedPageSizeNames(PDFGridActivity.this);
    final String[] pageSizeValues = PdfWriter.pageSizeNames();

    final String[] scansPerPageValues = PdfWriter.gridCounts();

    /**
     * Linear search that falls back to position 0 when the name is unknown or null, because
     * equals(null) is false.
     */
    int indexOfPageSize(String pageName)
    {
      int i = 0;
      for (String size : pageSizeValues)
      {
        if (size.equals(pageName)) return i;
        else i++;
      };
      return 0;
    }

    ArrayAdapter<String> pageSizeAdapter()
    {
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(PDFGridActivity.this,
        android.R.layout.simple_spinner_item, pageSizeLabels);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      return adapter;
    }
    
    /**
     * Overwrites three fields of opts and returns that same object. The defaults are the first
     * page size, no paper saver and the first grid count. A stored count that is not an integer
     * makes parseInt throw NumberFormatException.
     */
    PdfWriter.ScanParams loadSettings(PdfWriter.ScanParams opts)
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PDFGridActivity.this);
      opts.pageSize = prefs.getString("pageSize", settings.pageSizeValues[0]);
      opts.paperSaver = prefs.getBoolean("paperSaver", false);
      opts.paperSaverScansPerPage = Integer.parseInt(
        prefs.getString("paperSaverScansPerPage", settings.scansPerPageValues[0]));
      return opts;
    }

    /**
     * Same linear search as indexOfPageSize, also falling back to 0.
     */
    int indexOfScansPerPage(String scansPerPage)
    {
      int i = 0;
      for (String value : scansPerPageValues)
      {
        if (value.equals(scansPerPage)) return i;
        else i++;
      }
      return 0;
    }
    
    /**
     * Unlike page sizes, the grid counts are shown as raw values without localized labels.
     */
    ArrayAdapter<String> scansPerPageAdapter()
    {
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(PDFGridActivity.this,
        android.R.layout.simple_spinner_item, scansPerPageValues);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      return adapter;
    }
    
    /**
     * The count is stored as a string so that loadSettings can read it back with getString; commit
     * writes synchronously.
     */
    void saveSettings(PdfWriter.ScanParams params)
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PDFGridActivity.this);
      
      prefs.edit()
        .putString("pageSize", params.pageSize)
        .putBoolean("paperSaver", params.paperSaver)
        .putString("paperSaverScansPerPage", Integer.toString(params.paperSaverScansPerPage))
        .commit();
    }
    
  }
  
  void showStatusRes(int status, int resourceId)
  {
    setProgressState(status, getResources().getString(resourceId));
  }

  /**
   * Status codes: 0 means done, 1 running, 2 error and 3 settings changed. Only status 3 enables
   * Create, and status 3 leaves the progress frame as it is. Any other code changes only the text.
   */
  void setProgressState(int status, String message)
  {
    FrameLayout progressFrame = (FrameLayout) findViewById(R.id.sharegrid_progdiv);
    TextView details = (TextView) detailsLayout.findViewById(R.id.pdfgrid_details);

    switch (status)
    {
      case 0:
        progressFrame.setVisibility(View.INVISIBLE);
        detailsLayout.findViewById(R.id.pdfgrid_button_01).setEnabled(false);
        break;

      case 1: // running
        progressFrame.setVisibility(View.VISIBLE);
        detailsLayout.findViewById(R.id.pdfgrid_button_01).setEnabled(false);
        break;
        
      case 2: // error
        progressFrame.setVisibility(View.INVISIBLE);
        detailsLayout.findViewById(R.id.pdfgrid_button_01).setEnabled(false);
        break;
      
      case 3: // settings changed
        detailsLayout.findViewById(R.id.pdfgrid_button_01).setEnabled(true);
        break;
    };

    // A null message keeps the current text, so the settings listeners do not clear the status
    // line.
    if (message != null) details.setText(message);
  }

  /**
   * Nothing is launched when the file Uri cannot be turned into a shareable one. The shortcut
   * extra passed on is true if the launching intent asked for a shortcut or the inherited finished
   * flag is set.
   */
  void launchShare(Intent intent, Uri uri)
  {
    boolean shortcut = getIntent().getBooleanExtra("com.teltator.android.droidscan.shortcut", false)
      || finished;
    
    Uri shareUri = ShareUris.toShareableUri(uri, this, storage);
    if (shareUri != null)
    {
      // setFlags replaces any flags the intent already had with just the read grant, so the
      // receiving app can open the shared Uri.
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putExtra(Intent.EXTRA_STREAM, shareUri);
      intent.putExtra("com.teltator.android.droidscan.shortcut", shortcut);
      
      // If no app handles the intent or access is refused, an error is shown instead of the
      // activity crashing.
      try
      {
        startActivity(intent);
      }
      catch (ActivityNotFoundException ex)
      {
        showError();
      }
      catch (SecurityException ex)
      {
        showError();
      }
    }
  }

  public void createPdfAsync(final PdfWriter.ScanParams options)
  {
    // A null Uri array counts as zero scans; in that case the error status is posted and no thread
    // or output path is created.
    int n = options.jpegUris != null? options.jpegUris.length : 0;
    if (n == 0)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          showStatusRes(2, R.string.no_scan_info);
        };
      });

      return;
    }
    
    // Example: 3 scans with group info "A/B" give "<scanDir>/A_B3_page_pdf.pdf".
    options.outputPath = buildPdfPath(pageFileName(n), storage);

    Thread pdfThread = new Thread()
    {
      public void run()
      {
        ScanUtils.pruneOldScanFiles(PDFGridActivity.this);
        // fileUri is an inherited field: it is written on this background thread and read by the
        // UI callbacks and buttons.
        fileUri = PdfWriter.createPdf(PDFGridActivity.this, options);
        
        // A null result from createPdf is treated as a failure and shown as status 2.
        if (fileUri == null)
        {
          handler.post(new Runnable()
          {
            public void run()
            {
              showStatusRes(2, R.string.no_scan_info);
            };
          });
        }
        else
        {
          handler.post(new Runnable ()
          {
            public void run()
            {
              String share = getResources().getString(R.string.sharing_pdf);
              String pages = getResources().getString(R.string.scans);
              
              if (fileUri != null)
              {
                // Example text: "<sharing_pdf> 3 <scans>." Status 0 hides the progress frame and
                // keeps Create disabled until a setting changes.
                setProgressState(0,
                  share + " " + options.jpegUris.length + " " + pages + ".");
                handleShortcut();
              }
              else showStatusRes(2, R.string.no_scan_info);
            }
            
          });
        };
      }
    };
    
    // The progress frame is shown and Create disabled before the thread starts. Marking the thread
    // as a daemon means it does not keep the JVM alive.
    setProgressState(1, "");
    pdfThread.setDaemon(true);
    pdfThread.setPriority(Thread.MIN_PRIORITY);
    pdfThread.start();
  }

  /**
   * The search label toggles hidden-target search and rebuilds the grid. Any other label acts on
   * the first target with that label: it shares fileUri through the target's intent, or, if the
   * target has no usable component, opens its app market page and finishes. An unmatched label
   * does nothing.
   */
  @Override
  public void launchTarget(String label)
  {
      if (label.equals(getResources().getString(R.string.share_search)))
      {
        searchHidden = !searchHidden;
        loadTargets();
      }
      else
      {
        for (ShareTarget2 target : targets)
          if (target.label.equals(label))
          {
            Intent intent = target.prepareIntent(this);
            if (target.useComponent && intent != null)
              launchShare(intent, fileUri);
            else
            {
              ScanUtils.openAppMarket(this, AppConstants.marketName, target.packageName);
              finish();
            }
            return;
          }
      }

  }

  /**
   * Saving stores the chosen label as lastPdfAction. Loading restores it, with "" meaning no
   * previous action.
   */
  @Override
  public void syncChoice(boolean save)
  {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    if (save)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("lastPdfAction", selectedLabel);
      editor.commit();
    }
    else
    {
      // onLastPage skips launching when this default is returned.
      selectedLabel = prefs.getString("lastPdfAction", "");
    }
  }

  /**
   * Positions below targets.size() are targets. Position targets.size() toggles searchHidden only
   * while it is false. Unlike launchTarget, a target without a usable component does nothing here.
   */
  @Override
  public void onItemPicked(int position)
  {
    if (position < targets.size())
    {
      ShareTarget2 target = targets.get(position);
      Intent intent = target.prepareIntent(this);
      if (target.useComponent && intent != null)
        launchShare(intent, fileUri);
    }
    else if (position == targets.size() && !searchHidden)
    {
      searchHidden = !searchHidden;
      loadTargets();
    }    
  }

  
  /**
   * Spaces, slashes and backslashes in the group info become underscores, and the page count
   * follows with no separator. Example: "Work/A B" with 2 pages gives "Work_A_B2_page_pdf".
   */
  String pageFileName(int pages)
  {
    String groupInfo = getIntent().getStringExtra("com.teltator.android.droidscan.groupinfo");
    String prefix =
      Integer.toString(pages) + "_page_pdf";
  
    if (groupInfo != null)
    {
      return groupInfo.replaceAll("[ /\\\\]", "_") + prefix;
    }
    else return prefix;
  }

  /**
   * Runs two PDF share queries and merges them in a TreeSet, which orders the targets and drops
   * duplicates by ShareTarget2's ordering. It then replaces targets and rebinds the grid's adapter
   * and listeners.
   */
  @Override
  public void loadTargets()
  {
    final Intent searchSingleShare = new Intent(Intent.ACTION_SEND);
    final Intent searchDroidShare = new Intent("com.teltator.android.droidscan.intent.action.SEND");

    searchSingleShare.setType("application/pdf");
    searchDroidShare.setType("application/pdf");

    Set<ShareTarget2> otherTargets = ShareTarget2.findTargets(this, searchSingleShare, searchHidden);
    Set<ShareTarget2> droidTargets = ShareTarget2.findTargets(this, searchDroidShare, searchHidden);
    
    Set<ShareTarget2> allTargets = new TreeSet<ShareTarget2>();
    allTargets.addAll(otherTargets);
    allTargets.addAll(droidTargets);

    targets = new ArrayList<ShareTarget2>(allTargets);
    
    GridView gridView = (GridView) swapLayout.findViewById(R.id.sharegrid_grid);
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(itemClickListener);
    gridView.setOnItemLongClickListener(longClickListener);
  }

  protected void onCreate(Bundle instanceState)
  {
    super.onCreate(instanceState);
    
    topLayout = (LinearLayout) findViewById(R.id.sharegrid_top);
    swapLayout = (LinearLayout) topLayout.findViewById(R.id.sharegrid_swap);
    // Detached so that it can be given to the pager as its second page.
    topLayout.removeView(swapLayout);
    
    LayoutInflater inflater = LayoutInflater.from(this);
    // Passing false uses topLayout only for layout parameters and does not attach the view.
    detailsLayout = (LinearLayout) inflater.inflate(R.layout.pdfgriddialog_page0, topLayout, false);
    ExpandableTransitionPager expandable = (ExpandableTransitionPager)
        inflater.inflate(R.layout.transitionpager, topLayout, false);

    // Titles are matched to views by index: details first, share grid second.
    View views[] = { detailsLayout, swapLayout };
    String titles[] = { getString(R.string.pdf_details), getString(R.string.pdf_share) };

    expandable.setViewsWithTitles(views,
        gridMode(),
        1, titles,
        new ExpandableTransitionPager.TransitionListener()
      {
        public void onFirstPage()
        {
          // paging past the first page closes the dialog
          handler.postDelayed(new Runnable()
          {
            public void run()
            {
              finish();
            };
          }, 40);          
        }
        
        public void onLastPage()
        {
          // paging past the last page repeats the last used action
          handler.postDelayed(new Runnable()
          {
            public void run()
            {
              // With no remembered action, paging past the last page does nothing and the dialog
              // stays open.
              if (selectedLabel != null && !selectedLabel.equals(""))
              {
                launchTarget(selectedLabel);
                finish();
              }
            };
          }, 40);          
        }
      }
    );

    expandable.setCurrentItem(expandable.getContentPosition() + 1);
    topLayout.addView(expandable);

    // Hidden until createPdfAsync sets status 1.
    progressContainer = (FrameLayout) findViewById(R.id.sharegrid_progdiv);
    progressContainer.setVisibility(View.INVISIBLE);
    
    // On the share page the details text and button_0 are hidden, and button_1 closes the dialog.
    swapLayout.findViewById(R.id.sharegrid_details).setVisibility(View.GONE);

    swapLayout.findViewById(R.id.sharegrid_button_1).
      setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          finish();
        }
      });

    swapLayout.findViewById(R.id.sharegrid_button_0).
      setVisibility(View.INVISIBLE);

    // settings and pdfOptions must exist before setupDialogControls uses them. PDF generation
    // starts last, with the options from the intent.
    settings = new PdfSettings();
    pdfOptions = PdfWriter.ScanParams.fromIntent(getIntent());
    setupDialogControls();
    createPdfAsync(pdfOptions);
  }

  void setupDialogControls()
  {
    detailsLayout.findViewById(R.id.pdfgrid_button_0).
      setVisibility(View.INVISIBLE);

    Button view = (Button) detailsLayout.findViewById(R.id.pdfgrid_button_1);
    view.setText(R.string.view);
    view.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Opens whatever fileUri the most recent finished generation stored.
        ScanUtils.viewPdfForUri(fileUri, PDFGridActivity.this, storage);
      }
    });

    Button create = (Button) detailsLayout.findViewById(R.id.pdfgrid_button_01);
    create.setText(R.string.pdf_create);
    create.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Disabled at once so repeated taps start no extra thread. loadSettings reads back into
        // pdfOptions the values the listeners saved.
        v.setEnabled(false);
        createPdfAsync(settings.loadSettings(pdfOptions));
      }
    });

    // This makes the preferences that Create reloads start from this intent's values, not from an
    // earlier session.
    settings.saveSettings(pdfOptions); // store the options received with the intent

    Spinner spinner1 = (Spinner) detailsLayout.findViewById(R.id.pdfgrid_spinner_0);
    spinner1.setAdapter(settings.pageSizeAdapter());
    
    spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // The position is mapped through pageSizeNames(), and positions outside that array are
        // ignored.
        String values[] = PdfWriter.pageSizeNames();
        if (values.length > position)
        {
          pdfOptions.pageSize = values[position];
          settings.saveSettings(pdfOptions);
          // Status 3 enables Create; the null message leaves the status text unchanged.
          setProgressState(3, null);
        }
      }
      public void onNothingSelected(AdapterView<?> parent)
      { }
    });

    // An unknown page size selects position 0.
    spinner1.setSelection(settings.indexOfPageSize(pdfOptions.pageSize));

    Spinner spinner2 = (Spinner) detailsLayout.findViewById(R.id.pdfgrid_spinner_1);
    spinner2.setAdapter(settings.scansPerPageAdapter());
    spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        String values[] = PdfWriter.gridCounts();
        if (values.length > position)
        {
          // The grid value is parsed back to an int, for example "4" becomes 4.
          pdfOptions.paperSaverScansPerPage = Integer.parseInt(values[position]);
          settings.saveSettings(pdfOptions);
          setProgressState(3, null);
        }
      }
      public void onNothingSelected(AdapterView<?> parent)
      { }
    });
    // The count is converted to a string so that it can be found among the string grid values.
    spinner2.setSelection(settings.indexOfScansPerPage(Integer.toString(pdfOptions.paperSaverScansPerPage)));

    // Tapping the whole row toggles the checkbox, which triggers onCheckedChanged below.
    LinearLayout box = (LinearLayout) detailsLayout.findViewById(R.id.pdfgrid_settings_1_box);
    box.
      setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        CheckBox checkBox = (CheckBox) findViewById(R.id.pdfgrid_check_0);
        checkBox.setChecked(!checkBox.isChecked());
      }
    });
    
    final CheckBox paperSaver = (CheckBox) detailsLayout.findViewById(R.id.pdfgrid_check_0);
    paperSaver.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
      }
    });
    
    paperSaver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton button, boolean checked)
      {
        // The new checked state is stored in pdfOptions, saved, and enables Create.
        pdfOptions.paperSaver = checked;
        settings.saveSettings(pdfOptions);
        setProgressState(3, null);
      }
    });
    
    // CompoundButton notifies the listener above only when this call actually changes the box's
    // state.
    paperSaver.setChecked(pdfOptions.paperSaver);
  }
  
}
