package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Custom query for grouping ListView by date
 *
 */
public class ImageListLoader2 extends AsyncTaskLoader{

    /**
     * loadInBackground() returns the month-grouped rows built by queryImageItems.
     */
    final Activity activity;
    Uri uri=null;

    public ImageListLoader2(Context context, Uri uri, ScanUtils.ScanPaths paths) {
        super(context);
        this.activity= (Activity) context;
        this.uri=uri;
    }

    @Override
    public Object loadInBackground() {
        return queryImageItems();
    }

    @Override protected void onStartLoading() {
        forceLoad();
    }

    /**
     * Loads the gallery images, newest first, with a header row before each new month.
     * If there are no images, a single row with a hint is returned.
     */
    public HashMap<Integer,ListEntry> queryImageItems() {
        String[] cols = new String[]{MediaStore.Images.Media._ID,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.DATE_TAKEN};
        // Images whose display name starts with "droidscan-scan-" are left out. Rows come newest
        // DATE_TAKEN first, and the month grouping below relies on that order.
        Cursor cursor = activity.getContentResolver().query(uri, cols, MediaStore.Images.Media.DISPLAY_NAME+" NOT LIKE 'droidscan-scan-%'",null,MediaStore.Images.Media.DATE_TAKEN+" DESC");
        // Keys run from 0 to order-1 with no gaps, one per row, header rows included.
        HashMap<Integer,ListEntry> rows=new HashMap<Integer,ListEntry>();
        int order=0;
        // year*12 + Calendar.MONTH is never negative, so -1 forces a header before the first image.
        int currentMonth=-1;
        String monthTitle="";
        Calendar cal=Calendar.getInstance();
        while(cursor!=null && cursor.moveToNext()){
            long dateTaken=ScanUtils.getLongColumn(cursor, MediaStore.Images.Media.DATE_TAKEN, 0);  //slow
            int imageId=cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            // The row uri is the query uri with the image's _ID appended.
            Uri imageUri=Uri.withAppendedPath(uri, ""+ imageId);
            cal.setTime(new Date(dateTaken));
            int month=cal.get(Calendar.YEAR)*12+cal.get(Calendar.MONTH);
            // A header is added whenever the month or year differs from the previous image's. Example: two
            // images in one month and one in the next give keys 0 header, 1 and 2 images, 3
            // header, 4 image.
            if(month!=currentMonth){
                ListEntry dateRow=new ListEntry();
                dateRow.folderId=order;
                dateRow.selected=false;
                dateRow.uri=null;
                dateRow.order=-1;
                dateRow.kind=100;
                dateRow.title=DateFormat.format("MMMM yyyy",cal).toString();
                dateRow.key=dateRow.title;
                rows.put(order, dateRow);
                order+=1;
                monthTitle=dateRow.title;
            }
            ListEntry imageRow=new ListEntry();
            imageRow.folderId=order;
            imageRow.selected=false;
            imageRow.uri=imageUri;
            imageRow.order=imageId;
            imageRow.kind=0;
            imageRow.title="";
            imageRow.date=dateTaken;
            // monthTitle already holds this image's month title, so each image row carries the section of
            // the header above it.
            imageRow.key=monthTitle;
            rows.put(order, imageRow);
            order+=1;
            currentMonth=month;
        }
        // The resolver query may return null; then the loop is skipped and only the hint row is
        // produced.
        if(cursor!=null){
            cursor.close();
        }
        // order stays 0 only when no image row was added, so the hint row (kind 101) sits alone at
        // key 0.
        if(order==0){
            ListEntry row=new ListEntry();
            row.folderId=order;
            row.selected=false;
            row.uri=null;
            row.order=-1;
            row.kind=101;
            row.title=activity.getResources().getString(R.string.no_images_click);
            row.key="";
            rows.put(order, row);
        }
        return rows;
    }

}
