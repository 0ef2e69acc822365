/*
 * Describes one activity that can receive a share intent and orders such activities for display.
 * findTargets asks the PackageManager for every activity that matches the intent. It skips those
 * whose class name contains DroidScanShell and the unexported activities of other packages, and
 * collects the rest in a TreeSet sorted by compareTo. rank puts known package groups first, and
 * prepareIntent turns the shared intent into one aimed at this target.
 */
package com.teltator.android.droidscanbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents a share/export/import/etc. target.
 */
public class ShareTarget2 implements Comparable {
    /**
     * These lists are matched by substring with contains, not by exact name.
     */
    final String[] ownPrefixes = { "com.teltator.android" };
    final String[] exportActivityNames = { "ExportFileActivity" };
    final String[] gmailPackages = { "com.google.android.gm" };
    final String[] cloudPackages = { "com.box.android",
	    "com.dropbox.android", "com.evernote",
	    "com.fileee.android.simpleimport", "com.google.android.apps.unveil",
	    "com.google.android.apps.docs", "com.google.android.apps.cloudprint",
	    "com.pauloslf.cloudprint" };

    /**
     * Always true after construction; when false, prepareIntent sets no component and compareTo
     * sorts the target by randomKey.
     */
    public boolean useComponent = true;
    public Drawable icon;
    public Intent intent;
    public String packageName;
    public String activityName;
    public String label;
    public Double randomKey;
    public Integer priority;

    public static Set<ShareTarget2> findTargets(Context context, Intent intent, boolean installedOnly) {
	    PackageManager packageManager = context.getPackageManager();
	    // A TreeSet treats targets that compare as 0 as duplicates, so of two activities with
	    // equal rank, label and package, only the first one added is kept.
	    Set<ShareTarget2> set = new TreeSet<ShareTarget2>();
	    String selfPackageName = context.getPackageName();
	    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
	    if (resolveInfos != null && resolveInfos.size() > 0) {
	    	for (ResolveInfo resolveInfo : resolveInfos) {
	    		if (resolveInfo.activityInfo.name.contains("DroidScanShell"))
	    			continue;
	    		if (resolveInfo.activityInfo.exported ||
	    				selfPackageName.equals(resolveInfo.activityInfo.packageName)) {
	    			ShareTarget2 target = new ShareTarget2(intent);
	    			target.icon = resolveInfo.activityInfo.loadIcon(packageManager);
	    			target.packageName = resolveInfo.activityInfo.packageName;
	    			target.activityName = resolveInfo.activityInfo.name;
	    			target.label = resolveInfo.activityInfo.loadLabel(packageManager).toString();
	    			// default priority is equal
	    			target.priority = 5;
	    			// The droidscanlite test must stay before the droidscan test, because
	    			// "com.teltator.android.droidscan" is also a substring of the lite package
	    			// name. Swapped, the lite app would get priority 0.
	    			if (target.packageName.contains("com.teltator.android.droidscanlite"))
	    				target.priority = 10;
	    			else if (target.packageName.contains("com.teltator.android.droidscan"))
	    				target.priority = 0;
	    			// With installedOnly, only ranked targets survive: an app in none of the lists
	    			// gets 100 and is dropped.
	    			if (target.rank() < 100 || !installedOnly)
	    				set.add(target);
	    		}
	    	}
	    }
	    return set;
	  }
    
    /**
     * Checks run in order and the first match wins. An activity name containing ExportFileActivity
     * gets 15 even inside an own package, which would otherwise give 0. Lower ranks sort first.
     */
    public int rank() {
	    String packageName = this.packageName == null ? "" : this.packageName;
	    for (String prefix : exportActivityNames) {
	      if (activityName.contains(prefix))
		return 15;
	    }
	    for (String prefix : ownPrefixes) {
	      if (packageName.contains(prefix))
		return 0;
	    }
	    for (String prefix : gmailPackages) {
	      if (packageName.contains(prefix))
		return 5;
	    }
	    for (String prefix : cloudPackages) {
	      if (packageName.contains(prefix))
		return 10;
	    }
	    return 100;
	  }
    
    public ShareTarget2(Intent intent) {
    	super();
    	this.intent = intent;
    	this.useComponent = true;
    	// Each instance draws its own key, so the order among non-component targets can change
    	// between runs.
    	this.randomKey = Math.random();
    	this.priority = 0;
    }
    
    /**
     * Every target built in one findTargets call holds the same Intent object, so this changes the
     * intent for all of them and returns that same object.
     */
    public Intent prepareIntent(Context context) {
	    if (useComponent && activityName != null) {
	      ComponentName componentName = new ComponentName(packageName, activityName);
	      intent.setComponent(componentName);
	    }
	    if (intent.getAction().equals("com.teltator.android.droidscan.intent.action.SEND")) {
	      intent.setAction(Intent.ACTION_SEND);
	    } else if (intent.getAction().equals("com.teltator.android.droidscan.intent.action.SEND_MULTIPLE")) {
	      intent.setAction(Intent.ACTION_SEND_MULTIPLE);
	    }
	    return intent;
	  }
    @Override
    public int compareTo(Object another) {
	    ShareTarget2 other = (ShareTarget2) another;
	    Integer myRank = rank();
	    Integer otherRank = other.rank();
	    int result;
	    // Order: component targets come before non-component ones, then rank ascending, then
	    // label, then package name. Example: a package from gmailPackages (rank 5) comes before
	    // one from cloudPackages (rank 10), whatever their labels.
	    if (!useComponent && !other.useComponent) {
	      result = randomKey.compareTo(other.randomKey);
	    } else if (useComponent != other.useComponent) {
	      result = useComponent ? -1 : 1;
	    } else if (otherRank != myRank) {
	      result = myRank.compareTo(otherRank);
	    } else if (!label.equals(other.label)) {
	      result = label.compareTo(other.label);
	    } else {
	      result = packageName.compareTo(other.packageName);
	    }
	    return result;
	  }

	  @Override
	  public boolean equals(Object o) {
	    ShareTarget2 other = (ShareTarget2) o;
	    // Equality uses only the package and activity name, and ignores label, icon and rank.
	    return packageName.equals(other.packageName) && activityName.equals(other.activityName);
	  }
}
