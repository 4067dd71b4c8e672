// Stand-in for Firebase Storage's object reference (see FirebaseStorage): one file of the
// bucket folder. A missing object fails the Task.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final File mObject;

    StorageReference(File object) {
        mObject = object;
    }

    /**
     * Answers at once with a file URI of the local object, where the real library's task completes
     * later with an HTTPS download URL.
     */
    public Task<Uri> getDownloadUrl() {
        if (!mObject.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist: " + mObject));
        }
        return Tasks.forResult(Uri.fromFile(mObject));
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        try {
            if (!mObject.isFile()) {
                throw new FileNotFoundException("Object does not exist: " + mObject);
            }
            Files.copy(mObject.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
