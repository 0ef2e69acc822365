/*
 * Stand-in for com.google.android.gms.drive.MetadataChangeSet of Google Play Services: the title
 * and MIME type of a new file.
 */
package com.google.android.gms.drive;

/**
 * Only the title is ever read back: CreateFileActivityBuilder renames the saved contents file to
 * it, and nothing reads the MIME type.
 */
public final class MetadataChangeSet {
    private final String mimeType;
    private final String title;

    MetadataChangeSet(String mimeType, String title) {
        this.mimeType = mimeType;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public static final class Builder {
        private String mimeType;
        private String title;

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mimeType, title);
        }
    }
}
