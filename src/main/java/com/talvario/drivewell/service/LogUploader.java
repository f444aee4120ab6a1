/*
 * Writes a local log file, rotates it into timestamped bzip2 archives and uploads the waiting
 * archives to the remote log server. openNewLog must succeed before rotateAndCompress, which
 * closes the writer and archives the file; writing resumes only after another openNewLog.
 * uploadWaitingLogs lists archives through LogFileFilter, deletes any that fail parseLogFile,
 * sorts the rest oldest first and posts them one by one through ApiConfig.postFile, stopping at
 * the first failure. Archiving and listing both lock the log directory, so they never overlap.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.util.Log;

import com.talvario.drivewell.common.CompressionType;
import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.common.NetworkResult;
import com.talvario.drivewell.common.NetworkResultStatus;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LogUploader {
    final String prefix;

    /**
     * Reset at the start of each upload run and increased by the length of each file the server
     * accepts; reported in the returned NetworkResult.
     */
    long bytesSent;
    private final String uploadPath = "/VTrack/log";

    private final File logDir;
    private OutputStreamWriter logWriter = null;
    private File currentLog;
    private final SyncedClock timeSource;
    private final ApiConfig config;

    public LogUploader(String logName, ApiConfig config, Context context, SyncedClock timeSource) {
        this.logDir = context.getDir("clog", Context.MODE_PRIVATE);
        this.prefix = logName;
        this.timeSource = timeSource;
        this.config = config;
    }

    /**
     * Always reuses the file named by the prefix, so FileOutputStream truncates whatever is left
     * there. On failure the error is logged, and null is returned if the file could not be opened.
     */
    public OutputStreamWriter openNewLog() {
        try {
            if (logWriter != null) {
                logWriter.close();
                logWriter = null;
            }
            currentLog = new File(logDir, prefix);
            logWriter = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(
                    currentLog)));
        } catch (IOException e) {
            Log.e("LogShipper", e.getMessage(), e);
        }
        return logWriter;
    }

    /**
     * Requires a writer from openNewLog; without one, logWriter is null and the close throws.
     * Example: prefix "app" and clock 1234 give the archive name "app.1234.log". The writer is not
     * reopened here.
     */
    public void rotateAndCompress() {
        try {
            logWriter.close();
            Log.v("LogShipper", "close adding mCurrentLog=" + currentLog.getAbsolutePath());
            // Compress the closed log into a timestamped bz2 archive.
            String name = prefix + "." + timeSource.now() + ".log";
            synchronized (logDir) {
                FileUtils.compressFile("LogShipper", logDir, currentLog, name, CompressionType.BZIP2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recovers the timestamp from the name: "app.1234.log.bz2" loses ".log.bz2", giving
     * "app.1234", then loses "app.", giving "1234". A null return makes the caller delete the
     * file, so bad names and empty files are discarded rather than retried.
     */
    private StampedLogFile parseLogFile(File f) {
        long logs;
        String filename = f.getName().replace(".log.bz2", "").replace(prefix + ".", "");
        try {
            logs = Long.parseLong(filename);
        } catch (NumberFormatException e) {
            CLog.e("LogShipper", "Failed to parse timestamp from upload file="+f.getName(), e);
            return null;
        }
        if (!f.exists()) {
            CLog.e("LogShipper", "Non-existent upload file="+f.getName());
            return null;
        }
        if (!f.canRead()) {
            CLog.e("LogShipper", "Cannot read upload file="+f.getName());
            return null;
        }
        if (f.getTotalSpace() == 0) {
            CLog.e("LogShipper", "Total space empty upload file="+f.getName());
            return null;
        }
        if (f.length() == 0) {
            CLog.e("LogShipper", "Empty upload file="+f.getName());
            return null;
        }
        return new StampedLogFile(this, f, logs);
    }

    /**
     * The key is checked before touching the directory, and a null listing yields NO_ACTION.
     * SUCCESS means at least one file went through: of three files, if the second fails, count is
     * 1 and the result is SUCCESS. With no archives, or a failed first post, count stays 0 and the
     * status is NETWORK_FAILURE.
     */
    public NetworkResult uploadWaitingLogs() {
        bytesSent = 0;

        String apikey = config.getApiKey();
        if (apikey == null) {
            CLog.w("LogShipper", "Cannot upload logs without API Key");
            return new NetworkResult(NetworkResultStatus.NO_CREDENTIALS);
        }

        String url = config.getRemoteLogUrl();
        File[] files;
        synchronized (logDir) {
            files = logDir.listFiles(new LogFileFilter(this));
        }
        if (files == null) {
            CLog.w("LogShipper", "listing dir returned null");
            return new NetworkResult(NetworkResultStatus.NO_ACTION);
        }

        List<StampedLogFile> stampedLogs = new ArrayList<>();
        for (File file : files) {
            StampedLogFile parsed = parseLogFile(file);
            if (parsed == null) {
                file.delete();
            } else {
                stampedLogs.add(parsed);
            }
        }

        // Oldest first, so the server receives logs in time order and any failure leaves the
        // newest files for the next run.
        Collections.sort(stampedLogs);

        int count = 0;
        int total = stampedLogs.size();
        for (StampedLogFile stampedLog : stampedLogs) {
            // upload the file
            boolean ok = postLog(stampedLog, url, apikey);
            if (!ok) {
                break;
            }
            count++;
        }

        CLog.i("LogShipper", "uploadWaitingLogs "+count+"/"+total);

        NetworkResultStatus status = (count > 0) ? NetworkResultStatus.SUCCESS : NetworkResultStatus.NETWORK_FAILURE;
        return new NetworkResult(status, count, bytesSent);
    }

    private boolean postLog(StampedLogFile log, String url, String apikey) {
        URL postUrl;
        String urlString = url + uploadPath + "?prefix=" + prefix + "&timestamp=" + log.createTime;
        try {
            postUrl = new URL(urlString);
        } catch (MalformedURLException e) {
            CLog.w("LogShipper", "Somehow put together a malformed url: " + urlString);
            return false;
        }
        HttpURLConnection conn = null;

        try {
            // Passing false keeps AWS headers off. The ".bz2" suffix makes setUploadHeaders add
            // Content-Encoding bzip2.
            conn = config.postFile(postUrl, log.file, "application/text", false);
            int responseCode = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as failure, and the
            // file stays for a retry.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                CLog.i("LogShipper", "Failed sending " + log.file.getName());
                return false;
            }
            bytesSent += log.file.length();
            log.file.delete();
            return true;
        } catch (EOFException e) {
            CLog.w("LogShipper", "got EOFException from POST to " + urlString + " err=" + e.toString());
            if (log!=null && log.file!=null) {
                log.file.delete();
            }
        } catch (IOException e) {
            CLog.w("LogShipper", "got IOException from POST to " + urlString + " err=" + e.toString());
        } finally {
            // The connection is released on every path, including the early return for a non-200
            // status.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }
}
