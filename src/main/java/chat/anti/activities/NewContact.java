/*
 * Form screen that stores a new contact, name and number, under the current user's username in
 * ContactStore and then closes. Saving is started by the "done" menu item. Both fields need more
 * than one character, or an error message appears and the form stays open. While the screen is
 * resumed, the Utils static fields report it as "new_contact" and visible.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import chat.anti.helpers.Utils;
import chat.anti.helpers.ContactStore;

import com.antiland.R;
import com.parse.ParseUser;

public class NewContact extends AppCompatActivity {

    private RelativeLayout rootLayout;
    private ParseUser currentUser;

    private ContactStore contactManager;
    protected EditText nameInput, numberInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_contact);

        nameInput = findViewById(R.id.newContactName);

        numberInput = findViewById(R.id.newContactNumber);

        rootLayout = findViewById(R.id.root);

        // Touching the background hides the keyboard; returning false lets the touch carry on to
        // other handlers.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(NewContact.this);
                return false;
            }
        });

        currentUser = Utils.getCurrentUser();
        contactManager = ContactStore.getInstance(this);

        getIntent().getStringExtra("from");
        getIntent().getStringExtra("chatname");

        getIntent().getIntExtra("invited", 0);

        nameInput.requestFocus();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_new_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == R.id.done) {
            saveContact();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeScreen();
    }

    private void saveContact() {

        String name = nameInput.getText().toString();
        String number = numberInput.getText().toString();

        // Length is checked on the raw input before formatting, so "ab" with "12" passes while a
        // one-character field fails.
        if (name.length() > 1 && number.length() > 1) {

            // The stored number is what extractDigits returns for the formatted input, not the
            // text as typed.
            String formattedNumber = Utils.formatNumber(number);

            number = Utils.extractDigits(formattedNumber);

            // currentUser is used without a null check, so saving assumes a logged-in user.
            contactManager.addContact(currentUser.getUsername(), name, number);

            closeScreen();

        } else {

            Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
        }
    }

    private void closeScreen() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These static fields track which screen is in the foreground; pause clears them so
        // nothing reports this screen as visible once it leaves.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.currentScreen = "new_contact";
        Utils.screenVisible = true;
    }
}
