package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the screens of a test and closes them after it, so that the worker threads of a screen
 * end with its test and never run into the next one.
 */
public class Screens extends ExternalResource {

	final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	public <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		started.add(screen);
		return screen;
	}

	@Override
	protected void after() {
		for (ActivityController<?> screen : started) {
			screen.pause().stop().destroy();
		}
	}
}
