package chat.anti.helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Writes content to fileName in the logs folder. If the folder cannot be found or created, content
 * goes to the clipboard instead. All three fields must be set before run.
 */
class Utils$35 implements Runnable {
    Activity activity;
    String fileName;
    String content;

    @Override
    public void run() {
        try {
            File folder = new File(Utils.getStoragePath("logs", activity));

            // exists() is checked first because mkdirs() returns false for a folder that already
            // exists.
            boolean success = folder.exists() || folder.mkdirs();

            if (success) {
                File file = new File(folder, fileName);
                // The result is ignored; FileOutputStream truncates an existing file anyway.
                file.createNewFile();

                FileOutputStream outputStream = new FileOutputStream(file);
                OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);
                outputWriter.append(content);

                outputWriter.close();
                outputStream.flush();
                outputStream.close();

                final String folderPath = folder.toString();

                // Toasts and clipboard access are posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Utils.showToast(activity, fileName + " saved to " + folderPath, -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("antichat log", content);
                            clipboard.setPrimaryClip(clipData);

                            Utils.showToast(activity, "log data copied to clipboard, paste to see it", -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Errors are caught as well as exceptions, so this background task only prints them.
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }
}
