/*
 * Builds a random display name from three fixed word lists, and collects the device's account
 * names that look like email addresses. Both methods are static and keep no state between calls.
 */
package chat.anti.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class RegistrationHelper {
    /**
     * Adjectives for the first slot of a generated name. Arrays.asList gives a fixed-size list, so
     * words can be replaced but not added or removed.
     */
    private static final List firstWords = Arrays.asList(
            "big", "small", "tiny", "good", "new", "first", "last", "long", "short",
            "huge", "old", "young", "bad",  "red", "orange", "yellow", "green", "blue",
            "black", "white", "purpe", "best", "hard", "thick", "solid", "little", "special",
            "strong", "weak", "known", "various", "mental", "wicked", "crazy", "dumb",
            "significant", "strict", "logical", "civil", "massive", "amazing", "friendly",
            "lawful", "southern", "northern", "fair", "unfair", "realistic", "ugly",
            "hideous", "beautiful", "impressive", "informal", "formal", "wooden", "plastic");

    private static final List secondWords = Arrays.asList(
            "digital", "rounded", "puffy", "fat", "slim", "chubby", "fit", "cool", "lame",
            "tiny", "tall", "puny", "noisy", "quiet", "loud", "slow", "fast", "dirty", "dry",
            "poor", "rich", "happy", "nice", "decent", "serious", "rare", "aware", "critical",
            "dangerous", "afraid", "careful", "unhappy", "sadistic", "depressed", "guilty", "odd",
            "strange", "independent", "wrong", "quick", "brown", "direct", "excellent", "pretty",
            "junior", "bright", "broad", "flat", "fresh", "tough", "deep", "extreme", "fair", "vast");

    private static final List nouns = Arrays.asList(
            "fish", "cat", "horse", "mouse", "bird", "parrot", "elephant", "koala",
            "snake", "lemur", "panda", "tiger", "lion", "panther", "bison", "butterfly",
            "camel", "spider", "alligator", "lama", "alpaca", "goat", "bat", "bear",
            "beaver", "bee", "fly", "crab", "cricket", "duck", "fox", "giraffe", "gorilla",
            "monkey", "ape", "dog", "mosquito", "otter", "raccoon", "scorpion", "snail", "skunk",
            "whale", "zebra", "car", "house", "table", "chair", "toy", "sock", "ship", "hero",
            "human", "alien", "book", "baby", "axy", "sword", "spear", "knife", "pike", "mace",
            "scepter", "shield", "armor", "bus", "deer", "dwarf", "elf");

    /**
     * Uppercases only the first character and leaves the rest as it is, so "tiny" becomes "Tiny".
     * The value must hold at least one character: substring(0, 1) throws on an empty string, and a
     * null value throws as well.
     */
    public static String capitalize(String value) {
       return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * The three words are joined with no separator, so "Big" + "Digital" + "Fish" + 42 gives
     * "BigDigitalFish42".
     */
    public static String generateRandomName() {
        // Two random digits are appended to the three capitalized words
        String nameA = capitalize((String) firstWords.get(Utils.randomInRange(0, firstWords.size() - 1)));
        String nameB = capitalize((String) secondWords.get(Utils.randomInRange(0, secondWords.size() - 1)));
        String nameC = capitalize((String) nouns.get(Utils.randomInRange(0, nouns.size() - 1)));
        return nameA + nameB + nameC + Utils.randomInRange(10, 99);
    }

    /**
     * Returns a new list on each call, holding only account names that fully match
     * Patterns.EMAIL_ADDRESS; other account names are skipped.
     */
    public static List getEmailAccounts(Context context) {
        List<String> emails = new ArrayList<>();
        // Any exception is printed and swallowed, so the caller gets whatever was gathered before
        // it, possibly an empty list, but never null.
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    emails.add(possibleEmail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emails;
    }
}
