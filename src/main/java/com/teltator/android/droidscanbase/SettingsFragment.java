/*
 * Builds the settings screen in code, in four categories, and binds each preference to a key in
 * the default SharedPreferences. onCreatePreferences builds the screen, then gives five list
 * preferences a shared listener that rewrites each summary as "description: chosen entry", filling
 * in every summary from its stored value before the screen is set. Some output options are enabled
 * only when ScanUtils.isFullApp returns true. Changing the help checkbox overwrites many stored
 * settings with fixed values and then ends the process.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;


import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends PreferenceFragmentCompat {

	private PreferenceScreen buildPreferenceScreen() {
		final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
		
		final Context context = getActivity();
		// Enables or disables page size, paper saver and scans per page, and also decides which
		// scan levels ScanLevels offers.
		boolean keyPresent = ScanUtils.isFullApp(context);

		PreferenceCategory sharingCategory = new PreferenceCategory(context);
		sharingCategory.setTitle(R.string.share_settings);
		screen.addPreference(sharingCategory);
		
		final ListPreference pageSize = new ListPreference(context);
		// Entries are the names shown and entry values are the strings stored; the two arrays must
		// line up index by index, because updateSummary pairs them by position.
		pageSize.setEntries(PdfWriter.localizedPageSizeNames(context));
		pageSize.setEntryValues(PdfWriter.pageSizeNames());
		pageSize.setDefaultValue(PdfWriter.pageSizeNames()[0]);
		pageSize.setDialogTitle(R.string.page_size);
		pageSize.setKey("pageSize");
		pageSize.setTitle(R.string.page_size);
		pageSize.setSummary(getResources().getString(R.string.page_size_desc));
		pageSize.setEnabled(keyPresent);

		final CheckBoxPreference paperSaver = new CheckBoxPreference(context);
		paperSaver.setKey("paperSaver");
		paperSaver.setDefaultValue(Boolean.valueOf(false));
		paperSaver.setTitle(R.string.paper_saver);
		paperSaver.setSummary(R.string.paper_saver_desc);
		paperSaver.setEnabled(keyPresent);
		
		sharingCategory.addPreference(pageSize);
		sharingCategory.addPreference(paperSaver);
		
		final ListPreference scansPerPage = new ListPreference(context);
		// The same array serves as labels and values, so the stored value is the text shown.
		scansPerPage.setEntries(PdfWriter.gridCounts());
		scansPerPage.setEntryValues(PdfWriter.gridCounts());
		scansPerPage.setDefaultValue(PdfWriter.gridCounts()[0]);
		scansPerPage.setKey("paperSaverScansPerPage");
		scansPerPage.setDialogTitle(R.string.paper_saver_per_page);
		scansPerPage.setTitle(R.string.paper_saver_per_page);
		scansPerPage.setSummary(R.string.paper_saver_per_page_desc);
		scansPerPage.setEnabled(keyPresent);

		sharingCategory.addPreference(scansPerPage);
		
		final ListPreference scanSize = new ListPreference(context);
		// keyPresent is passed to both calls so that the names and values come from the same set
		// of levels.
		scanSize.setEntries(ScanLevels.localizedLevels(context, keyPresent));
		scanSize.setEntryValues(ScanLevels.levelNames(keyPresent));
		// If "MEDIUM" is not among the values, updateSummary finds no match and leaves the plain
		// description in place.
		scanSize.setDefaultValue("MEDIUM");
		scanSize.setDialogTitle(R.string.scan_size);
		scanSize.setKey("scanSize");
		scanSize.setTitle(R.string.scan_size);
		scanSize.setSummary(R.string.select_scan_size);
		
		sharingCategory.addPreference(scanSize);

		final CheckBoxPreference expunge = new CheckBoxPreference(context);
		expunge.setKey("expunge");
		expunge.setDefaultValue(Boolean.valueOf(true));
		expunge.setTitle(R.string.expunge_mode);
		expunge.setSummary(R.string.expunge_mode_desc);
		
		sharingCategory.addPreference(expunge);
		
		PreferenceCategory cameraCategory = new PreferenceCategory(context);
		// Title joins two string resources with " / ".
		cameraCategory.setTitle(getResources().getString(R.string.camera) + " / " + getResources().getString(R.string.inport));
		screen.addPreference(cameraCategory);
		
		final CheckBoxPreference turboMode = new CheckBoxPreference(context);
		turboMode.setKey("turboMode");
		turboMode.setDefaultValue(Boolean.valueOf(true));
		turboMode.setTitle(R.string.turbo_capture);
		turboMode.setSummary(R.string.turbo_capture_desc);
		// Unlike the gated sharing options, turbo capture stays enabled whether or not the full
		// app is present.
		turboMode.setEnabled(true);

		cameraCategory.addPreference(turboMode);
		
		final CheckBoxPreference defaultSource = new CheckBoxPreference(context);
		defaultSource.setKey("defaultSource");
		defaultSource.setDefaultValue(Boolean.valueOf(false));
		defaultSource.setTitle(R.string.default_source);
		defaultSource.setSummary(R.string.default_source_desc);
		
		final CheckBoxPreference defaultCamera = new CheckBoxPreference(context);
		defaultCamera.setKey("defaultCamera");
		defaultCamera.setDefaultValue(Boolean.valueOf(false));
		defaultCamera.setTitle(R.string.default_camera);
		defaultCamera.setSummary(R.string.default_camera_desc);

		cameraCategory.addPreference(defaultSource);
		cameraCategory.addPreference(defaultCamera);

		PreferenceCategory enhanceCategory = new PreferenceCategory(context);
		enhanceCategory.setTitle(R.string.image_settings);
		screen.addPreference(enhanceCategory);
		
		final ListPreference colorMode = new ListPreference(context);
		colorMode.setEntries(EnhanceTools.loadModeNames(context));
		// Stored values come from EnhanceTools.modeNames and must line up with the loaded display
		// names.
		colorMode.setEntryValues(EnhanceTools.modeNames);
		colorMode.setDefaultValue("BLACKANDWHITE");
		colorMode.setDialogTitle(R.string.color_proc);
		colorMode.setKey("colorMode");
		colorMode.setTitle(R.string.color_proc);
		colorMode.setSummary(R.string.color_proc_desc);
		
		enhanceCategory.addPreference(colorMode);
		
		final ListPreference edgeMode = new ListPreference(context);
		edgeMode.setEntries(new String[] { getResources().getString(R.string.edge_proc_mode), getResources().getString(R.string.entire_mode)});
		// Matched by position: the first label stores "AUTO", the second "ENTIRE".
		edgeMode.setEntryValues(new String[] { "AUTO", "ENTIRE" });
		edgeMode.setDefaultValue("AUTO");
		edgeMode.setDialogTitle(R.string.edge_proc);
		edgeMode.setKey("edgeMode");
		edgeMode.setTitle(R.string.edge_proc);
		edgeMode.setSummary(R.string.edge_proc_desc);

		enhanceCategory.addPreference(edgeMode);
		
		final CheckBoxPreference snapToSize = new CheckBoxPreference(context);
		snapToSize.setKey("snapToSize");
		snapToSize.setDefaultValue(Boolean.valueOf(false));
		snapToSize.setTitle(R.string.snap_to_size);
		snapToSize.setSummary(R.string.snap_to_size_desc);

		enhanceCategory.addPreference(snapToSize);

		final CheckBoxPreference lockLayout = new CheckBoxPreference(context);
		lockLayout.setKey("lockLayout");
		lockLayout.setDefaultValue(Boolean.valueOf(true));
		lockLayout.setTitle(R.string.free_rotate);
		lockLayout.setSummary(R.string.free_rotate_desc);

		enhanceCategory.addPreference(lockLayout);
		
		PreferenceCategory quickSettingsCategory = new PreferenceCategory(context);
		screen.addPreference(quickSettingsCategory);
		quickSettingsCategory.setTitle(R.string.quick_tools);

		final CheckBoxPreference resetHelp = new CheckBoxPreference(context);
		// This checkbox is keyed "haveShownCameraHelp" and defaults to checked; the listener below
		// reacts to any change, whatever the new value.
		resetHelp.setKey("haveShownCameraHelp");
		resetHelp.setDefaultValue(Boolean.valueOf(true));
		resetHelp.setTitle(R.string.dont_show);
		resetHelp.setSummary(R.string.uncheck);
		// Whatever the new value, writes a fixed set of values: help flags cleared, page size
		// LETTER, scan size MEDIUM, colour mode BLEACHEDCOLOR, turbo off, the sliders reset, and
		// more.
		resetHelp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean resetAllHelp = true;
				try {
					// If newValue is not a Boolean, the cast throws and the catch skips every
					// write, but the process still exits below.
					resetAllHelp = (Boolean) newValue;
					PreferenceManager.getDefaultSharedPreferences(getActivity())
					 .edit()
					 .putBoolean("haveShownContextHelp", false)
					 .putBoolean("haveShownCaptureHelp", false)
					 .putInt("haveShownLongPressHelp", 0)
					 .putBoolean("showEdgesHelp", true)
					 .putLong("newsDate", 0l)
					 .putString("pageSize", "LETTER")
					 .putBoolean("paperSaver", false)
					 .putBoolean("expunge", true)
					 .putString("scanSize", "MEDIUM")
					 .putBoolean("turboMode", false)
					 .putBoolean("turboImport", false)
					 .putBoolean("defaultCamera", false)
					 .putBoolean("defaultSource", false)
					 .putString("colorMode", "BLEACHEDCOLOR")
					 .putString("edgeMode", "AUTO")
					 .putBoolean("snapToSize", false)
					 .putBoolean("lockLayout", true)
					 .putBoolean("exposureCorrect", true)
					 .putBoolean("whiteBalance", true)
					 .putInt("bright", 8)
					 .putInt("contrast", 8)
					 .putFloat("contrastFloat", 1f)
					 .putFloat("brightnessFloat", 1f)
					 .putFloat("thresholdFloat", 1f)
					 .putBoolean("enhanceShowBatch", true)
					 .putBoolean("safeMode", true)
					 .commit();
					 
					 
				} catch (Exception ex) {
				}
				// System.exit does not return, so the return below is not reached and the next
				// launch reads the values just written.
				System.exit(0);
				return(resetAllHelp);
			}
		});
		 
		
		quickSettingsCategory.addPreference(resetHelp);

		final CheckBoxPreference safeMode = new CheckBoxPreference(context);
		// The reset listener above also sets safeMode back to true.
		safeMode.setKey("safeMode");
		safeMode.setDefaultValue(Boolean.valueOf(true));
		safeMode.setTitle(R.string.safe_mode);
		safeMode.setSummary(R.string.safe_mode_desc);
		
		quickSettingsCategory.addPreference(safeMode);
		
		return(screen);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// Used only to read each stored value when the summaries are first filled in.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		final PreferenceScreen screen = buildPreferenceScreen();

		// Maps each list preference key to its description resource; only these five get live
		// summaries, and each key must name a ListPreference added by buildPreferenceScreen, or
		// the lookup and cast below fail.
		final HashMap<String, Integer> summaries = new HashMap<>();
		summaries.put("pageSize", R.string.page_size_desc);
		summaries.put("scanSize", R.string.select_scan_size);
		summaries.put("paperSaverScansPerPage", R.string.paper_saver_per_page_desc);
		summaries.put("colorMode", R.string.color_proc_desc);
		summaries.put("edgeMode", R.string.edge_proc_desc);
		
		final Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Finds the entry for the changed key and rewrites its summary; returning true
				// lets the preference store the new value.
				for (Map.Entry<String, Integer> entry : summaries.entrySet()) {
					if (entry.getKey().equals(preference.getKey())) {
						updateSummary((ListPreference)preference, getResources().getString(entry.getValue()), (CharSequence) newValue);
					}
				}
				return(true);
			}
		};		
		for (Map.Entry<String, Integer> entry : summaries.entrySet()) {
			ListPreference pref = (ListPreference) screen.findPreference(entry.getKey());
			pref.setOnPreferenceChangeListener(listener);
			// With nothing stored, "" matches no entry value, so the plain description summary set
			// while building the screen stays.
			updateSummary(pref, getResources().getString(entry.getValue()), settings.getString(pref.getKey(), ""));
		}
		
		// Set only after the listeners and summaries are in place.
		setPreferenceScreen(screen);
    }
	
	
	/**
	 * Finds value in values and shows the name at the same position as "desc: name", e.g. "X" and
	 * "Y" give "X: Y". Both arrays must be parallel. A null or unmatched value leaves the summary
	 * unchanged.
	 */
	void updateSummary(ListPreference preference, final CharSequence desc, final CharSequence value) {
		final CharSequence[] names = preference.getEntries();
		final CharSequence[] values = preference.getEntryValues();
		int index = -1;
		// Leaves index at values.length when nothing matches, e.g. value "X" against {"AUTO",
		// "ENTIRE"} ends at 2 and is then reset to -1; "ENTIRE" stops at 1 and shows the second
		// name.
		for (index = 0; index < values.length; index++) {
			if (values[index].equals(value)) {
				break;
			}
		}
		if (index >= values.length) {
			index = -1;
		}
		if (index > -1 && value != null) {
			preference.setSummary(desc + ": " + names[index]);
		}
	}
}
