/*
 * Returns an object that gives the view id of the action bar home button. Before Honeycomb the id
 * is -1; from Honeycomb on it is android.R.id.home.
 */
package com.teltator.android.droidscanextras;

import android.annotation.TargetApi;
import android.os.Build;

public abstract class ActionBarHelper
{
  static ActionBarHelper create()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return new LegacyHelper();
    else return new HoneycombHelper();
  }
  
  public abstract int homeButtonId(); 
  
  private static class LegacyHelper extends ActionBarHelper
  {
    public int homeButtonId()
    {
      // -1 is View.NO_ID, the value meaning "no id".
      return -1;
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static class HoneycombHelper extends ActionBarHelper
  {
    public int homeButtonId()
    {
      return android.R.id.home;
    }
  }

}
