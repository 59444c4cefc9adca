/*
 * Records one video with the CameraView library and returns its path to the caller. onCreate loads
 * the remote video config, picks the front or back camera from the front extra and sets video mode
 * and quality. The first button tap starts capture into a new file in the app's external pictures
 * directory; the second schedules the stop. When the library reports the finished video,
 * videoSaved is set and finishWithResult returns its path. A back press returns no path and
 * deletes the file unless it was reported saved; onResume and onPause start and stop the camera.
 */
package chat.anti.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import chat.anti.RemoteConfigManager;
import chat.anti.helpers.Utils;
import chat.anti.helpers.video.VideoConfig;
import chat.anti.objects.SDate;

import com.antiland.R;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.SessionType;
import com.otaliastudios.cameraview.VideoQuality;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CameraViewActivity extends Activity {
    CameraView cameraView;
    ImageView cameraButton;

    /**
     * Set after a successful start and cleared by the tap that schedules the stop.
     */
    boolean recording = false;

    /**
     * Path of the file most recently created by createVideoFile; finishWithResult deletes it
     * unless videoSaved is set.
     */
    private String videoPath;
    private VideoConfig videoConfig;
    private boolean videoSaved = false; // Track if we manually saved the video
    private CameraLogger.Logger cameraLogger;

    private File createVideoFile() throws IOException {
        // Create an video file name
        String timeStamp = SDate.fromDate(new Date()).toKey();
        String videoFileName = "MP4_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File video = File.createTempFile(
                videoFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        // Stored before returning so finishWithResult can remove the file if no video is reported.
        videoPath = video.getPath();

        // Asks the media scanner to index the new path right after the empty file is created.
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.parse(videoPath);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);

        return video;
    }

    private VideoQuality getVideoQuality() {
        // Only a configured width of exactly 1920 selects 1080p; a missing config or any other
        // width, such as 1280, gives 720p.
        if (videoConfig == null) {
            return VideoQuality.MAX_720P;
        }
        if (videoConfig.getWidth() == 1920) {
            return VideoQuality.MAX_1080P;
        }
        // Default to 720P for all other cases
        return VideoQuality.MAX_720P;
    }

    /**
     * The parameter is the path returned to the caller, while the field is the file that was
     * created. RESULT_OK is set in both cases, so callers tell a recording from a cancel by
     * whether video_path is present.
     */
    private void finishWithResult(String videoPath) {
        Utils.hideProgressDialog(CameraViewActivity.this);
        
        // If video was not saved successfully, delete the file
        if (this.videoPath != null && !videoSaved) {
            Utils.deleteFile(this.videoPath);
        }
        
        Intent videoIntent = new Intent();
        if (videoPath != null) {
            videoIntent.putExtra("video_path", videoPath);
        }
        setResult(RESULT_OK, videoIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // User cancelled, don't keep the file
        finishWithResult(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_camera_view);

        // Load video config from remote config
        videoConfig = RemoteConfigManager.getSharedInstance().getVideoConfig();

        cameraView = findViewById(R.id.cameraView);
        // Back camera unless the caller sets the front extra to true.
        boolean front = getIntent().getBooleanExtra("front", false);

        cameraView.setSessionType(SessionType.VIDEO);
        if (front) {
            cameraView.setFacing(Facing.FRONT);
        } else {
            cameraView.setFacing(Facing.BACK);
        }
        cameraView.setVideoQuality(getVideoQuality());
        cameraButton = findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording) {
                    try {
                        // Records into a fresh file, with the duration limit from the config. Any
                        // exception from file creation or start shows an error status and returns,
                        // leaving the button and the recording flag unchanged.
                        cameraView.startCapturingVideo(createVideoFile(), videoConfig.getDurationMs());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showStatusMessage(CameraViewActivity.this, getString(R.string.ERROR), 3);
                        return;
                    }
                    recording = true;
                    Drawable drawable = ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.ic_stop_white_36dp,
                            null);
                    cameraButton.setBackgroundDrawable(drawable);
                } else {
                    // The progress dialog stays up until finishWithResult hides it.
                    Utils.showProgress(CameraViewActivity.this);

                    // Stop the recording after a short delay
                    cameraView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cameraView.stopCapturingVideo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1500);
                    // The flag is cleared and the button hidden immediately, 1500 ms before the
                    // stop actually runs, so the button cannot be tapped again and the activity
                    // ends from onVideoTaken.
                    recording = false;
                    cameraButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Logging
        cameraLogger = new CameraLogger.Logger() {
            @Override
            public void log(int level, String tag, String message, Throwable throwable) {
                // Every library message, whatever its level, goes to Log.d under the CAMERA tag;
                // the logger is registered globally and unregistered in onDestroy.
                Log.d("CAMERA", message);
            }
        };
        CameraLogger.registerLogger(cameraLogger);

        // Callback
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] imageBytes) {
                super.onPictureTaken(imageBytes);
            }

            @Override
            public void onVideoTaken(File videoFile) {
                super.onVideoTaken(videoFile);
                // Video was successfully saved, mark it so we don't delete it
                videoSaved = true;
                // Ends the activity with the library's file path as the result.
                finishWithResult(videoFile.getPath());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraLogger != null) {
            CameraLogger.unregisterLogger(cameraLogger);
        }
        try {
            // Guarded so a failure while releasing the camera only prints a stack trace.
            cameraView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The camera stops whenever the activity leaves the foreground; onResume restarts it
            // and also performs the first start after onCreate.
            cameraView.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The isStarted check keeps an already running camera from being started twice.
            if (!cameraView.isStarted()) {
                cameraView.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
