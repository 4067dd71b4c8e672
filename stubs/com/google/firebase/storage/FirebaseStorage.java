// Stand-in for Firebase Storage, which no registry serves. The bucket is a folder on this
// machine named by the system property firebase.storage.dir: gs://<any bucket>/<path> is
// <folder>/<path>.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage sInstance;

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        String path = url.substring(url.indexOf('/', "gs://".length()) + 1);
        return new StorageReference(new File(System.getProperty("firebase.storage.dir", "."), path));
    }
}
