// Stand-in for FirebaseApp: the services here need no set-up, so initializing only hands back the app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp app = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        return app;
    }
}
