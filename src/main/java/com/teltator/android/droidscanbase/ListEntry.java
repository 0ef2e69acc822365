/*
 * Rows of a scan list: scans, folders, placeholders and grouping headers, each built by a static
 * factory and ordered by one of four comparators. The factories differ in kind, order, key and
 * title, and the copy factories place an existing entry in another folder. BY_KEY sorts by key and
 * falls back to rank, so entries sharing a key keep their rank order.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.net.Uri;

import java.util.Comparator;

class ListEntry {
    /**
     * Set to -1 by most factories and -10 by createOrganize; copies keep the source's value.
     */
    int order;

    int folderId;

    /**
     * Numeric tag set by each factory; createByProject and createByType both use 105.
     */
    int kind;

    Uri uri;

    String title;

    /**
     * Sort key for BY_KEY; header factories prefix it with ##SEARCH##, while folders and searches
     * reuse their title.
     */
    String key;

    long date;

    long size;

    boolean selected;

    double latitude, longitude;

    int rank;

    /**
     * Compares keys first and falls back to ascending rank when the keys are equal.
     */
    static final Comparator<ListEntry> BY_KEY = new Comparator<ListEntry>() {
        @Override
        public int compare(final ListEntry a, final ListEntry b) {
            return a.key.equals(b.key) == false ? a.key.compareTo(b.key)
                    : BY_RANK.compare(a, b);
        }
    };

    /**
     * Newest first, because b's date is compared against a's.
     */
    static final Comparator<ListEntry> BY_DATE = new Comparator<ListEntry>() {
        @Override
        public int compare(final ListEntry a, final ListEntry b) {
            return Long.valueOf(b.date).compareTo(a.date);
        }
    };

    static final Comparator<ListEntry> BY_TITLE = new Comparator<ListEntry>() {
        @Override
        public int compare(final ListEntry a, final ListEntry b) {
            return a.title.compareTo(b.title);
        }
    };

    /**
     * Ascending rank; the ints are widened to Long, which does not change the order.
     */
    static final Comparator<ListEntry> BY_RANK = new Comparator<ListEntry>() {
        @Override
        public int compare(final ListEntry a, final ListEntry b) {
            return Long.valueOf(a.rank).compareTo(Long.valueOf(b.rank));
        }
    };

    static ListEntry createFolder(final Context a_ctx, final int a_folderId,
            final String a_title) {

        final ListEntry p = new ListEntry();
        p.folderId = a_folderId;
        p.selected = false;
        p.uri = null;
        p.order = -1;
        p.kind = 100;
        p.title = a_title;
        p.key = a_title;

        return p;
    }

    /**
     * Copies every field except selected, which stays false, and places the copy in a_folderId.
     */
    static ListEntry copyAll(final Context a_ctx, final int a_folderId, final ListEntry a_entry) {

        final ListEntry p = new ListEntry();
        p.folderId = a_folderId;
        p.order = a_entry.order;
        p.date = a_entry.date;
        p.kind = a_entry.kind;
        p.title = a_entry.title;
        p.uri = a_entry.uri;
        p.latitude = a_entry.latitude;
        p.longitude = a_entry.longitude;
        p.key = a_entry.key;
        p.title = a_entry.title;
        p.rank = a_entry.rank;
        p.size = a_entry.size;

        return p;
    }

    static ListEntry createByDate(final Context a_ctx, final int a_folderId) {

        final ListEntry p = new ListEntry();
        p.folderId = a_folderId;
        p.selected = false;
        p.uri = null;
        p.order = -1;
        p.kind = 104;
        p.title = a_ctx.getResources().getString(R.string.by_date);
        // Leading # characters sort before digits and letters under String.compareTo, so these
        // headers precede keys that start with either.
        p.key = "##SEARCH##" + p.title;
        return p;
    }

    static ListEntry createByProject(final Context a_ctx, final int a_folderId) {

        final ListEntry p = new ListEntry();
        p.folderId = a_folderId;
        p.selected = false;
        p.uri = null;
        p.order = -1;
        p.kind = 105;
        p.title = a_ctx.getResources().getString(R.string.by_project);
        p.key = "##SEARCH##" + p.title;
        return p;
    }

    static ListEntry createByType(final Context a_ctx, final int a_folderId) {

        final ListEntry p = new ListEntry();
        p.folderId = a_folderId;
        p.selected = false;
        p.uri = null;
        p.order = -1;
        p.kind = 105;
        p.title = a_ctx.getResources().getString(R.string.by_type);
        p.key = "##SEARCH##" + p.title;
        return p;
    }

    static ListEntry createNoScans(final Context a_ctx, final int a_folderId) {

        final ListEntry p = new ListEntry();
        p.folderId = a_folderId;
        p.selected = false;
        p.uri = null;
        p.order = -1;
        p.kind = 101;
        p.title = a_ctx.getString(R.string.no_scans_click);
        p.key = "";

        return p;
    }

    static ListEntry createOrganize(final Context a_ctx, final int a_folderId) {

        final ListEntry p = new ListEntry();
        p.folderId = a_folderId;
        p.selected = false;
        p.uri = null;
        // Order -10 is lower than the -1 the other factories use.
        p.order = -10;
        p.kind = 106;
        p.title = a_ctx.getString(R.string.organize);
        p.key = "";

        return p;
    }

    static ListEntry copyOf(final Context a_ctx, final int a_folderId, final ListEntry a_source) {
        final ListEntry p = new ListEntry();

        p.folderId = a_folderId;
        p.selected = false;
        p.order = -1;
        p.uri = a_source.uri;
        p.date = a_source.date;
        p.kind = 102;

        // The title comes from the source's key, not its title.
        p.title = a_source.key;

        p.key = a_source.key;
        return p;
    }

    /**
     * Rank, size and selected are not copied, so they keep their defaults of 0, 0 and false.
     */
    static ListEntry copyWithKey(final Context a_ctx, final int a_folderId, final String a_key,
            final ListEntry a_source) {

        final ListEntry p = new ListEntry();

        p.folderId = a_folderId;
        p.order = a_source.order;
        p.date = a_source.date;
        p.kind = a_source.kind;
        p.title = a_source.title;
        p.uri = a_source.uri;

        p.latitude = a_source.latitude;
        p.longitude = a_source.longitude;

        p.key = a_key;

        // Clears the title when it would only repeat the new key.
        if (p.title.equals(a_key)) {
            p.title = "";
        }

        return p;
    }

    static ListEntry createSearch(final Context a_ctx, final int a_folderId, final String a_search) {

        final ListEntry p = new ListEntry();
        p.folderId = a_folderId;
        p.selected = false;
        p.uri = null;
        // Date -1, unlike the default 0 left by the other header factories.
        p.date = -1;
        p.order = -1;
        // Same kind as copyOf, with the search text as both title and key.
        p.kind = 102;
        p.title = a_search;
        p.key = a_search;
        return p;
    }
}
