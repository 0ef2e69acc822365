/*
 * A read-only content provider over ScanDatabase: only query reaches the database. delete and
 * update return 0, insert returns null, and getType gives one single-item MIME type for every URI.
 * The three public URIs differ only in their authority.
 */
package com.teltator.android.droidscanbase;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

public class ScanProvider extends ContentProvider
{
    public static final Uri droidScanUri = Uri.parse("content://com.teltator.android.droidscan.scanprovider");
    public static final Uri droidScanLiteUri = Uri.parse("content://com.teltator.android.droidscanlite.scanprovider");
    public static final Uri droidScanLiteOpenBetaUri = Uri.parse("content://com.teltator.android.droidscanliteopenbeta.scanprovider");

    ScanDatabase database = null;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return "vnd.android.cursor.item/vnd.trans_code.android.droidscan.scan";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    /**
     * Opens the database once; a repeated call keeps the existing instance.
     */
    @Override
    public boolean onCreate()
    {
        if (this.database == null)
        {
            this.database = new ScanDatabase(this.getContext());
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String columns[] = new String[]{ "_id",
                "_display_name",
                "latitude",
                "longitude",
                "datetaken",
                "_data",
                "image_category"
                };

        String where;

        if (projection != null)
        {
            columns = projection;
        }
        String orderBy = "_display_name DESC ";
        if (sortOrder != null)
        {
            orderBy = sortOrder;
        }
        if (selection != null)
        {
            where = selection;
        }
        else
        {
            // the path segment is escaped so it can't change the query
            where = "_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(uri.getLastPathSegment()));
        }
        return this.database.query(columns, where, selectionArgs, orderBy);
     }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
