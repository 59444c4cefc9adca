// Stand-in for the CameraView 1.x library (not served; the camera is a device, absent here): a plain view whose start and capture calls report that no camera is available.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {
    private static final String NO_CAMERA = "No camera available";

    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        TextView text = new TextView(context);
        text.setText(NO_CAMERA);
        text.setTextColor(Color.WHITE);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    // The settings below are for a camera; with none present there is nothing to apply them to.
    public void setSessionType(SessionType sessionType) {
    }

    public void setFacing(Facing facing) {
    }

    public void setVideoQuality(VideoQuality videoQuality) {
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /** There is no camera to open, so the view never starts. */
    public boolean isStarted() {
        return false;
    }

    public void start() {
        reportNoCamera();
    }

    /** Nothing is recorded: the file stays as it is and onVideoTaken is not called. */
    public void startCapturingVideo(File file, long durationMillis) {
        reportNoCamera();
    }

    public void stopCapturingVideo() {
    }

    public void stop() {
    }

    public void destroy() {
        listeners.clear();
    }

    private void reportNoCamera() {
        CameraException error = new CameraException(NO_CAMERA);
        CameraLogger.log(CameraLogger.LEVEL_ERROR, "CameraView", NO_CAMERA, error);
        for (CameraListener listener : listeners) {
            listener.onCameraError(error);
        }
    }
}
