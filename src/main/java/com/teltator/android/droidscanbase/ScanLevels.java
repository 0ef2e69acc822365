/*
 * Maps scan level names to list positions and to localized labels; the short lists drop the last
 * level, ULTRA, which appears only when ultraScan is set.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;

import java.util.Arrays;

class ScanLevels {

  static final String[] LEVEL_NAMES = new String[] {
    "SMALL", "MEDIUM", "LARGE", "ULTRA"};
  static final String[] LEVEL_NAMES_SHORT = new String[]{
    "SMALL", "MEDIUM", "LARGE"};
  static final int[] LEVEL_IDS = new int[]{
     R.string.small, R.string.medium, R.string.large, R.string.ultra};
  /**
   * Refilled on each localizedLevels call and returned as is, so every caller shares this array
   * and sees later overwrites.
   */
  static final String[] localizedNames = new String[LEVEL_IDS.length];
  static final String[] localizedShortNames = new String[LEVEL_IDS.length - 1];


  /**
   * Returns -1 for a name not in the full list.
   */
  static int indexOfLevel(String levelName) {
    return Arrays.asList(LEVEL_NAMES).indexOf(levelName);
  }


  static String[] localizedLevels(Context context, boolean ultraScan) {
    String[] names = ultraScan ? localizedNames : localizedShortNames;
    for (int i = 0; i < names.length; i++)
      names[i] = context.getString(LEVEL_IDS[i]);
    return names;
  }


  static String[] levelNames(boolean ultraScan) {
    return ultraScan ? LEVEL_NAMES : LEVEL_NAMES_SHORT;
  }
}
