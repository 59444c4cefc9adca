/*
 * Receives a broadcast naming a dialogue and asynchronously deletes that dialogue's stored
 * notifications.
 */
package chat.anti.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationDeleteListener : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            val dbConnection = DBHelper.getInstance(context)
	        
            var dialogue = intent.getStringExtra("dialogue")
	        val bundle = intent.extras
	        // When extras exist, their "dialogue" value replaces the one read above, even if it is
	        // null.
	        if(bundle != null) {
		        dialogue = bundle.getString("dialogue")
	        }

            // If either the database or the dialogue is missing, nothing happens.
            if (dbConnection != null && dialogue != null) {
                dbConnection.deleteNotificationsAsync(dialogue)
            }
        }
    }
}
