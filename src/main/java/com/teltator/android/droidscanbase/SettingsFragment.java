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

import com.teltator.android.droidscanbase.R.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the whole settings screen in code. The keys given here are the SharedPreferences keys the
 * values are stored under.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

	private PreferenceScreen buildPreferenceScreen() {
		final PreferenceScreen screen = a().a(n());
		
		final Context context = n();
		boolean keyPresent = ScanUtils.isFullApp(context);

		PreferenceCategory inlineCategory = new PreferenceCategory(context);
		inlineCategory.c(Strings.share_settings);
		screen.c(inlineCategory);
		
		final ListPreference pageSize = new ListPreference(context);
		pageSize.a(PdfWriter.localizedPageSizeNames(context));
		pageSize.b(PdfWriter.pageSizeNames());
		pageSize.b((Object) PdfWriter.pageSizeNames()[0]);
		pageSize.a(Strings.page_size);
		pageSize.d("pageSize");
		pageSize.c(Strings.page_size);
		pageSize.b((CharSequence) p().getString(Strings.page_size_desc));
		pageSize.a(keyPresent);

		final CheckBoxPreference paperSaver = new CheckBoxPreference(context);
		paperSaver.d("paperSaver");
		paperSaver.b(Boolean.valueOf(false));
		paperSaver.c(Strings.paper_saver);
		paperSaver.d(Strings.paper_saver_desc);
		paperSaver.a(keyPresent);
		
		inlineCategory.c(pageSize);
		inlineCategory.c(paperSaver);
		
		final ListPreference scansPerPage = new ListPreference(context);
		scansPerPage.a(PdfWriter.gridCounts());
		scansPerPage.b(PdfWriter.gridCounts());
		scansPerPage.b((Object) PdfWriter.gridCounts()[0]);
		scansPerPage.d("paperSaverScansPerPage");
		scansPerPage.a(Strings.paper_saver_per_page);
		scansPerPage.c(Strings.paper_saver_per_page);
		scansPerPage.d(Strings.paper_saver_per_page_desc);
		scansPerPage.a(keyPresent);

		inlineCategory.c(scansPerPage);
		
		final ListPreference scanSize = new ListPreference(context);
		scanSize.a(ScanLevels.localizedLevels(context, keyPresent));
		scanSize.b(ScanLevels.levelNames(keyPresent));
		scanSize.b((Object) "MEDIUM");
		scanSize.a(Strings.scan_size);
		scanSize.d("scanSize");
		scanSize.c(Strings.scan_size);
		scanSize.d(Strings.select_scan_size);
		
		inlineCategory.c(scanSize);

		final CheckBoxPreference expunge = new CheckBoxPreference(context);
		expunge.d("expunge");
		expunge.b(Boolean.valueOf(true));
		expunge.c(Strings.expunge_mode);
		expunge.d(Strings.expunge_mode_desc);
		
		inlineCategory.c(expunge);
		
		PreferenceCategory cameraCategory = new PreferenceCategory(context);
		cameraCategory.c(p().getString(Strings.camera) + " / " + p().getString(Strings.inport));
		screen.c(cameraCategory);
		
		final CheckBoxPreference turboMode = new CheckBoxPreference(context);
		turboMode.d("turboMode");
		turboMode.b(Boolean.valueOf(true));
		turboMode.c(Strings.turbo_capture);
		turboMode.d(Strings.turbo_capture_desc);
		turboMode.a(true);

		cameraCategory.c(turboMode);
		
		final CheckBoxPreference exactImport = new CheckBoxPreference(context);
		exactImport.d("defaultSource");
		exactImport.b(Boolean.valueOf(false));
		exactImport.c(Strings.default_source);
		exactImport.d(Strings.default_source_desc);
		
		final CheckBoxPreference defaultCamera = new CheckBoxPreference(context);
		defaultCamera.d("defaultCamera");
		defaultCamera.b(Boolean.valueOf(false));
		defaultCamera.c(Strings.default_camera);
		defaultCamera.d(Strings.default_camera_desc);

		PreferenceCategory enhanceCategory = new PreferenceCategory(context);
		enhanceCategory.c(Strings.image_settings);
		screen.c(enhanceCategory);
		
		final ListPreference colorMode = new ListPreference(context);
		colorMode.a(EnhanceTools.loadModeNames(context));
		colorMode.b(EnhanceTools.modeNames);
		colorMode.b((Object) "BLACKANDWHITE");
		colorMode.a(Strings.color_proc);
		colorMode.d("colorMode");
		colorMode.c(Strings.color_proc);
		colorMode.d(Strings.color_proc_desc);
		
		enhanceCategory.c(colorMode);
		
		final ListPreference edgeMode = new ListPreference(context);
		edgeMode.a(new String[] { p().getString(Strings.edge_proc_mode), p().getString(Strings.entire_mode)});
		edgeMode.b(new String[] { "AUTO", "ENTIRE" });
		edgeMode.b((Object) "AUTO");
		edgeMode.a(Strings.edge_proc);
		edgeMode.d("edgeMode");
		edgeMode.c(Strings.edge_proc);
		edgeMode.d(Strings.edge_proc_desc);

		enhanceCategory.c(edgeMode);
		
		final CheckBoxPreference snapToSize = new CheckBoxPreference(context);
		snapToSize.d("snapToSize");
		snapToSize.b(Boolean.valueOf(false));
		snapToSize.c(Strings.snap_to_size);
		snapToSize.d(Strings.snap_to_size_desc);

		enhanceCategory.c(snapToSize);

		final CheckBoxPreference lockLayout = new CheckBoxPreference(context);
		lockLayout.d("lockLayout");
		lockLayout.b(Boolean.valueOf(true));
		lockLayout.c(Strings.free_rotate);
		lockLayout.d(Strings.free_rotate_desc);

		enhanceCategory.c(lockLayout);
		
		PreferenceCategory quickSettingsCategory = new PreferenceCategory(context);
		screen.c(quickSettingsCategory);
		quickSettingsCategory.c(Strings.quick_tools);

		final CheckBoxPreference resetHelp = new CheckBoxPreference(context);
		resetHelp.d("haveShownCameraHelp");
		resetHelp.b(Boolean.valueOf(true));
		resetHelp.c(Strings.dont_show);
		resetHelp.d(Strings.uncheck);
		// Writes a fixed set of values for these keys, then ends the process. Both the return and
		// the checkbox value it would store are never reached.
		resetHelp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean resetAllHelp = true;
				try {
					resetAllHelp = (boolean) (Boolean) newValue;
					// Some values written here differ from the defaults given on the preferences
					// above. For example, turboMode is reset to false and colorMode to
					// "BLEACHEDCOLOR".
					PreferenceManager.getDefaultSharedPreferences(n())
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
					 .apply();
					 
					 
				} catch (Exception ex) {
				}
				// Runs even when the edits above throw, so the process always exits.
				System.exit(0);
				return(resetAllHelp);
			}
		});
		 
		
		quickSettingsCategory.c(resetHelp);

		final CheckBoxPreference safeMode = new CheckBoxPreference(context);
		safeMode.d("safeMode");
		safeMode.b(Boolean.valueOf(true));
		safeMode.c(Strings.safe_mode);
		safeMode.d(Strings.safe_mode_desc);
		
		quickSettingsCategory.c(safeMode);
		
		return(screen);
	}
	
	
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
	}

	
	@Override
	public void a(Bundle savedInstanceState, String rootKey) {

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(n());
		
		final PreferenceScreen screen = buildPreferenceScreen();

		// Every key here must name a ListPreference added to the screen. The loop below casts
		// without checking, so a missing or different key fails there.
		final HashMap<String, Integer> summaries = new HashMap<>();
		summaries.put("pageSize", Strings.page_size_desc);
		summaries.put("scanSize", Strings.select_scan_size);
		summaries.put("paperSaverScansPerPage", Strings.paper_saver_per_page_desc);
		summaries.put("colorMode", Strings.color_proc_desc);
		summaries.put("edgeMode", Strings.edge_proc_desc);
		
		// A change listener runs before the new value is saved, so the summary is built from
		// newValue rather than from the stored setting.
		final Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				for (Map.Entry<String, Integer> entry : summaries.entrySet()) {
					if (entry.getKey().equals(preference.A())) {
						updateSummary((ListPreference)preference, p().getString(entry.getValue()), (CharSequence) newValue);
					}
				}
				// Returning true lets the new value be stored.
				return(true);
			}
		};		
		for (Map.Entry<String, Integer> entry : summaries.entrySet()) {
			ListPreference pref = (ListPreference) screen.a((CharSequence) entry.getKey());
			pref.setOnPreferenceChangeListener(listener);
			// If the stored value matches no entry, including an unset key, the summary set in
			// buildPreferenceScreen stays.
			updateSummary(pref, p().getString(entry.getValue()), settings.getString(pref.A(), ""));
		}
		
		a(screen);
    }
	
	
	/**
	 * Finds key in titles and shows the name at the same position as "desc: name", e.g. "X" and
	 * "Y" give "X: Y". Both arrays must be parallel. A null or unmatched key leaves the summary
	 * unchanged.
	 */
	void updateSummary(ListPreference preference, final CharSequence desc, final CharSequence key) {
		final CharSequence[] names = preference.l(); // title of key
		final CharSequence[] titles = preference.m();
		int index = -1;
		for (index = 0; index < titles.length; index++) {
			if (titles[index].equals(key)) {
				break;
			}
		}
		// The loop ran off the end without a match.
		if (index >= titles.length) {
			index = -1;
		}
		if (index > -1 && key != null) {
			final CharSequence displayString = names[index];
			preference.b((CharSequence) (desc + ": " + displayString));
		}
	}
}
