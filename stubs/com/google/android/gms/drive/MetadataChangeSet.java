/*
 * Stand-in for the metadata a Drive file is given (stubs/, see README).
 */
package com.google.android.gms.drive;

public class MetadataChangeSet {

    final String title;

    MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        // The stand-in keeps titles only
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
