/*
 * Screen that shows the current user's human-readable link and a footer sentence in which that
 * link is colored. onCreate uses the cached current user if there is one. Otherwise it asks
 * Utils.loadCurrentUser, which hands the user back through onUserLoaded. Both paths end in
 * displayLink, which sets the link field. Tapping the link opens a share chooser with invite text,
 * and tapping the footer copies the link to the clipboard. Both taps read the link field, which
 * stays null until displayLink has run.
 */
package chat.anti.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import chat.anti.activities.BaseDesignActivity;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.UserCallback;

import com.antiland.R;
import com.parse.ParseUser;

public class SettingsCustomLinkActivity extends BaseDesignActivity implements UserCallback {
    private TextView footerText;
    private TextView linkText;
    private String link;
    private ParseUser user;

    /**
     * The link goes both in the subject and, after the invite text and a space, in the body. The
     * chooser is started with FLAG_ACTIVITY_NEW_TASK.
     */
    private void shareLink() {
        String extraText = getString(R.string.INVITE_FRIENDS_TEXT3);
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, link);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText + " " + this.link);
        Intent shareIntent = Intent.createChooser(sendIntent, "Share with");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(shareIntent);
    }

    private void displayLink() {

        // Utils.buildHumanLink turns the stored humanLink value into the shown link, with false
        // passed as its first argument.
        String humanLink = user.getString("humanLink");
        String footerString = this.getResources().getString(R.string.CUSTOM_LINK_FOOTER);

        String gl = Utils.buildHumanLink(false, humanLink);
        this.link = gl;
        linkText.setText(this.link);
        // The footer resource carries a [[[LINK]]] marker. Replacing it puts the link into the
        // sentence, where the span below finds it.
        footerString = footerString.replace("[[[LINK]]]", this.link);

        Spannable wordtoSpan = new SpannableString(footerString);

        // Colors only the link's range. For example, "Share [[[LINK]]]" with a 10-character link
        // becomes "Share " plus the link, giving start 6 and end 16.
        int spanStartPos = footerString.indexOf(this.link);
        int spanEndPos = spanStartPos + this.link.length();

        wordtoSpan.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.link_color)), spanStartPos, spanEndPos, 0);

        footerText.setText( wordtoSpan);
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
        displayLink();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_link);

        user = Utils.getCurrentUser();
        linkText = findViewById(R.id.customLinkTv);
        footerText = findViewById(R.id.customLinkFooter);
        // displayLink writes to linkText and footerText, so this branch has to stay after the two
        // findViewById calls.
        if (user != null) {
            displayLink();
        } else {
            // Passes the activity itself as the UserCallback, so onUserLoaded fills the views once
            // the user arrives.
            Utils.loadCurrentUser(this);
        }
        this.linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLink();
            }
        });

        this.footerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KUtilsKt.copyToClipboard(SettingsCustomLinkActivity.this, link);
            }
        });
    }
}
