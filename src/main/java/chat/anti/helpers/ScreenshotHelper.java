/*
 * Reports screenshots taken during a dialogue. Once a caller registers the ContentObserver, it is
 * told of media changes, and each changed URI is queried for image rows whose name or path
 * contains "screenshot" in any case. Each matching row sends one presence event with the dialogue
 * id through a Parse cloud function. From Android Q the display name and relative path columns are
 * read; older versions read the file path column.
 */
package chat.anti.helpers;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import chat.anti.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Map;

public class ScreenshotHelper {
    /**
     * Sent with every event; it may be null or empty, and isDialogueIdEmpty lets callers check for
     * that.
     */
    private final String dialogueId;

    public ScreenshotHelper(String dialogueId) {
        this.dialogueId = dialogueId;
    }

    /**
     * Created lazily by getContentObserver and then reused, so every call returns the same
     * instance.
     */
    private ContentObserver observer;

    static void handleLegacyChange(ScreenshotHelper screenshotHelper, Uri uri) {
        screenshotHelper.scanLegacyMediaData(uri);
    }

    static void handleQChange(ScreenshotHelper screenshotHelper, Uri uri) {
        screenshotHelper.scanMediaDisplayName(uri);
    }

    /**
     * Queries with no selection and no sort order, so every row the URI yields is scanned. The
     * cursor can be null, and closing it is left to the caller.
     */
    private Cursor queryMedia(Uri uri, String[] projection) {
        ContentResolver resolver = MainApplication.getAppContext().getContentResolver();
        return resolver.query(uri, projection, null, null, null);
    }

    private void scanLegacyMediaData(Uri uri) {
        Cursor cursor = queryMedia(uri, new String[]{MediaStore.Images.Media.DATA});
        if (cursor == null) return;
        int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

        // getColumnIndex gives -1 for a missing column, in which case no row is read.
        if (index >= 0) {
            while (cursor.moveToNext()) {
                if (cursor.getString(index) != null && cursor.getString(index).toLowerCase().contains("screenshot")) {
                    sendScreenshotEvent();
                }
            }
        }
        cursor.close();
    }

    private void scanMediaDisplayName(Uri uri) {
        Cursor cursor = queryMedia(uri, new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH});
        if (cursor == null) return;
        int relativePath = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH);
        int displayName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

        while (cursor.moveToNext()) {
            String name = cursor.getString(displayName);
            String path = cursor.getString(relativePath);
            // Either the file name or the folder path can match, so a file under a Screenshots
            // folder counts even with a different name.
            if ((name != null && name.toLowerCase().contains("screenshot")) || (path != null && path.toLowerCase().contains("screenshot"))) {
                sendScreenshotEvent();
            }
        }
        cursor.close();
    }

    private void sendScreenshotEvent() {
        Map<String, String> map = new HashMap<>();
        map.put("dialogueId", dialogueId);
        map.put("eventType", "screenShot");
        // Runs in the background; the reply and any error are ignored, so a failed report is not
        // retried.
        ParseCloud.callFunctionInBackground("v1:dialogue.presence.screen", map, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject resp, ParseException e) { }
        });
    }

    public ContentObserver getContentObserver() {
        try {
            if (observer == null) {
                // The handler on the main looper means onChange, and so the cursor queries, run on
                // the main thread.
                observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange, uri);

                        // MediaStore.Images.Media.RELATIVE_PATH exists only from Android Q, so
                        // only that branch asks for it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            handleQChange(ScreenshotHelper.this, uri);
                        } else {
                            handleLegacyChange(ScreenshotHelper.this, uri);
                        }
                    }
                };
            }
            return observer;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Error in screenshot content observer");
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public Boolean isDialogueIdEmpty() {
        return dialogueId == null || dialogueId.isEmpty();
    }

}
