/*
 * Shows the message colors in a grid and lets the user save one to the ParseUser. onResume or
 * onUserLoaded gets a user and calls setupViews, which builds the adapter and marks the saved
 * color through applySavedColor. A tap on a cell selects it and refreshes the text and buttons
 * through updateColorUi. The select button saves the color; a successful save rebuilds the views,
 * and a failed save rolls the field back and may prompt for karma.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import chat.anti.adapters.MessageColorAdapter;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.MessageColor;

import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a message color. The "color" value on the user is a 1-based index into
 * Utils.loadMessageColors, and 0 means none. The grid hides the first entry, so grid position p
 * stands for color p + 1.
 */
public class MessageColorActivity extends BaseDesignActivity implements UserCallback {

    private Button selectColorButton;
    private Button buySuperPowersButton;
    private TextView colorText;
    /**
     * The 1-based color picked in the grid, which saveColor writes to the user's "color" field.
     */
    private int selectedColor;
    /**
     * Color read from the user in setupViews; saveColor puts it back into the user when the save
     * fails.
     */
    private int savedColor;
    private MessageColorAdapter mColorAdapter;
    private ParseUser user;

    /**
     * Sets the text and the visibility of both buttons. If no grid cell is enabled, both buttons
     * are hidden and a press-any prompt is shown. If color equals a nonzero saved color, it is
     * reported as in use, with a super-powers requirement for non-VIP users. Any other color
     * offers selection for 500 karma to VIP users, and shows the color as locked with the buy
     * button to others. For example, with saved 3, color 3 and isVIP true, both buttons are
     * hidden.
     */
    private void updateColorUi(int color) {

        boolean isThereAActiveColor = false;

        boolean userHasAColor = user.getBoolean("isVIP");

        // Reads the color from the user again, so this comparison uses the saved value and not the
        // savedColor field.
        int savedColor = user.getInt("color");

        List<MessageColor> colorsList =  mColorAdapter.getColors();

        for (MessageColor mc : colorsList) {
            if (mc.isEnabled()) {
                isThereAActiveColor = true;
                break;
            }
        }
        String status = getString(R.string.REQUIREMENTS);
        String locked = getString(R.string.LOCKED);

        String superPowers = getString(R.string.SUPER_POWERS);
        String karmaSigns = getString(R.string.KARMASIGN);

        String selectFor = getString(R.string.SELECT_FOR);
        String unlocked = getString(R.string.UNLOCKED);

        String currentlyInUse = getString(R.string.COLOR_CURRENT);
        String swipeForMore = getString(R.string.COLOR_SWIPE);

        if (!isThereAActiveColor) {
            buySuperPowersButton.setVisibility(View.GONE);
            selectColorButton.setVisibility(View.GONE);
            colorText.setTextColor(getResources().getColor(R.color.white));
            colorText.setText(getString(R.string.COLOR_PRESS_ANY));
        } else {

            colorText.setTextColor(getResources().getColor(R.color.golden));

            if (savedColor != 0 && savedColor == color) {
                buySuperPowersButton.setVisibility(View.GONE);
                selectColorButton.setVisibility(View.GONE);

                colorText.setText(currentlyInUse + ". " + swipeForMore + ".");
                colorText.setTextColor(getResources().getColor(R.color.white));

                if (!userHasAColor) {
                    buySuperPowersButton.setVisibility(View.VISIBLE);
                    colorText.setText(status + ": " + superPowers + ".");

                }
            } else {

                if (userHasAColor) {
                    buySuperPowersButton.setVisibility(View.GONE);
                    selectColorButton.setVisibility(View.VISIBLE);
                    selectColorButton.setText(selectFor + " " + karmaSigns + "500");
                    colorText.setText(unlocked + ". " + status + ": " + karmaSigns + "500");
                } else {
                    buySuperPowersButton.setVisibility(View.VISIBLE);
                    selectColorButton.setVisibility(View.GONE);
                    colorText.setText(locked + ". " + status + ": " + superPowers + " +" + karmaSigns + "500");
                }
            }
        }
    }

