// Stand-in for Firebase Cloud Storage's OnProgressListener: told how far an upload is.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
