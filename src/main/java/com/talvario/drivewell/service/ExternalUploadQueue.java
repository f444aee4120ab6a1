/*
 * Upload queue that keeps its compressed datasets in the public external storage directory
 * cmt_uploads and creates that directory if it is absent. Its uploadPending sends nothing and
 * returns null.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class ExternalUploadQueue extends UploadQueue {

    public ExternalUploadQueue(Context context, ApiConfig settings, SyncedClock clock) {
        super(context, settings, clock);
    }

    @Override
    final File resolveUploadDir(Context context) {
        // This runs from the UploadQueue constructor, so only the context argument can be used
        // here.
        File dir = Environment.getExternalStoragePublicDirectory("cmt_uploads");
        dir.mkdirs();
        return dir;
    }

    @Override
    final UploadResult uploadPending() {
        return null;
    }

}
