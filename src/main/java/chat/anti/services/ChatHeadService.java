/*
 * Service that owns the floating chat-head bubbles through one static BubblesManager that other
 * code can reach. Starting the service creates and initializes the manager only when none exists
 * yet and the app may draw overlays. Destroying the service clears ChatHeadHelper's chat-head
 * list, recycles the manager and resets the static running flag. Binding returns null, so the
 * service is used only through start and stop.
 */
package chat.anti.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import chat.anti.helpers.ChatHeadHelper;

import com.antiland.R;
import com.txusballesteros.bubbles.BubblesManager;

public class ChatHeadService extends Service {
    /**
     * Null means no bubbles exist. running becomes true together with the creation of this manager
     * and false when it is torn down.
     */
    public static BubblesManager bubblesManager = null;
    public static boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The cleanup runs only when a manager exists; otherwise the chat-head list is left as it
        // is.
        if (bubblesManager != null) {
            ChatHeadHelper.chatHeads.clear();
            bubblesManager.recycle();
            bubblesManager = null;
            running = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start reuses the existing manager. Without overlay permission no manager is
        // built and running stays false, but the start still returns normally.
        if (bubblesManager == null && Settings.canDrawOverlays(this.getApplicationContext())) {
            bubblesManager = new BubblesManager.Builder(getApplicationContext())
                    .setTrashLayout(R.layout.chat_heads_trash)
                    .build();
            bubblesManager.initialize();
            running = true;
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
