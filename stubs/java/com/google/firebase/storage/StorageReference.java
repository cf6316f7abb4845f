// Stand-in for Firebase Cloud Storage's StorageReference: one object path in the local store.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        // Slashes are kept as given, while Firebase normalizes them.
        return new StorageReference(path.isEmpty() ? name : path + "/" + name);
    }

    /** Copies the file (a file:// Uri) to this path of the local store; the copy's URL is its download URL. */
    public UploadTask putFile(Uri file, StorageMetadata metadata) {
        File target = new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"), path);
        return new UploadTask(new File(file.getPath()), target, metadata);
    }
}
