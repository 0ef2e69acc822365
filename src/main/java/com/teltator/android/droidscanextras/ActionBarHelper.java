package com.teltator.android.droidscanextras;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Picks an implementation by platform version. The legacy variant returns -1 as its home button
 * id.
 */
public abstract class ActionBarHelper
{
  static ActionBarHelper create()
  {
    // API level 11 is Honeycomb, and SDK is a string, so it is parsed first.
    if (Integer.parseInt(Build.VERSION.SDK) < 11) return new LegacyHelper();
    else return new HoneycombHelper();
  }
  
  public abstract int homeButtonId(); 
  
  private static class LegacyHelper extends ActionBarHelper
  {
    public int homeButtonId()
    {
      return -1;
    }
  }

  @TargetApi(11)
  private static class HoneycombHelper extends ActionBarHelper
  {
    public int homeButtonId()
    {
      return android.R.id.home;
    }
  }

}
