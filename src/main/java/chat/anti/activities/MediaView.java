/*
 * Shows one chat message's photo or video full screen. onCreate reads the message and dialogue ids
 * from the intent and waits for the first layout pass before fetchMessage loads the message.
 * processMessage then renders bytes the message already holds, downloads them from its data URL,
 * or hands the message to Utils.fetchPhotos. A receiver registered between onResume and onPause
 * calls fetchMessage again whenever a persisted-message broadcast carries the same message id.
 * Video bytes go to temp files in the cache dir, which onDestroy deletes.
 */
package chat.anti.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import chat.anti.asynctasks.AsyncPhotoMessageFetcherForMediaView;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Message;

import com.antiland.R;
import com.github.chrisbanes.photoview.PhotoView;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaView extends BaseDesignActivity implements UserCallback {

    protected ProgressBar progressBar;
    protected PhotoView photoView;
    protected VideoView videoView;
    private ParseUser user;
    private String messageId;
    private String dialogueId;
    private RelativeLayout rootLayout;
    /**
     * Tracks whether the system bars are shown; the photo tap listener reads it to choose between
     * hideSystemUi and showSystemUi, and both of those methods update it.
     */
    private boolean uiVisible = true;
    private View decorView;
    private ProgressBar actionProgressBar;
    /**
     * Every temp video file created by writeVideoToTempFile is added here so onDestroy can delete
     * it, even when the file was not fully written.
     */
    private final List<File> videoFiles = new ArrayList<>();

    /**
     * Chooses how to get the message's media. The argument must be a Message, or the cast throws.
     * A video that already has bytes is played and the method returns. A photo that already has
     * bytes is shown at once, but the method goes on and may still download the large version,
     * which replaces the bitmap when it arrives.
     */
    private void processMessage(Object fetchedMessage) {
        Message message = (Message) fetchedMessage;

        byte[] content = message.getPhoto();
        final String CONTENT_TEXT = message.getText();
        if (content != null) {
            if (CONTENT_TEXT.startsWith("[photo]")) {
                showImage(content, CONTENT_TEXT, message.getDialogueId());

            } else if (CONTENT_TEXT.startsWith("[video]")) {
                playVideo(content, message.getDataUrl(), CONTENT_TEXT, message.getDialogueId());
                return;
            }
        }
        final String urlToLoad = message.getDataUrl();

        // Falls back to Utils.fetchPhotos when the URL is "none", or when the text is neither a
        // photo nor a video, or when it is a video whose bytes are already present. So the
        // download branch is taken only for a photo, or for a video without bytes, that has a real
        // URL. For example, "[video]" with null content and a real URL downloads, while "[text]"
        // with any URL goes to fetchPhotos.
        if (urlToLoad.equals("none") || !CONTENT_TEXT.startsWith("[photo]") && (!CONTENT_TEXT.startsWith("[video]") || content != null)) {
            List<Message> messagesToLoadBinary = new ArrayList<>();
            messagesToLoadBinary.add(message);

            Utils.fetchPhotos(messagesToLoadBinary, this, dialogueId);
        } else {
            // Stays null for videos, so the ternary below downloads the original URL for them and
            // the rewritten URL only for photos.
            String newUrl = null;
            if (CONTENT_TEXT.startsWith("[photo]")) {
                // load the large image instead of the thumbnail
                newUrl = urlToLoad.replace("img.photohost.example/thumb/", "img.photohost.example/large/");
                message.setDataUrl(newUrl);
            }
            Utils.downloadBytes(!CONTENT_TEXT.startsWith("[photo]") ? urlToLoad : newUrl, new CustomCallback() {
                @Override
                public void onProgress(Object o) {
                    // Runs when the download delivers bytes; anything that is not a byte array is
                    // ignored. The bytes are stored on the message and saved through DBHelper
                    // before display, so later fetches can read them locally.
                    if (o != null && o instanceof byte[]) {
                        byte[] bytes = (byte[]) o;
                        message.setPhoto(bytes);
                        List<Message> tempSavedMsgs1 = new ArrayList<Message>();
                        tempSavedMsgs1.add(message);

                        DBHelper.getInstance(MediaView.this).saveMessages(tempSavedMsgs1, false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (actionProgressBar != null) {
                                    actionProgressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        });

                        // Re-reads the prefix from the message so photos and videos go to their
                        // own renderers; text with neither prefix is saved but not displayed.
                        String txt = message.getText();
                        if (txt.startsWith("[video]")) {
                            playVideo((byte[]) o, message.getDataUrl(), txt, message.getDialogueId());
                        } else {
                            if (txt.startsWith("[photo]")) {
                                showImage((byte[]) o, message.getText(), message.getDialogueId());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the message asynchronously. A Message result goes to processMessage. Anything else,
     * including null, falls back to Utils.fetchPhotos with a placeholder that carries only the
     * dialogue and message ids.
     */
    private void fetchMessage() {
        new AsyncPhotoMessageFetcherForMediaView(getApplicationContext(), dialogueId, messageId, new CustomCallback() {
            @Override
            public void onSuccess(Object msgs) {
                // The fetcher's success callback is treated as a failure here and only shows the
                // try-later message; the message itself is expected through onProgress.
                Utils.showStatusMessage(MediaView.this, getString(R.string.ERROR_TRY_LATER), 2);
            }

            @Override
            public void onProgress(Object fetchedMessage) {
                super.onProgress(fetchedMessage);
                if (fetchedMessage instanceof Message) {
                    processMessage(fetchedMessage);
                } else {
                    Utils.logMessage(" fetched msg is null did: " + dialogueId + " ,msgid: " + messageId + " \n fetching again");
                    List<Message> messagesToLoadBinary = new ArrayList<>();
                    // The placeholder carries only the dialogue id and the message id, which is
                    // all fetchPhotos gets to work with when the local lookup returned nothing.
                    messagesToLoadBinary.add(new Message(null, null, null, dialogueId, null, null, messageId));
                    Utils.fetchPhotos(messagesToLoadBinary, MediaView.this, dialogueId);
                }
            }
        }).execute();
    }

    /**
     * Writes video bytes to an .mp4 in the cache dir, because VideoView plays from a path or URI,
     * not from a byte array. Returns null when the temp file could not be created or written.
     */
    private File writeVideoToTempFile(byte[] content) {
        File fTemp = null;
        try {
            fTemp = File.createTempFile("file", ".mp4", getCacheDir());
            // deleteOnExit acts only when the VM exits normally, so onDestroy deletes the file.
            fTemp.deleteOnExit();
            videoFiles.add(fTemp);
            try (FileOutputStream fos = new FileOutputStream(fTemp)) {
                fos.write(content);
            }
        } catch (IOException originalException) {
            originalException.printStackTrace();
            if (fTemp != null) {
                fTemp.delete();
                fTemp = null;
            }
        } catch (Throwable ignored) {
            Log.i("AC_CUSTOM_LOGGING", "MediaView.getVideoFromBytes: ");
            ignored.printStackTrace();
        }
        return fTemp;
    }

    /**
     * Hides the full-screen spinner that onCreate made visible; it is called once an image or
     * video is on screen.
     */
    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Enters immersive mode so the photo fills the screen; sticky immersive lets a swipe bring the
     * bars back for a moment without clearing these flags.
     */
    private void hideSystemUi() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        uiVisible = false;
    }

    /**
     * Decodes and shows photo bytes. Decryption with the thread id is done only when the text is
     * exactly "[photo][sEcr3T]" and a thread id exists; otherwise the bytes are decoded as they
     * are. Decoding runs on the calling thread, and only the view updates are posted to the UI
     * thread. If decoding returns null, nothing changes and the spinner stays visible.
     */
    private void showImage(final byte[] content, String CONTENT_TEXT, String threadId) {

        byte[] decryptedContent = content;
        if (CONTENT_TEXT.equals("[photo][sEcr3T]")) {
            if (threadId != null) {
                decryptedContent = KUtilsKt.decryptBytes(threadId, content);
            }
        }

        final Bitmap bitmap = BitmapUtilsKt.decodeSampledBitmap(decryptedContent);

        if (bitmap != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        photoView.setImageBitmap(bitmap);
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        // Sizes the PhotoView to the root layout's current size. onCreate delays
                        // fetchMessage until the first layout pass, so these values are already
                        // measured by the time this runs.
                        int width = rootLayout.getWidth();
                        int height = rootLayout.getHeight();
                        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, height);
                        photoView.setLayoutParams(layout);
                        photoView.setOnPhotoTapListener((view, x, y) -> {
                            if (uiVisible)
                                hideSystemUi();
                            else
                                showSystemUi();
                        });
                        hideProgressBar();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Decrypts the bytes and writes them to a file on a worker thread, so that file I/O stays off
     * the UI thread. Unlike showImage, decryption is triggered by any text that contains
     * "[sEcr3T]". When content is null, the thread does nothing and the spinners stay visible.
     */
    private void playVideo(final byte[] content, final String url, final String CONTENT_TEXT, final String tid) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (content != null) {
                    byte[] decrypted = content;
                    if (CONTENT_TEXT.contains("[sEcr3T]")) {
                        decrypted = KUtilsKt.decryptBytes(tid, content);
                    }
                    final File file = writeVideoToTempFile(decrypted);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Prefers the local temp file. If writing it failed, the video is
                            // streamed from the URL; if both are missing, the try-later message is
                            // shown.
                            if (file != null || url != null) {
                                try {
                                    photoView.setVisibility(View.INVISIBLE);
                                    videoView.setVisibility(View.VISIBLE);

                                    if (file != null) {
                                        videoView.setVideoPath(file.getPath());
                                    } else {
                                        videoView.setVideoURI(Uri.parse(url));
                                    }

                                    videoView.requestFocus();
                                    videoView.start();
                                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                        public void onPrepared(MediaPlayer mediaPlayer) {
                                            // The MediaController is attached only after the
                                            // player reports a video size, so its anchor view has
                                            // real dimensions. It is attached again on every later
                                            // size change.
                                            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                                                public void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2) {
                                                    MediaController mc = new MediaController(MediaView.this);
                                                    videoView.setMediaController(mc);
                                                    mc.setAnchorView(videoView);
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    Utils.showStatusMessage(MediaView.this, getString(R.string.ERROR_TRY_LATER), 2);
                                }
                            } else {
                                Utils.showStatusMessage(MediaView.this, getString(R.string.ERROR_TRY_LATER), 2);
                            }
                            if (actionProgressBar != null) {
                                actionProgressBar.setVisibility(View.INVISIBLE);
                            }
                            hideProgressBar();
                        }
                    });
                }
            }
        });
        t.start();

    }

    private void showSystemUi() {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        uiVisible = true;
    }

    /**
     * Refetches only when the action is the persisted-message broadcast and the extra matches this
     * screen's message id; broadcasts for other messages are ignored.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String action = intent.getAction();
                String messageIdReceived = intent.getStringExtra("messageId");

                if (action != null) {
                    if (action.equals("chat.anti.MESSAGE_PERSISTED")) {
                        if (messageIdReceived != null && messageIdReceived.equals(messageId)) {
                            fetchMessage();
                        }
                    }
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    };

    /**
     * Stores the user delivered by Utils.loadCurrentUser. The FLAG_SECURE decision in onCreate is
     * not revisited here, so a late-loaded admin still has the secure window.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_view);

        user = Utils.getCurrentUser();

        // Users who are not admins, including a user not yet loaded, get FLAG_SECURE, which stops
        // screenshots and screen recording of this window.
        if (user == null || !user.getBoolean("isAdmin")) {
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams
                        .FLAG_SECURE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        progressBar = (ProgressBar) findViewById(R.id.mv_progress);

        rootLayout = (RelativeLayout) findViewById(R.id.rootlayout);

        photoView = (PhotoView) findViewById(R.id.photo);
        videoView = (VideoView) findViewById(R.id.video);

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so this action-bar layout is only used here to find its
        // progress bar; the activity keeps that reference and hides the bar once media is ready.
        View v = layoutInflater.inflate(R.layout.mediaview_actionbar, null);
        actionProgressBar = v.findViewById(R.id.mv_progress_bar);

        if (actionProgressBar != null) {
            actionProgressBar.setVisibility(View.VISIBLE);
        }

        decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        Intent intent = getIntent();
        messageId = intent.getStringExtra("messageId");
        dialogueId = intent.getStringExtra("dialogueId");

        progressBar.setVisibility(View.VISIBLE);

        // Without the root layout, there is no size for the photo and no layout pass to wait for,
        // so the screen reports an error and closes.
        if (rootLayout == null) {
            Utils.showStatusMessage(MediaView.this, getString(R.string.ERROR_TRY_LATER),
                    -1);
            finish();
            return;
        } else {
            ViewTreeObserver vto = rootLayout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removes the listener before fetching, so later layout passes, such as the
                    // bars hiding, do not start the fetch again.
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    fetchMessage();
                }
            });
        }
        Utils.logMessage("MediaView oncreate");

        if (user == null) {
            Utils.loadCurrentUser(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Unregistering throws when the receiver is not registered, for example when
            // registration failed in onResume; the catch keeps onPause from crashing.
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the temp videos here, because deleteOnExit rarely runs for an Android process.
        // This runs after super.onDestroy, once playback no longer needs the files.
        for (File file : videoFiles) {
            file.delete();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("chat.anti.MESSAGE_PERSISTED");
            // Registered as not exported, so only broadcasts sent from inside this app reach the
            // receiver.
            ContextCompat.registerReceiver(this, messageReceiver,
                    intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);// register to receive MESSAGE_PERSISTED broadcast
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
