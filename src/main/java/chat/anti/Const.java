package chat.anti;

import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Values the country pickers share.
 */
public final class Const {

    private Const() {
    }

    /**
     * ISO codes (upper case) of the countries the pickers list first: the countries of the
     * device's locales, in the user's order, each once.
     */
    public static List<String> getCountryCodes() {
        List<String> codes = new ArrayList<>();
        LocaleList locales = LocaleList.getDefault();
        for (int i = 0; i < locales.size(); i++) {
            String country = locales.get(i).getCountry().toUpperCase(Locale.ROOT);
            if (!country.isEmpty() && !codes.contains(country)) {
                codes.add(country);
            }
        }
        return codes;
    }
}
