/*
 * Checks that the service's live log in the app's private clog directory was opened and written,
 * then makes it roll. The test sets a tiny rotation interval in the server configuration, forces
 * the bound service to refresh its configuration and syncs, then restores a long interval the same
 * way. A sync broadcast then triggers the upload. The test finds it among the server's uploads of
 * kind log, decompresses it with bzip2 and checks it for the closing line and the user's id. The
 * local archives must then be gone.
 */
package com.talvario.drivewell;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.talvario.drivewell.api.CmtBoundServiceIF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** CLog writes the service's log file and rolls it into archives that LogUploader posts to the log host. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @Test
    public void serviceLogIsWrittenRolledAndUploadedToTheLogHost() throws Exception {
        try (AppRun run = AppRun.signedIn("log@example.org", new JsonObject())) {
            Application app = RuntimeEnvironment.getApplication();
            File dir = app.getDir("clog", Context.MODE_PRIVATE);
            // The live log is the file named clog inside that directory.
            String live = new String(Files.readAllBytes(new File(dir, "clog").toPath()), StandardCharsets.UTF_8);
            assertTrue(live, live.contains(" INFO CLog ") && live.contains(" open\n"));
            assertTrue(live.contains(" INFO ServiceThread "));

            // a short rotation interval in the server's configuration, fetched by the app, rolls the log; the next sync pass posts it
            configure(run, app, "1");
            configure(run, app, "21600000");
            app.sendBroadcast(new Intent(app.getPackageName() + ".action.SYNC_NOW_REQUEST"));
            SyncTest.await(() -> logUpload(run) != null, 40000);
            AppServerStandIn.Upload upload = logUpload(run);
            assertTrue(upload.name.startsWith("clog."));
            String posted = SyncTest.bunzip(upload.data);
            // The archive holds the close line, so the log was closed before it was rolled.
            assertTrue(posted, posted.contains(" INFO CLog ") && posted.contains(" close\n"));
            // After the upload, no .log.bz2 archive may remain in the directory.
            SyncTest.await(() -> dir.list((d, name) -> name.endsWith(".log.bz2")).length == 0, 20000);
            assertEquals(run.servers.appServer().userIdForEmail("log@example.org"), upload.userId);
        }
    }

    private static void configure(AppRun run, Application app, String rotateMs) {
        run.servers.appServer().putConfig("clog_time_before_ship_msecs", rotateMs);
        // The service's binder is cast to CmtBoundServiceIF, and its forceConfigRefresh must
        // report true before the sync reads the new value.
        assertTrue(((CmtBoundServiceIF) Host.service(DriveWellService.class.getName()).get()
                .onBind(new Intent(app, DriveWellService.class))).forceConfigRefresh());
        ConfigFetchTest.syncNow(app);
    }

    private static AppServerStandIn.Upload logUpload(AppRun run) {
        // Returns the first upload of kind log, or null, so it can serve as the polling condition.
        for (AppServerStandIn.Upload u : run.servers.appServer().uploads()) {
            if (u.kind.equals("log")) return u;
        }
        return null;
    }
}
