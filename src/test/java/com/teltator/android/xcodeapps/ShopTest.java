package com.teltator.android.xcodeapps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop, opened by the INSTALL_MORE intent of the share screens: its list and its carousel
 * open the store page of the app chosen; the carousel turns every six seconds and after a swipe.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	ActivityController<ShopActivity> screen;

	/* Starts the activity that the app's INSTALL_MORE intent resolves to. */
	ShopActivity openShop() {
		Intent intent = new Intent("com.teltator.android.droidscan.INSTALL_MORE");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(ShopActivity.class.getName(), info.activityInfo.name);
		screen = Robolectric.buildActivity(ShopActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	static void assertStorePage(ShopActivity shop, String packageName) {
		Intent store = shadowOf(shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + packageName, store.getDataString());
	}

	@Test
	public void installMoreShowsTheAppsAndTheListOpensTheStorePage() {
		ShopActivity shop = openShop();
		ViewGroup list = (ViewGroup) shop.findViewById(R.id.applist);
		assertEquals(6, list.getChildCount());
		ViewGroup row = (ViewGroup) list.getChildAt(2);
		assertEquals("Document Scanner, free", ((TextView) row.findViewById(R.id.appsummary)).getText().toString());

		row.findViewById(R.id.appinstall).performClick();
		assertStorePage(shop, "com.teltator.android.droidscanlite");
		list.getChildAt(5).findViewById(R.id.appinstall).performClick();
		assertStorePage(shop, "com.teltator.music314.free");
	}

	@Test
	public void carouselTurnsBySelfAndAfterSwipeAndOpensTheAppShown() {
		ShopActivity shop = openShop();
		ViewPager carousel = (ViewPager) shop.findViewById(R.id.appcarousel);
		assertEquals(0, carousel.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(1, carousel.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0, carousel.getCurrentItem());

		// a swipe to the left shows the next app; the next tick moves on from there
		float y = carousel.getHeight() / 2f, x = carousel.getWidth() * 0.9f;
		long t = 1000;
		carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - i * carousel.getWidth() * 0.07f, y, 0));
		}
		carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - carousel.getWidth() * 0.7f, y, 0));
		assertEquals(1, carousel.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0, carousel.getCurrentItem());

		// each page's picture opens the store page of its own app
		assertEquals(2, carousel.getChildCount());
		for (int i = 0; i < carousel.getChildCount(); i++) {
			ImageView image = (ImageView) carousel.getChildAt(i).findViewById(R.id.feature_image);
			int picture = shadowOf(image.getDrawable()).getCreatedFromResId();
			assertTrue(image.performClick());
			assertStorePage(shop, picture == R.drawable.ds_feature ? "com.teltator.android.droidscan" : "com.teltator.android.websnapshots");
			assertTrue(picture == R.drawable.ds_feature || picture == R.drawable.ws_feature);
		}

		// once the shop is closed the carousel turns no more
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0, carousel.getCurrentItem());
	}
}
