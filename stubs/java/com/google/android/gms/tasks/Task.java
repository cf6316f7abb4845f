// Stand-in for Google Play services' Task: a result that arrives later, told to listeners on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private boolean done;
    private TResult result;
    private Exception failure;
    private final List<Runnable> waiting = new ArrayList<Runnable>();

    protected Task() {
    }

    /** Ends the task (failure null means success) and calls every listener added so far. */
    protected synchronized void complete(TResult result, Exception failure) {
        this.result = result;
        this.failure = failure;
        done = true;
        for (Runnable r : waiting) {
            new Handler(Looper.getMainLooper()).post(r);
        }
        waiting.clear();
    }

    public synchronized boolean isSuccessful() {
        return done && failure == null;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return whenDone(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenDone(new Runnable() {
            public void run() {
                if (failure == null) listener.onSuccess(result);
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenDone(new Runnable() {
            public void run() {
                if (failure != null) listener.onFailure(failure);
            }
        });
    }

    // A listener added after the end is still called, later on the main looper.
    private synchronized Task<TResult> whenDone(Runnable r) {
        if (done) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            waiting.add(r);
        }
        return this;
    }
}
