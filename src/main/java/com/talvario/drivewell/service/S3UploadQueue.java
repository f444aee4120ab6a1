/*
 * Upload queue whose compressed datasets sit in the app-private uploads directory. uploadPending
 * sends them oldest first, judged by the numeric timestamp in each name. It sends each file
 * straight to S3 with session credentials from settings. The first AmazonClientException switches
 * the rest of the pass to an HTTPS proxy POST. Each uploaded file is deleted, and the pass stops
 * at the first failed upload. The result lists the uploaded names without the .bz2 suffix and
 * whether any files remain.
 */
package com.talvario.drivewell.service;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.talvario.drivewell.common.AwsTokens;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class S3UploadQueue extends UploadQueue {

    Context context;

    public S3UploadQueue(Context context, ApiConfig apiConfig, SyncedClock clock) {
        super(context, apiConfig, clock);
        this.context = context;
    }

    @Override
    final File resolveUploadDir(Context context) {
        // Called from the UploadQueue constructor before this class's context field is assigned,
        // which is why it uses the parameter.
        return context.getDir("uploads", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when settings holds no AWS tokens; uploadPending then uploads nothing and
     * reports the existing files as still pending.
     */
    private AmazonS3Client createClient() {
        AmazonS3Client s3Client = null;
        AwsTokens tokens = this.settings.getAwsTokens();
        if (tokens != null) {
            ClientConfiguration config = new ClientConfiguration();
            // The value is in milliseconds, so connection attempts give up after 15 seconds.
            config.setConnectionTimeout(15000);
            s3Client = new AmazonS3Client(
                    new BasicSessionCredentials(tokens.accessKey, tokens.secretKey, tokens.sessionToken),
                    config);
            String endpoint = this.settings.getS3Endpoint();
            Region region = this.settings.getAwsRegion();
            s3Client.setEndpoint(endpoint);
            s3Client.setRegion(region);
        }
        return s3Client;
    }

    @Override
    final UploadResult uploadPending() {
        // Reset at the start of each pass so the count passed to UploadResult covers only this
        // pass.
        byteCount = 0;
        File[] files = this.uploadDir.listFiles();
        int initialCount = files.length;
        List<String> uploadedFiles = new ArrayList<String>();
        if (initialCount > 0) {
            CLog.i("S3Uploader", "uploadWaitingFiles length=" + initialCount);
        }

        boolean switchedToProxy = false;
        AmazonS3Client s3Client = createClient();
        if (s3Client != null) {
            // Each turn uploads one file and then lists the directory again. The loop ends when
            // the directory is empty or on a break. Example: files 200.bz2 and 100.bz2 are sent as
            // 100 and then 200.
            while (files.length > 0) {
                long oldestTime = -1;
                File oldestFile = null;
                for (File file : files) {
                    try {
                        // The name minus .bz2 must parse as a long; 1700.bz2 gives 1700. A file
                        // whose name does not parse is deleted below, so it cannot block the loop.
                        long fileTime = Long.parseLong(file.getName().replace(".bz2", ""));
                        if (oldestTime < 0 || fileTime < oldestTime) {
                            oldestTime = fileTime;
                            oldestFile = file;
                        }
                    } catch (NumberFormatException e) {
                        CLog.e("S3Uploader", "Failed to parse upload file=" + file.getName(), e);
                        file.delete();
                    }
                }
                if (oldestFile != null) {
                    try {
                        boolean success;
                        // Once switched, every later file in this pass goes through the proxy; a
                        // new pass starts again with direct S3.
                        if (!switchedToProxy) {
                            success = uploadFile(oldestFile, s3Client);
                        } else {
                            success = uploadViaProxy(oldestFile);
                        }
                        if (success) {
                            uploadedFiles.add(oldestFile.getName().replace(".bz2", ""));
                            oldestFile.delete();
                        } else {
                            // A failed file is kept for a later pass unless it is stale. Either
                            // way the pass stops, so later files wait behind it.
                            discardStaleFile(oldestFile);
                            break;
                        }
                    } catch (AmazonClientException e) {
                        // AmazonServiceException extends AmazonClientException in this SDK, so
                        // service errors from S3 also trigger the switch. The file is not deleted,
                        // and the next turn retries it through the proxy.
                        if (!switchedToProxy) {
                            CLog.i("S3Uploader", "Switching to proxy");
                            switchedToProxy = true;
                        } else {
                            break;
                        }
                    }
                }
                // Listing again picks up deletions made above, so the loop ends once nothing is
                // left.
                files = this.uploadDir.listFiles();
            }
            if (initialCount > 0) {
                CLog.i("S3Uploader", "uploaded " + uploadedFiles.size() + "/" + initialCount + " files, " +
                        " oldest=" + (uploadedFiles.size() == 0 ? "null" : uploadedFiles.get(0)));
            }
        } else {
            CLog.e("S3Uploader", "Could not create AWS client");
        }
        // When no client could be built, files is still the first listing, so every existing file
        // counts as pending.
        boolean havePending = files.length != 0;
        return new UploadResult(this, uploadedFiles, havePending, byteCount);
    }

    // private: helper methods to uploadPending

    private boolean uploadFile(File file, AmazonS3Client s3Client) {
        // Without a user id no object key can be built. Returning false makes uploadPending keep
        // the file unless it is stale, and stop the pass.
        String uid = settings.getUserId();
        if (uid == null) {
            CLog.w("S3Uploader", "Cannot uploadAndDeleteOneFile without valid userID");
            return false;
        }
        long byteCount = 0;
        boolean didSucceed = false;
        byteCount += file.length();
        // The key is userId/deviceId/fileName, for example u1/d9/1700.bz2.
        String key = uid + "/" + this.settings.deviceId + "/" + file.getName();
        ObjectMetadata metadata = new ObjectMetadata();
        // Asks S3 to encrypt the object at rest with AES-256.
        metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        PutObjectRequest por = new PutObjectRequest(this.settings.getBucketName(), key, file);
        por.setMetadata(metadata);
        try {
            s3Client.putObject(por);
            didSucceed = true;
        } catch (AmazonClientException e) {
            throw e;
        } catch (Exception e) {
            CLog.e("S3Uploader", "uploadAndDeleteOneFile " + file.getName() + " size=" + byteCount, e);
        }
        return didSucceed;
    }

    private void discardStaleFile(File file) {
        // These values are seconds: 1,209,600 is 14 days and 259,200 is 3 days.
        long niceSeconds = 1_209_600L;
        long dropSeconds = 259_200L;
        long now = System.currentTimeMillis();
        long modified = file.lastModified();
        // Deletes a file last modified more than 14 days ago. For example, one modified 15 days
        // ago is dropped, while one modified 2 days ago is kept and retried in a later pass.
        if (modified < now - niceSeconds * 1000) {
            CLog.e("S3Uploader", "Failed to upload " + file.getName());
            file.delete();
        } else if (modified > now + dropSeconds * 1000) {
            CLog.e("S3Uploader", "Tossing file with ts too far in future " + file.getName());
            file.delete();
        }
    }

    private boolean uploadViaProxy(File file) {
        boolean success = false;
        String urlString = this.settings.getAwsStage();
        // the token is kept out of logged URLs
        String logUrlStr = "https://mobile-proxy.uploads.example/upload?filename=" + file.getName();
        // The token from getAwsStage goes only into the URL actually posted, never into logUrlStr.
        String postUrlStr = logUrlStr + "&token=" + urlString;
        URL postUrl;
        try {
            postUrl = new URL(postUrlStr);
        } catch (MalformedURLException e) {
            CLog.e("S3Uploader", "bad URL " + logUrlStr);
            return success;
        }
        HttpURLConnection connection = null;
        try {
            connection = this.settings.postFile(postUrl, file, "application/json", true);
            int status = connection.getResponseCode();
            switch (status) {
                // A 409 counts as success just like a 200, so uploadPending deletes the file in
                // both cases.
                case HttpURLConnection.HTTP_CONFLICT:
                case HttpURLConnection.HTTP_OK:
                    CLog.i("S3Uploader", "upload OK " + file.getName() + " backup code=" + status);
                    success = true;
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    CLog.e("S3Uploader", "Bad api_key", null);
                    break;
                default:
                    // Other 4xx codes are logged as warnings and other codes as errors. All of
                    // them leave success false, so the file is kept or judged stale and the pass
                    // stops.
                    if (status / 100 == 4) {
                        CLog.w("S3Uploader", "backupUpload rejection code=" + status
                                + " for " + file.getName());
                    } else {
                        CLog.e("S3Uploader", "backupUpload code=" + status
                                + " for " + file.getName());
                    }
                    break;
            }
        } catch (IOException e) {
            CLog.i("S3Uploader", "backupUpload IOException from POST to " + logUrlStr
                    + " " + e.getMessage());
        } catch (Exception e) {
            CLog.e("S3Uploader", "backupUpload exception from POST to " + logUrlStr, e);
        } finally {
            // Disconnecting in finally releases the connection whether the request succeeded,
            // failed or threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return success;
    }

}
