/*
 * Uncaught-exception handler that logs the thread name, the exception message and the full stack
 * trace, then ends the process with status 1 after a five-second pause. A null thread or throwable
 * leaves its part of the text empty.
 */
package com.talvario.drivewell.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public CrashHandler() {
    }

    public final void uncaughtException(Thread threadName, Throwable ex) {
        String threadNametext = "";
        String msgText = "";

        if (threadName != null) {
            threadNametext = threadName.getName();
        }
        if (ex != null) {
            Writer buffer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(buffer);
            ex.printStackTrace(printWriter);

            msgText += " ex.message = " + ex.getMessage();
            msgText += " stack =" + buffer.toString();
        }

        msgText = "Thread name = " + threadNametext + msgText;

        // Log in 1000-character pieces
        for (int j = 0; j <= msgText.length() / 1000; j++) {
            // For a 2500-character message, j runs 0 to 2 and logs 0–1000, 1000–2000 and
            // 2000–2500. endIndex is clamped to the length for the last piece.
            int endIndex = (j + 1) * 1000;
            if (endIndex > msgText.length()) {
                endIndex = msgText.length();
            }
            CLog.e("CMTUncaughtExceptionHandler", msgText.substring(j * 1000, endIndex));
        }

        try {
            // Waits five seconds before exiting; an interrupt only cuts the wait short.
            Thread.sleep(TimeUnit.SECONDS.toMillis(5));
        } catch (InterruptedException ignored) {
        }
        System.exit(1);
    }
}
