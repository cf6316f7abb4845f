// Stand-in for Firebase Cloud Storage's StorageMetadata: what is known of a stored file.
package com.google.firebase.storage;

import android.net.Uri;

public class StorageMetadata {

    String contentType;
    Uri downloadUrl;

    public Uri getDownloadUrl() {
        return downloadUrl;
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
