// Stand-in for Firebase Authentication: a plain sign-in without accounts. Signing in connects the
// in-memory database (".info/connected" becomes true); signing out disconnects it.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** Succeeds, on the main looper, when both email and password are non-empty. */
    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        final SignIn task = new SignIn();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Empty email or password fails the task here, while Firebase throws
                // IllegalArgumentException at the call. Any other pair succeeds.
                if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
                    task.end(null, new IllegalArgumentException("email and password must not be empty"));
                    return;
                }
                setConnected(true);
                task.end(new AuthResult() { }, null);
            }
        });
        return task;
    }

    public void signOut() {
        setConnected(false);
    }

    private static void setConnected(boolean connected) {
        FirebaseDatabase.getInstance().getReference(".info/connected").setValue(connected);
    }

    private static class SignIn extends Task<AuthResult> {
        void end(AuthResult result, Exception failure) {
            complete(result, failure);
        }
    }
}
