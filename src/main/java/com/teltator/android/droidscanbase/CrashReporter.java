/*
 * Records uncaught exceptions. The constructor captures the current default handler plus the app's
 * package name and version code. uncaughtException turns each throwable that is not a
 * ScanException into a text report of device fields, version, native heap size and stack trace. It
 * writes the report to stacktrace.txt when a folder was given, then forwards the throwable to the
 * captured handler.
 */
package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Writes device info and the stacktrace to stacktrace.txt in the given folder on crash,
 * then hands the exception to the previous default handler.
 * ScanExceptions are ignored.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler
{
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private File outputDir=null;
    String packageName="";
    int versionCode=0;

    public CrashReporter(Activity activity, File dir)
    {
        this.outputDir=dir;
        // Captured once here; whichever handler is default at construction time receives every
        // forwarded crash.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        try{
            packageName=activity.getApplication().getPackageName();
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException e){
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        final Writer writer = new StringWriter();
        final String deviceInfo=
                Build.DEVICE+
                ", "+ Build.MODEL+
                ", "+ Build.BRAND+
                ", "+ Build.PRODUCT+
                ", "+ Build.VERSION.SDK_INT+": "+ Build.VERSION.CODENAME;
        final PrintWriter printWriter = new PrintWriter(writer);
        // A ScanException is neither written nor forwarded, so the previous handler never sees it.
        if(!(e instanceof ScanException)){
            long heap=-1;
            try {
                // Stays -1 in the report if the heap size query throws.
                heap = Debug.getNativeHeapSize();
            } catch (Exception exc) {

            }
            e.printStackTrace(printWriter);
            String stacktrace="droid scan version: "+packageName+" v "+versionCode+" \n";
            stacktrace+="heap: "+heap+"\n";
            stacktrace+=writer.toString();
            final String report=deviceInfo+"\n"+stacktrace;
            printWriter.close();
            // With no folder the report is dropped, but the throwable is still forwarded below.
            if(outputDir!=null){
                ScanUtils.writeStringToFile(report,new File(outputDir, "stacktrace.txt").getAbsolutePath());
            }
            defaultHandler.uncaughtException(t, e);
        }
    }

}
