/*
 * Runs one S3 result download pass on a worker thread with the tokens it was given. When that pass
 * returns, whatever its outcome, it posts a remote trip-list change on the bus.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AwsTokens;
import com.talvario.drivewell.model.types.TripListChange;

final class RemoteDownloadTask implements Runnable {
    final S3ResultsDownloader downloader;
    final AwsTokens tokens;

    public RemoteDownloadTask(S3ResultsDownloader downloader0, AwsTokens awsTokens) {
        downloader = downloader0;
        tokens = awsTokens;
    }

    @Override
    public final void run() {
        downloader.downloadAll(tokens);    // don't care about result
        BusProvider.getBus().post(TripListChange.REMOTE);
    }
}
