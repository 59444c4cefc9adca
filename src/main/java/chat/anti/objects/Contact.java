/*
 * Models one row of the contact list. A row is either a person, with a name, username, age, gender
 * flag and message counts, or a special row such as a section header, the search prompt or the
 * no-results notice. Person rows come from the public constructor and the setters. Special rows
 * come from the static factories, which read their title and subtitle from string resources and
 * set the type tag that tells the rows apart. The unread count is derived from the message and
 * read counts and cached on first use.
 */
package chat.anti.objects;

import android.content.Context;

import com.antiland.R;

import java.util.List;

public class Contact {
    private int age;
    private int messageCount;
    private int readCount;
    private int unreadCount;
    private String name;
    private String username;
    private boolean selected;
    private String type;
    private boolean female;
    private boolean pinned = false;

    private int score;
    private String nickname;
    private List members;
    private int rank;
    private String subtitle;
    private String userId;
    private int avatar;
    private int minKarma;
    private boolean blessed;
    private List accessories;

    /**
     * fn is stored as name, and selected always starts false. Score, rank, avatar, userId and the
     * other later fields keep Java defaults (0, null, false) until their setters run.
     */
    public Contact(String fn, String username, int age, int messageCount, int readCount, boolean female, String type) {
        this.name = fn;
        this.username = username;
        this.selected = false;
        this.type = type;
        this.age = age;
        this.messageCount = messageCount;
        this.readCount = readCount;
        this.female = female;
    }

    // The extra rows of the contact list: a header before each kind of contact, the search row
    // and the no-results row, of the types SingleContactAdapter draws.
    public static Contact createNormalContact(Context context) {
        return createRow(context.getString(R.string.CONTACTS_PHONE), null, "NORM_SEPARATOR");
    }

    public static Contact createAntichatContact(Context context) {
        return createRow(context.getString(R.string.CONTACTS_IN_APP), null, "AC_SEPARATOR");
    }

    public static Contact createGlobalContact(Context context) {
        return createRow(context.getString(R.string.CONTACTS_GLOBAL), null, "GLOBAL_SEPARATOR");
    }

    public static Contact createSearchButton(Context context) {
        return createRow(context.getString(R.string.CONTACTS_SEARCHING),
                context.getString(R.string.CONTACTS_SEARCHING_TEXT), "search_button");
    }

    public static Contact createNoResults(Context context) {
        return createRow(context.getString(R.string.CONTACTS_NO_RESULTS),
                context.getString(R.string.CONTACTS_NO_RESULTS_TEXT), "no_results");
    }

    /**
     * Every special row is built here with username null, age and counts 0 and female false, so
     * only the title, the optional subtitle and the type tag differ. The three headers pass a null
     * subtitle.
     */
    private static Contact createRow(String name, String subtitle, String type) {
        Contact row = new Contact(name, null, 0, 0, 0, false, type);
        row.subtitle = subtitle;
        return row;
    }

    public int getScore() { return score; }
    /**
     * Computes messageCount minus readCount whenever the cached value is 0 and keeps the result.
     * For example, messageCount 12 and readCount 9 give 3, and later calls return 3 without
     * recomputing. A contact with no unread messages keeps 0, so the subtraction runs again on
     * every call.
     */
    public int getUnreadCount() {
        if (unreadCount == 0) {
            unreadCount = messageCount - readCount;
        }
        return unreadCount;
    }

    public void setMembers(List members) { this.members = members; }
    public void setScore(int score) { this.score = score; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public void setRank(int rank) { this.rank = rank; }

    public String getName() { return name; }
    public String getUsername() { return username; }
    public String getType() { return type; }
    public String getSubtitle() { return subtitle; }
    public boolean isFemale() { return female; }
    public int getAge() { return age; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    // The avatar number picks the accessory bitmap the row draws.
    public int getAvatar() { return avatar; }
    public void setAvatar(int avatar) { this.avatar = avatar; }
    public void setMinKarma(int minKarma) { this.minKarma = minKarma; }
    public boolean isBlessed() { return blessed; }
    public void setBlessed(boolean blessed) { this.blessed = blessed; }
    public List getAccessories() { return accessories; }
    public void setAccessories(List accessories) { this.accessories = accessories; }

    /**
     * Goes through getUnreadCount, so printing a contact can fill the cached unread count. The
     * result is the name, a space and the count, for example "name 3".
     */
    public String toString() {
        int unreadCount = getUnreadCount();
        return this.name + " " + unreadCount;
    }
}
