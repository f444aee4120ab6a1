/*
 * Base for upload queues. Raw datasets with numeric names sit in the private fil directory.
 * pruneOldestFiles compresses every dataset except the newest into a .bz2 file in the upload
 * directory, which the subclass chooses. The subclass's uploadPending then sends those files and
 * reports an UploadResult. waitForDataset polls the data directory until its newest name differs
 * from a given one. The constructor calls resolveUploadDir, so subclass overrides run before the
 * subclass's own fields are set.
 */
package com.talvario.drivewell.service;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

public abstract class UploadQueue {

    final File dataDir;
    final File uploadDir;
    final ApiConfig settings;
    final SyncedClock uploadCallbacks;

    /**
     * Counts bytes for one upload pass; subclasses reset it and pass it into UploadResult.
     */
    long byteCount = 0;
    /**
     * Holds the last name given to waitForDataset, so each name is waited for at most once.
     */
    String lastFilter = null;

    abstract File resolveUploadDir(Context context);
    abstract UploadResult uploadPending();

    public UploadQueue(Context context, ApiConfig settings, SyncedClock uploadCallbacks) {
        this.settings = settings;
        this.uploadCallbacks = uploadCallbacks;
        dataDir = context.getDir("fil", Context.MODE_PRIVATE);
        uploadDir = resolveUploadDir(context);
    }

    final File getDataDir() {
        return dataDir;
    }

    final File getUploadDir() {
        return uploadDir;
    }

    final int getPendingCount() {
        // Counts every entry in the upload directory, whatever its name.
        return uploadDir.listFiles().length;
    }

    final void refresh() {
        // Clears the AWS tokens held by settings, which S3UploadQueue reads each time it builds a
        // client.
        settings.clearAwsTokens();
    }

    /**
     * Repeats until at most one dataset is left, each pass taking the smallest numeric name. For
     * example, with 100, 200 and 300 it compresses 100 and then 200 and leaves 300.
     */
    final void pruneOldestFiles() {
        while (true) {
            File[] items = dataDir.listFiles();
            int count = items.length;
            if (count <= 1) {
                return;
            }
            long oldestTime = -1;
            File oldestFile = null;
            for (File item : items) {
                try {
                    // A name that is not a long is deleted, so the next listing shrinks and the
                    // loop still ends.
                    long itemTime = Long.parseLong(item.getName());
                    if (oldestTime < 0 || itemTime < oldestTime) {
                        oldestTime = itemTime;
                        oldestFile = item;
                    }
                } catch (NumberFormatException e) {
                    CLog.e("S3Uploader", "Failed to parse raw dataset file=" + item.getName(), e);
                    item.delete();
                }
            }
            // Up to three compression attempts, one second apart, stopping at the first success.
            for (int attempt = 0; oldestFile != null && attempt < 3; ++attempt) {
                if (compressFile(oldestFile))
                    break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The raw file is deleted after these attempts whether or not compression succeeded,
            // so each pass removes one file.
            if (oldestFile != null) {
                oldestFile.delete();
            }
        }
    }

    final void waitForDataset(String nextFileName) {
        boolean didSucceed = false;
        // Because lastFilter is set before waiting, repeating a name returns at once even if the
        // first wait timed out.
        if (nextFileName.equals(this.lastFilter)) {
            return;
        }
        this.lastFilter = nextFileName;
        try {
            // Polls every 10 seconds until 120 seconds are used up, which allows at most 12
            // checks.
            int timeout = 120;
            while (timeout > 0) {
                File[] dataDir = getDataDir().listFiles();
                int fileCount = dataDir.length;
                // With two or more datasets, the descending name sort puts the highest name first.
                // The wait succeeds once that name differs from nextFileName.
                if (fileCount > 1) {
                    Arrays.sort(dataDir, new FileNameComparator(this));
                    // the newest dataset is no longer the one being waited for
                    if (!dataDir[0].getName().equals(nextFileName)) {
                        didSucceed = true;
                        break;
                    }
                } else if (fileCount == 1) {
                    String foundName = dataDir[0].getName();
                    if (!foundName.equals(nextFileName)) {
                        CLog.w("S3Uploader", "waitForFilterEngine: found unexpected singleton dataset " + foundName);
                        break;
                    }
                } else {
                    CLog.w("S3Uploader", "waitForFilterEngine: unexpected file count " + fileCount);
                }
                try {
                    Thread.sleep(10000);
                    timeout -= 10;
                } catch (InterruptedException e) {
                    CLog.w("S3Uploader", "waitForFilterEngine: " + e.getMessage());
                    break;
                }
            }
            if (!didSucceed) {
                CLog.w("S3Uploader", "waitForFilterEngine: did not find " + nextFileName);
            } else {
                CLog.i("S3Uploader", "waitForFilterEngine: found " + nextFileName);
            }
        } catch (Exception e) {
            CLog.e("S3Uploader", "waitForFilterEngine", e);
        }
    }

    private boolean compressFile(File dataFile) {
        try {
            // An empty file counts as compressed even though no .bz2 file is written.
            if (dataFile.length() == 0) {
                return true;
            }
            BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(dataFile));
            BufferedOutputStream outStream = new BufferedOutputStream(
                    new BZip2CompressorOutputStream(
                            new FileOutputStream(new File(uploadDir, dataFile.getName() + ".bz2")), 3));
            byte[] buffer = new byte[65536];
            while (true) {
                int numBytes = inStream.read(buffer);
                // read returns -1 at end of file, which ends the copy.
                if (numBytes <= 0) {
                    break;
                }
                outStream.write(buffer, 0, numBytes);
            }
            inStream.close();
            outStream.close();
            return true;
        } catch (FileNotFoundException e) {
            CLog.e("S3Uploader", "FileNotFoundException reading file " + dataFile.getName(), e);
        } catch (IOException e) {
            CLog.e("S3Uploader", "IOException compressing file " + dataFile.getName(), e);
        }
        return false;
    }

}
