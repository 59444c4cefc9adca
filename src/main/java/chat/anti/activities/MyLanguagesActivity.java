/*
 * Lets the user choose chat languages from the supported set and saves the choice on back.
 * onCreate builds one Language per supported code, enabled when it is in the user's "userLangs" or
 * in the "selected_langs" extra, and a tap toggles its flag. On back, an ordinary launch writes
 * the normalized names to the Parse user, clears the "topchats" dialogues and stores a
 * comma-joined string in preferences. A launch with "from_registration" instead returns the names
 * as the "user_langs" result. An empty choice falls back to "en" in both paths.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import chat.anti.adapters.StealthyLanguageAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.objects.Language;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.flurry.android.FlurryAgent;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class MyLanguagesActivity extends BaseDesignActivity {

    private ListView list;
    /**
     * Owns the Language objects whose enabled flags the click listener flips; both back paths read
     * the final choice from it.
     */
    private StealthyLanguageAdapter adapter;
    private ParseUser user;
    /**
     * Read from the "from_registration" extra; it decides whether back saves the choice or returns
     * it as a result.
     */
    private boolean fromRegistration;
    /**
     * Codes from the "selected_langs" extra; they can only switch languages on in onCreate, never
     * off.
     */
    private ArrayList selectedLangs;

    /**
     * Collects enabled languages, normalizes them, and writes them to the Parse user (when
     * present) and to PrefsRepository.
     */
    private void saveLanguages() {

        List<Language> languages = adapter.getLanguages();

        List<Language> list = new ArrayList<>();

        for (Language language : languages) {
            if (language.isEnabled()) {
                list.add(language);
            }
        }

        // With nothing enabled, English is used, so an empty language list is never saved.
        if (list.isEmpty()) {
            list.add(new Language("en", true, "none"));
        }

        String languagesString = "";

        if (list.size() > 0) {

            // Names are taken from the normalized list, so what is stored is
            // Utils.normalizeLanguages' output, not the raw selection.
            final List<Language> langs = Utils.normalizeLanguages(list);

            final List<String> languageNames = new ArrayList<>();

            for (Language lang : langs) {
                languageNames.add(lang.getName());
            }

            if (user != null && !languageNames.isEmpty()) {

                // Same key onCreate reads, so the next visit shows this selection.
                user.put("userLangs", languageNames);

                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                        if (e == null) {

                            // The cached current user is refreshed only when the save succeeds; a
                            // failed save leaves it as it was.
                            Utils.setCurrentUser(user, MyLanguagesActivity.this);

                        }

                    }
                });

                // The "topchats" dialogues are deleted on a separate thread at once, without
                // waiting for the save result.
                new Thread(new Runnable() {

                    public void run() {

                        DBHelper.getInstance(MyLanguagesActivity.this).deleteDialoguesForUser("topchats");

                    }

                }).start();

            }

            // Joins names with commas and no trailing comma: for ["en", "de"], "en" is at index 0
            // of 2 and gets a comma, "de" does not, giving "en,de".
            for (Language language : langs) {

                if (language != null) {
                    languagesString += language.getName();

                    if (langs.indexOf(language) != langs.size() - 1) {
                        languagesString += ",";
                    }
                }

            }

        } else {

            languagesString = KUtilsKt.getLocaleCode();

        }

        // Written even when there is no Parse user, so the local preference always reflects the
        // choice.
        PrefsRepository.getInstance().setLanguage(languagesString);

    }

    @Override
    public void onBackPressed() {

        if (!fromRegistration) {

            saveLanguages();

        } else {

            // Registration path: the same enabled, fallback and normalize steps as saveLanguages,
            // but nothing is saved here.
            List<Language> languages = adapter.getLanguages();

            List<Language> list = new ArrayList<>();

            for (Language language : languages) {
                if (language.isEnabled()) {
                    list.add(language);
                }
            }

            if (list.isEmpty()) {
                list.add(new Language("en", true, "none"));
            }

            // Local list, separate from the selectedLangs field read from the intent.
            ArrayList<String> selectedLangs = new ArrayList<String>();

            if (list.size() > 0) {

                final List<Language> langs = Utils.normalizeLanguages(list);

                for (Language language : langs) {
                    selectedLangs.add(language.getName());
                }

            }

            Intent i = new Intent();
            // Returned as an ArrayList<String> under "user_langs" with RESULT_OK for the launching
            // screen.
            i.putExtra("user_langs", selectedLangs);

            setResult(RESULT_OK, i);

        }

        // finish is called directly in both paths, so the result or the save is settled before the
        // screen closes.
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_languages);

        list = (ListView) findViewById(android.R.id.list);

        fromRegistration = getIntent().getBooleanExtra("from_registration", false);
        selectedLangs = getIntent().getStringArrayListExtra("selected_langs");

        user = Utils.getCurrentUser();

        List languages = new ArrayList();

        List userLangs = new ArrayList<String>();
        if (user != null) {
            userLangs = user.getList("userLangs");
        }
        // The expanded list is what each supported code is tested against below.
        userLangs = Utils.expandChineseLocales(userLangs);

        for (String langCode : Utils.getSupportedLanguages()) {
            // A language starts enabled if the user already has it, or if the launching screen
            // passed it in "selected_langs".
            boolean enabled = userLangs.contains(langCode);

            if (selectedLangs != null && !selectedLangs.isEmpty() && selectedLangs.contains(langCode)) {
                enabled = true;
            }

            languages.add(new Language(langCode, enabled, "none"));
        }

        adapter = new StealthyLanguageAdapter(MyLanguagesActivity.this, languages);
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Language lang = adapter.getItem(position);

                // The flag on the Language object is the only selection state;
                // notifyDataSetChanged redraws the row to match.
                lang.setEnabled(!lang.isEnabled());

                adapter.notifyDataSetChanged();
            }
        });

        //update size of listview
        int totalHeight = 0;
        // Each row is measured with unspecified size (measure(0, 0)) and the heights are added, so
        // the list can be sized to fit every row.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, list);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // Dividers sit between rows, so there are count - 1 of them: 3 rows of 100 px with a 2 px
        // divider give 300 + 2 * 2 = 304.
        params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
        list.requestLayout();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Shared static screen flags: "none" and not visible once this screen pauses.
        Utils.currentScreen = "none";
        Utils.screenVisible = false;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this screen as "languages" and visible while it is in front, and logs a load event
        // on every resume.
        Utils.currentScreen = "languages";
        Utils.screenVisible = true;

        FlurryAgent.logEvent("Languages_DidLoad");

    }
}
