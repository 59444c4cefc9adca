// Stand-in for the CameraView 1.x library (not served; the camera is a device, absent here): hands the view's log lines to the registered loggers.
package com.otaliastudios.cameraview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CameraLogger {
    public static final int LEVEL_ERROR = 3;

    public interface Logger {
        void log(int level, String tag, String message, Throwable throwable);
    }

    private static final List<Logger> loggers = new CopyOnWriteArrayList<>();

    private CameraLogger() {
    }

    public static void registerLogger(Logger logger) {
        loggers.add(logger);
    }

    public static void unregisterLogger(Logger logger) {
        loggers.remove(logger);
    }

    static void log(int level, String tag, String message, Throwable throwable) {
        for (Logger logger : loggers) {
            logger.log(level, tag, message, throwable);
        }
    }
}
