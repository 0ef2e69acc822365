/*
 * Host callbacks for showing panels, messages and toasts, opening links, refreshing the UI,
 * setting the action bar and forwarding fragment results.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.view.View;

public interface ScanHost {
	void showPanel(View panelView, boolean isMenu, android.support.v4.app.Fragment panelAdapter);
	void showMessage(String message);
	void showToast(String message, int duration);
	void openUrl(String url);
	void refreshUi();
	void requestActionBar(View view);
	boolean isDrawerOpen();
	void onFragmentResult(int requestCode, int resultCode, Intent data);
}
