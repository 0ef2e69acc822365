/*
 * Lists the activities that can handle an intent as share targets, sorted by label with repeated
 * labels dropped, and makes an explicit intent for the one chosen. Activities from packages whose
 * name contains com.teltator.android are left out unless their label is "Example Jpeg". All
 * targets from one query hold the same intent object.
 */
package com.teltator.android.droidscanbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareTarget implements Comparable {
  Intent intent;
  ActivityInfo activityInfo;
  String label;
  /**
   * Always 5 here, so in practice targets sort by label alone.
   */
  Integer priority;


  public static ArrayList<ShareTarget> queryTargets(Context context, Intent intent) {
    PackageManager pm = context.getPackageManager();
    ArrayList<ShareTarget> allTargets = new ArrayList<ShareTarget>();
    ArrayList<ShareTarget> filteredTargets = new ArrayList<ShareTarget>();
    List<ResolveInfo> targets = pm.queryIntentActivities(intent, 0);

    if (targets != null && targets.size() > 0)
      for (ResolveInfo ri : targets)
        if (!ri.activityInfo.packageName.contains("com.teltator.android") || ri.activityInfo.loadLabel(pm).equals("Example Jpeg")) {
          ShareTarget target = new ShareTarget();
          target.intent = intent;
          target.activityInfo = ri.activityInfo;
          target.label = ri.activityInfo.loadLabel(pm).toString();
          if (target.label == null || target.label.equals(""))
            target.label = "No name";
          target.priority = 5;
          allTargets.add(target);
        }
    // Sorting puts equal labels next to each other, which the duplicate pass below depends on; the
    // first target of each run is kept.
    Collections.sort(allTargets);

    // drop targets whose label repeats the previous one
    ShareTarget previous = null;
    for (ShareTarget target : allTargets) {
      if (previous == null || !previous.label.equals(target.label))
        filteredTargets.add(target);
      else
        target = previous;
      previous = target;
    }
    return filteredTargets;
  }


  /**
   * Sets the component on the shared intent, so the most recent buildIntent call decides the
   * component for every target of that query.
   */
  public Intent buildIntent() {
    intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
    return intent;
  }

  /**
   * String.compareTo is case-sensitive, so "Zip" sorts before "apps".
   */
  @Override
  public int compareTo(Object o) {
    ShareTarget other = (ShareTarget) o;
    return this.label.equals(other.label) ?
        priority.compareTo(other.priority) :
        this.label.compareTo(other.label);
  }
}
