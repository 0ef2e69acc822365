/*
 * Keeps the list of scans a fragment was opened with and a cursor into it. The constructor
 * resolves storage paths first, because loadFromArguments passes them to each image lookup, and
 * then loads the URI list and start index from the fragment's arguments. move steps the cursor,
 * and broadcastView announces the current position.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

class ScanPager {

    final ArrayList<ScanUtils.ImageRecord> scans = new ArrayList<ScanUtils.ImageRecord>();

    ScanUtils.ScanPaths scanPaths;

    /**
     * Record at index; null until arguments with at least one URI are loaded.
     */
    ScanUtils.ImageRecord current;

    int index;

    ScanPager(final Fragment a_fragment) {
        scanPaths = ScanUtils.initWithExternalStorage(a_fragment.getActivity());
        loadFromArguments(-1, a_fragment);
    }

    void onRestore() {

    }

    /**
     * Moves outside the list are ignored; for example from index 0, move(-1) leaves index and
     * current unchanged.
     */
    void move(final int a_delta) {

        final int next = index + a_delta;

        if (next < scans.size() && next >= 0) {
            index = next;
            current = scans.get(index);
        }
    }

    public void loadFromArguments(final int a_index, final Fragment a_fragment) {

        // Without arguments nothing is loaded and the previous state stays.
        if (a_fragment.getArguments() != null) {

            final ScanDatabase db = new ScanDatabase(a_fragment.getActivity());
            scans.clear();
            final ArrayList<String> uris = a_fragment.getArguments().getStringArrayList(
                    "com.teltator.android.droidscan.JPEG");

            for (final String uri : uris) {

                final ScanUtils.ImageRecord imageRecord = ScanUtils.queryImageRecord(
                        Uri.parse(uri),
                        a_fragment.getActivity(),
                        scanPaths, db);
                scans.add(imageRecord);
            }
            db.closeDatabase();
            // A non-negative a_index overrides the index stored in the arguments, and an index
            // past the end falls back to 0.
            index = a_index > -1 ? a_index : a_fragment.getArguments().getInt(
                    "com.teltator.android.droidscan.JPEGINDEX");

            index = index < scans.size() ? index : 0;
            current = scans.get(index);
        }
    }

    void broadcastView(final Fragment a_fragment) {

        // Sends the same URI list with the current index through the local broadcast manager, so
        // only receivers in this app get it; the fragment's arguments must be present.
        final Intent intent = new Intent("com.teltator.android.droidscan.VIEW_SCAN");

        intent.putExtra("com.teltator.android.droidscan.JPEG",
                a_fragment.getArguments().getStringArrayList("com.teltator.android.droidscan.JPEG"));
        intent.putExtra("com.teltator.android.droidscan.JPEGINDEX", index);
        android.support.v4.content.LocalBroadcastManager.getInstance(a_fragment.getActivity()).sendBroadcast(intent);
    }

    boolean hasImage() {
        return current != null && current.path != null;
    }
}