    /**
     * Runs on every resume, on user load and after each successful save. Each run replaces the
     * adapter and the listeners, so the enabled flags are rebuilt from the saved color.
     */
    private void setupViews() {

        savedColor = user.getInt("color");

        GridView gridView = (GridView) findViewById(R.id.gridview);
        colorText = (TextView) findViewById(R.id.color_text);

        buySuperPowersButton = (Button) findViewById(R.id.buySuperPowers);
        selectColorButton = (Button) findViewById(R.id.select_color);

        List<MessageColor> colors = Utils.loadMessageColors(this);
        // create a copy
        List<MessageColor> colorsFix = new ArrayList<>();
        // The copy keeps the removal below from changing the list returned by
        // Utils.loadMessageColors.
        colorsFix.addAll(colors);

        // do not show the first color.
        colorsFix.remove(0);

        // The adapter is built from colorsFix, and applySavedColor and the click handler rely on
        // that list for their indexes.
        gridView.setAdapter(mColorAdapter = new MessageColorAdapter(this, colorsFix));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                List<MessageColor> tempColors = mColorAdapter.getColors();
                MessageColor mc = mColorAdapter.getItem(position);

                // Clears every cell first, so at most one color is enabled. The toggle below
                // therefore always turns the tapped cell on.
                for (MessageColor tmc : tempColors) {
                    tmc.setEnabled(false);
                }

                mc.setEnabled(!mc.isEnabled());

                mColorAdapter.notifyDataSetChanged();

                // Converts the grid position to the stored numbering; for example, position 0 is
                // saved as color 1.
                selectedColor = position + 1;

                updateColorUi(selectedColor);


            }
        });
        buySuperPowersButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageColorActivity.this, SuperPowersActivity.class);
                intent.putExtra("from", "message_color");
                MessageColorActivity.this.startActivity(intent);
            }
        });
        selectColorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveColor();
            }
        });
        applySavedColor();
    }

    private void openTutorial() {

        String tutorialUrl = "https://www.app.example/" + KUtilsKt.getNormalizedLocale() + "/tutorial";
        Utils.openWebView(tutorialUrl + "#colors", this);

    }

    /**
     * Writes selectedColor to the user before saving and shows a progress dialog that every
     * outcome below hides.
     */
    private void saveColor() {
        Utils.showProgress(MessageColorActivity.this);
        user.put("color", selectedColor);

        user.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {

                    Utils.setCurrentUser(user, MessageColorActivity.this);
                    setupViews();
                    Utils.hideProgressDialog(MessageColorActivity.this);
                } else {

                    user.put("color", savedColor);

                    // An error message containing "code30" is taken as lacking karma. The user is
                    // refetched, and the current karma, rating minus antiKarma, is shown against
                    // the 500 needed; for example, rating 800 and antiKarma 450 give 350.
                    if (e.getMessage().toLowerCase().contains("code30")) {

                        user.fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {

                                if (e == null) {

                                    int karmaPoints =
                                            user.getInt("rating") - user.getInt("antiKarma");
                                    int point = 500;
                                    Utils.promptKarma(MessageColorActivity.this, point,
                                            karmaPoints, false);
                                } else {
                                    Utils.handleParseError(e, MessageColorActivity.this);
                                }
                                Utils.hideProgressDialog(MessageColorActivity.this);
                            }
                        });
                    } else {
                        Utils.handleParseError(e, MessageColorActivity.this);
                        Utils.hideProgressDialog(MessageColorActivity.this);
                    }
                }
            }
        });
    }

    /**
     * The saved value is 1-based, so color 2 enables list index 1. Values of 0, or values beyond
     * the list size, enable nothing. With no cell enabled, updateColorUi then shows the press-any
     * prompt.
     */
    private void applySavedColor() {
        int savedColor = user.getInt("color");

        List<MessageColor> colorList = mColorAdapter.getColors();

        // saved colors start at 1, the list at 0
        if (savedColor != 0 && savedColor <= colorList.size()) {
            mColorAdapter.getColors().get(savedColor - 1).setEnabled(true);
            mColorAdapter.notifyDataSetChanged();
        }
        updateColorUi(savedColor);
    }
    /**
     * Called by Utils.loadCurrentUser when onResume had no cached user; the views can be built
     * only after this.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
        setupViews();
    }

    /**
     * Only sets the layout. The views need the user, so they are set up in onResume or
     * onUserLoaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_color);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_color_activity, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.info) openTutorial();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.currentScreen = "none";
        Utils.screenVisible = false;
    }

    /**
     * Sets the shared screen markers that onPause clears, and uses the cached user when one
     * exists. Otherwise it loads the user asynchronously, and setupViews runs from onUserLoaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.currentScreen = "message_color";
        Utils.screenVisible = true;
        FlurryAgent.logEvent("Color_DidAppear");

        user = Utils.getCurrentUser();
        if (user != null) {
            setupViews();
        } else {
            Utils.loadCurrentUser(this);
        }
    }
}
