// Stand-in for Firebase Cloud Storage's UploadTask: copies a file into the local store on the main
// looper, telling progress listeners after each block, then ends (failing for a missing file).
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<OnProgressListener<? super TaskSnapshot>>();

    UploadTask(final File source, final File target, final StorageMetadata metadata) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // The whole copy, progress callbacks included, runs at once on the main looper
                    // and blocks it, whereas Firebase uploads in the background.
                    upload(source, target, metadata);
                } catch (IOException e) {
                    complete(null, e);
                }
            }
        });
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    private void upload(File source, File target, StorageMetadata metadata) throws IOException {
        long total = source.length();
        InputStream in = new FileInputStream(source);
        try {
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] block = new byte[64 * 1024];
                long done = 0;
                for (int n; (n = in.read(block)) > 0; ) {
                    out.write(block, 0, n);
                    done += n;
                    for (OnProgressListener<? super TaskSnapshot> l : progressListeners) {
                        l.onProgress(new TaskSnapshot(done, total, null));
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        StorageMetadata stored = new StorageMetadata();
        stored.contentType = metadata == null ? null : metadata.contentType;
        stored.downloadUrl = Uri.fromFile(target);
        complete(new TaskSnapshot(total, total, stored), null);
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;
        private final StorageMetadata metadata;

        TaskSnapshot(long bytesTransferred, long totalByteCount, StorageMetadata metadata) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
