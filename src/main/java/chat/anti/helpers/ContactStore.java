/*
 * A process-wide singleton over DBHelper; addContact inserts a new row each time, so adding the
 * same contact twice stores two rows.
 */
package chat.anti.helpers;

import android.content.ContentValues;
import android.content.Context;

/**
 * The user's own address book (table adressbook): contacts added by hand, per owner.
 */
public class ContactStore {

    private static ContactStore instance;

    private final DBHelper dbHelper;

    private ContactStore(Context context) {
        // Keeping the application context means the singleton holds no Activity.
        dbHelper = DBHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; the context of every
     * later call is ignored.
     */
    public static synchronized ContactStore getInstance(Context context) {
        if (instance == null) {
            instance = new ContactStore(context);
        }
        return instance;
    }

    public void addContact(String owner, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("contactNames", name);
        values.put("contactPhones", number);
        dbHelper.getWritableDatabase().insert("adressbook", null, values);
    }
}
