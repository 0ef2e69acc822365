/*
 * Drives the settings, dialogs, guide, banner, permission and crash-report paths through real
 * activities in Robolectric, mostly starting from the main screen and then checking stored
 * preferences, dialog text, toasts, started intents and files. Main screens go through the Screens
 * rule, which tears them down after each test, while settings screens are built directly. The
 * shared helpers advance the main looper by half a second after each user step, so that posted
 * work such as dialogs and fragment transactions has run before anything is asserted. The default
 * uncaught-exception handler is saved before each test and put back after it.
 */
package com.teltator.android.droidscanbase;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.teltator.android.droidscanlite.DroidScanShell;
import com.teltator.android.support.XcodeApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, the texts the main screen shows (welcome, what's new, about with legal and
 * terms, goodbye), the user guide, the banner and the crash report, each reached the way a user
 * reaches it from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public final Screens screens = new Screens();

	/**
	 * The crash test installs its own default handler, and starting the main screen can install
	 * the app's reporter on top of it; restoring this value keeps either from catching errors in
	 * later tests.
	 */
	Thread.UncaughtExceptionHandler previousHandler;

	@Before
	public void grantStorage() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Granted before any screen starts, so the main screen does not send the user to the
		// permission screen first; the refusal test revokes it again on its own.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void settle() {
		// Runs every main-looper task due within the next 500 ms of simulated time, so delayed
		// posts also run, not just what is already queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	DroidScanShell startMain() {
		// The launcher intent makes this the start a user gets from the home screen, which is what
		// the welcome and what's-new checks depend on.
		DroidScanShell activity = screens.start(DroidScanShell.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		settle();
		return activity;
	}

	/* Taps the drawer entry with this title, as the user does. */
	static void tapDrawer(AppConstants activity, int titleId) {
		// Each row is built fresh through getView with no recycled view, and only rows that are
		// TextViews are compared, by their shown text against the string resource.
		ListView list = activity.drawerList;
		String title = activity.getString(titleId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (item instanceof TextView && title.equals(((TextView) item).getText().toString())) {
				// performItemClick runs the list's item listener just as a tap would, and settling
				// afterwards lets whatever it posts or starts take place before the caller looks.
				list.performItemClick(item, i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		}
		// Reached only when no row's text matches, so a renamed or removed entry fails the test
		// here rather than leaving it to check an empty result.
		throw new AssertionError("no drawer entry " + title);
	}

	static String dialogText(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	static SettingsFragment openSettings(Intent intent) {
		// Built outside the Screens rule, so this activity is not paused or destroyed after the
		// test; findFragmentByTag gives null if no fragment carries the tag.
		DroidPrefsActivity prefsActivity = Robolectric.buildActivity(DroidPrefsActivity.class, intent).setup().get();
		settle();
		return (SettingsFragment) prefsActivity.getSupportFragmentManager().findFragmentByTag("prefs");
	}

	/* The keys of the rows the settings list shows. */
	static List<String> shownKeys(SettingsFragment fragment) {
		PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) fragment.getListView().getAdapter();
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Rows with no key are left out, and the order is the adapter's, so the equality check
			// on the list also checks the order in which rows appear.
			if (adapter.getItem(i).getKey() != null) {
				keys.add(adapter.getItem(i).getKey());
			}
		}
		return keys;
	}

	@Test
	public void settingsFromDrawerShowChangeKeepAndReachTheirReaders() {
		DroidScanShell main = startMain();
		tapDrawer(main, R.string.prefs);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DroidPrefsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsFragment fragment = openSettings(intent);

		assertEquals(Arrays.asList("pageSize", "paperSaver", "paperSaverScansPerPage", "scanSize", "expunge",
				"turboMode", "defaultSource", "defaultCamera", "colorMode", "edgeMode", "snapToSize", "lockLayout",
				"haveShownCameraHelp", "safeMode"), shownKeys(fragment));
		// the help reset ends the process (System.exit), so its checkbox is only seen, not unticked
		assertTrue(((CheckBoxPreference) fragment.findPreference("haveShownCameraHelp")).isChecked());

		// a list: the dialog's choice is stored and named in the summary
		ListPreference colorMode = (ListPreference) fragment.findPreference("colorMode");
		// Clicking a list preference opens its choice dialog; index 2 is the third entry, which
		// the following asserts expect to be stored as GRAY.
		colorMode.performClick();
		settle();
		ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
		settle();
		assertEquals("GRAY", prefs().getString("colorMode", null));
		assertEquals("Color mode of new scans: Gray", colorMode.getSummary().toString());
		// a checkbox that was built but not shown before: ticked and stored
		fragment.findPreference("defaultCamera").performClick();
		assertTrue(prefs().getBoolean("defaultCamera", false));

		// kept: a new settings screen shows the stored choice
		fragment = openSettings(new Intent(main, DroidPrefsActivity.class));
		assertEquals("Color mode of new scans: Gray", fragment.findPreference("colorMode").getSummary().toString());
		assertTrue(((CheckBoxPreference) fragment.findPreference("defaultCamera")).isChecked());

		// read where the conversion reads its settings
		Bundle b = new Bundle();
		// The activity is only constructed, with no lifecycle calls, so fillPreferences runs on a
		// bare instance and reads straight from the stored preferences.
		Robolectric.buildActivity(ConvertActivityRemote.class).get().fillPreferences(b);
		assertEquals("GRAY", b.getString("com.teltator.android.droidscan.colorMode"));
	}

	/* apply() as on a device: the write is left to a worker. Robolectric's own apply waits for it. */
	@Implements(className = "android.app.SharedPreferencesImpl$EditorImpl", isInAndroidSdk = false)
	public static class WriteLater {
		@RealObject
		Object editor;

		@Implementation
		protected void apply() {
			// directlyOn calls the framework's own apply, which hands the disk write to a
			// background worker instead of finishing it before returning, as Robolectric's
			// replacement does.
			Shadow.directlyOn(editor, "android.app.SharedPreferencesImpl$EditorImpl", "apply");
		}
	}

	@Test
	@Config(shadows = WriteLater.class)
	public void helpResetIsOnDiskWhenTheProcessEnds() {
		SettingsFragment fragment = openSettings(new Intent(RuntimeEnvironment.getApplication(), DroidPrefsActivity.class));
		final File file = RuntimeEnvironment.getApplication().getSharedPreferencesPath(
				PreferenceManager.getDefaultSharedPreferencesName(RuntimeEnvironment.getApplication()));
		final List<String> onDisk = new ArrayList<String>();
		// the process end is caught here, and the settings file read as it is then
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				try {
					// The file is read at the moment exit is asked for, so it shows only what was
					// written to disk by then; a failed read is recorded as an empty string.
					onDisk.add(ScanUtils.readStream(new java.io.FileInputStream(file)));
				} catch (Exception e) {
					onDisk.add("");
				}
				// Throwing here stops System.exit, so the test process keeps running and the
				// exception surfaces at the click below.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			fragment.findPreference("haveShownCameraHelp").performClick();
		} catch (SecurityException ended) {
		} finally {
			System.setSecurityManager(null);
		}
		// Exactly one entry means exit was asked for exactly once during the click.
		assertEquals(1, onDisk.size());
		assertTrue(onDisk.get(0), onDisk.get(0).contains("<string name=\"colorMode\">BLEACHEDCOLOR</string>"));
	}

	@Test
	public void liteBuildLocksPdfOptionsAndOffersNoUltraSize() {
		// a size stored by the full build that the lite list does not offer
		prefs().edit().putString("scanSize", "ULTRA").commit();
		SettingsFragment fragment = openSettings(new Intent(RuntimeEnvironment.getApplication(), DroidPrefsActivity.class));

		assertFalse(fragment.findPreference("pageSize").isEnabled());
		assertFalse(fragment.findPreference("paperSaver").isEnabled());
		assertFalse(fragment.findPreference("paperSaverScansPerPage").isEnabled());
		ListPreference scanSize = (ListPreference) fragment.findPreference("scanSize");
		assertEquals(Arrays.asList("SMALL", "MEDIUM", "LARGE"), Arrays.asList(scanSize.getEntryValues()));
		// ULTRA matches none of the entry values, so the summary is left without a named choice.
		assertEquals("Size of new scans", scanSize.getSummary().toString());
		// an unset list takes its default, which the summary names
		assertEquals("How page edges are found: Automatic", fragment.findPreference("edgeMode").getSummary().toString());
	}

	@Test
	public void welcomeOnFirstStartWhatsNewAfterUpdate() {
		startMain();
		String hello = dialogText(ShadowDialog.getLatestDialog());
		assertTrue(hello, hello.startsWith("Welcome to Page Scanner"));
		assertFalse(hello.contains("%%"));
		// The first start records when the news was shown; a later install time is what triggers
		// the what's-new text.
		long newsDate = prefs().getLong("newsDate", 0);
		assertTrue(newsDate > 0);

		// the next start shows nothing
		ShadowDialog.reset();
		startMain();
		assertNull(ShadowDialog.getLatestDialog());

		// an update installed after the news was shown
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).lastUpdateTime = newsDate + 1000;
		startMain();
		String news = dialogText(ShadowDialog.getLatestDialog());
		assertTrue(news, news.startsWith("What is new in Page Scanner"));
		assertTrue(news, news.contains("Version 1 / 1.0"));
		assertTrue(news, news.contains("By using this app you agree to the terms"));
		assertFalse(news.contains("%%"));
		assertTrue(prefs().getLong("newsDate", 0) > newsDate);

		// the settings' help reset writes newsDate 0: the welcome comes again
		prefs().edit().putLong("newsDate", 0L).commit();
		startMain();
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).startsWith("Welcome to Page Scanner"));
	}

	@Test
	public void drawerAboutShowsAboutLegalAndTerms() {
		DroidScanShell main = startMain();
		tapDrawer(main, R.string.home_about);
		String about = dialogText(ShadowDialog.getLatestDialog());
		assertTrue(about, about.startsWith("About\nScan paper documents"));
		assertTrue(about, about.contains("Legal Notices\nThis app uses open source libraries"));
		assertTrue(about, about.contains("Terms of Service\nThis app is provided as is"));
		assertFalse(about.contains("%%"));
	}

	@Test
	public void drawerUserGuideIsSavedToDocumentsAndOpened() {
		// as on a device, the public Documents folder lies inside external storage
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
		DroidScanShell main = startMain();
		tapDrawer(main, R.string.home_guide);

		File guide = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "droid_scan_user_guide.pdf");
		assertTrue(guide.length() > 0);
		assertEquals("User guide saved to Documents.", ShadowToast.getTextOfLatestToast());
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The PDF is shared through the package's file provider, with read permission granted to
		// the viewer by the flag checked next.
		assertEquals("com.teltator.android.droidscanlite.fileprovider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void backFromTheGallerySaysGoodbyeAndCloses() {
		DroidScanShell main = startMain();
		main.onBackPressed();
		assertEquals("Thank you for using Page Scanner\nYour scans stay on this device until you delete them.",
				ShadowToast.getTextOfLatestToast().trim());
		assertTrue(main.isFinishing());
	}

	@Test
	public void bannerCarriesTheAdUnitOfThisPackage() {
		DroidScanShell main = startMain();
		ViewGroup adContainer = (ViewGroup) main.findViewById(R.id.ad_container);
		// A single child is expected: the banner view the main screen adds to its container.
		assertEquals(1, adContainer.getChildCount());
		AdView ad = (AdView) adContainer.getChildAt(0);
		assertEquals("ca-app-pub-0000000000000000/0000000001", ((XcodeApplication) main.getApplication()).getAdUnitId());
		// not a large screen: the 320 x 50 dp banner
		float density = main.getResources().getDisplayMetrics().density;
		// Layout sizes are in pixels, so dp are scaled by density and rounded; at density 1.5 the
		// banner is 480 by 75 pixels.
		assertEquals(Math.round(50 * density), ad.getChildAt(0).getLayoutParams().height);
		assertEquals(Math.round(320 * density), ad.getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void adBoxKeepsWhatIsSetAndTakesTheSizeSet() throws Exception {
		// getDeclaredConstructor with setAccessible reaches the Context constructor even when it
		// is not public.
		Constructor<com.google.android.gms.ads.d.b> make = com.google.android.gms.ads.d.b.class.getDeclaredConstructor(Context.class);
		make.setAccessible(true);
		com.google.android.gms.ads.d.b box = make.newInstance(RuntimeEnvironment.getApplication());
		AdListener listener = new AdListener() {
		};
		box.setAdListener(listener);
		box.setAdSize(AdSize.BANNER);
		box.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
		assertSame(listener, box.getAdListener());
		assertSame(AdSize.BANNER, box.getAdSize());
		assertEquals("ca-app-pub-0000000000000000/0000000001", box.getAdUnitId());
		// with no ad in it yet, it measures to the banner size
		box.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertEquals(AdSize.BANNER.getWidthInPixels(RuntimeEnvironment.getApplication()), box.getMeasuredWidth());
		assertEquals(AdSize.BANNER.getHeightInPixels(RuntimeEnvironment.getApplication()), box.getMeasuredHeight());
	}

	@Test
	public void refusedStorageAccessClosesThePermissionScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the permission refused, the main screen starts the permission screen, and that
		// started intent is reused to build it.
		Intent next = shadowOf(Robolectric.buildActivity(DroidScanShell.class).setup().get()).getNextStartedActivity();
		PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
		permissions.findViewById(R.id.permissions_button_1).performClick();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
		// Takes the system's request screen off the queue so the later null checks see only what
		// the refusal starts.
		shadowOf(permissions).getNextStartedActivity(); // the system's question

		permissions.onRequestPermissionsResult(7, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(permissions.isFinishing());
		assertNull(shadowOf(permissions).getNextStartedActivity());
		// an interrupted request (no answer) is a refusal too
		permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
		// An empty result is what arrives when the request is interrupted, and it must close the
		// screen just like a denial.
		permissions.onRequestPermissionsResult(7, new String[0], new int[0]);
		assertTrue(permissions.isFinishing());
		assertNull(shadowOf(permissions).getNextStartedActivity());
	}

	@Test
	public void crashLeavesReportThatTheNextStartOffersByMail() throws Exception {
		final List<Throwable> forwarded = new ArrayList<Throwable>();
		// the platform's own handler, which the reporter hands each error on to
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				forwarded.add(e);
			}
		});
		DroidScanShell main = startMain();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("worker broke");
			}
		});
		worker.start();
		// Waits at most five seconds for the worker to throw and for the handler chain to finish
		// before the report is read.
		worker.join(5000);
		File report = new File(main.getDir("bugreports", 0), "stacktrace.txt");
		String text = ScanUtils.readStream(new java.io.FileInputStream(report));
		assertTrue(text, text.contains("com.teltator.android.droidscanlite v 1"));
		assertTrue(text, text.contains("java.lang.IllegalStateException: worker broke"));
		assertEquals(1, forwarded.size());

		// a ScanException is the app's own: neither written nor handed on
		report.delete();
		// Calls the current default handler, which is the app's reporter, directly rather than
		// through a thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, new ScanException());
		assertFalse(report.exists());
		assertEquals(1, forwarded.size());
		// Puts the report back so the next start finds one and offers it.
		ScanUtils.writeStringToFile(text, report.getPath());

		DroidScanShell next = startMain();
		Intent chooser = shadowOf(next).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
		assertEquals("support@scanner.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// offered once: the report is kept under the previous name only
		assertFalse(report.exists());
		assertTrue(new File(report.getParentFile(), "stacktrace_1.txt").exists());
		// A third start finds no report under the original name, so nothing is offered again.
		assertNull(shadowOf(startMain()).getNextStartedActivity());
	}
}
