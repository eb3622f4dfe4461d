/*
 * Installed as an uncaught-exception handler: logs the crash, closes the data manager, then kills
 * this process.
 */
package com.bridabex.subway;

import com.bridabex.subway.utility.Logger;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public CrashHandler() {
        super();
    }

    public final void uncaughtException(Thread thread, Throwable exc) {
        Logger.logError("Crash Exception", exc);
        SubwayApplication.getDataManager().close();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
