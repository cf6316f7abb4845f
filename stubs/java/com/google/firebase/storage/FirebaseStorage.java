// Stand-in for Firebase Cloud Storage: a local store; files go under <java.io.tmpdir>/firebase-storage.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
