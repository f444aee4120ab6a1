package com.talvario.drivewell;

import com.talvario.drivewell.service.SyncJobService;

/**
 * The app's sync JobService, declared in the manifest and scheduled by the service's SyncThread.
 */
public class TelematicsSyncService extends SyncJobService {
}
