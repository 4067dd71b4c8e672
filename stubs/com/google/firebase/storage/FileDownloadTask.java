// Stand-in for Firebase Storage's download task (see FirebaseStorage): only its snapshot type,
// the result of StorageReference.getFile.
package com.google.firebase.storage;

public class FileDownloadTask {

    public static class TaskSnapshot {
    }
}
