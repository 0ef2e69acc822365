/*
 * Implements ScanHost with empty callbacks, so code handed this object can call any of them
 * without effect.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.view.View;

/**
 * Does absolutely nothing. 
 * 
 */
public class NullViewCallbacks implements ScanHost 
{

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent intent) 
	{
	}

	@Override
	public void showPanel(View content, boolean send_to_back, android.support.v4.app.Fragment fragment) 
	{
	}

	@Override
	public void showMessage(String message) 
	{
	}

	@Override
	public void showToast(String text, int length) 
	{
	}

	@Override
	public void openUrl(String url) 
	{
	}

	@Override
	public void refreshUi() 
	{
	}

	@Override
	public void requestActionBar(View action_bar) 
	{
	}

	@Override
	public boolean isDrawerOpen() 
	{
		// Reporting false lets callers treat the drawer as always closed.
		return false;
	}

}
