package chat.anti.objects;

import java.util.List;

public class Contact {
    private int tier;
    private int messageCount;
    private int readCount;
    private int unreadCount;
    private String name;
    private String username;
    private boolean selected;
    private String avatarUrl;
    private boolean verified;
    private boolean pinned = false;

    private int score;
    private String nickname;
    private List members;
    private int rank;

    /**
     * The unread count is not passed in; it is derived lazily from messageCount and readCount.
     */
    public Contact(String fn, String username, int tier, int messageCount, int readCount, boolean verified, String av) {
        this.name = fn;
        this.username = username;
        this.selected = false;
        this.avatarUrl = av;
        this.tier = tier;
        this.messageCount = messageCount;
        this.readCount = readCount;
        this.verified = verified;
    }

    public int getScore() { return score; }
    /**
     * Cached on the first nonzero result: 10 messages with 7 read gives 3. A zero result is
     * recomputed on each call, and readCount above messageCount gives a negative count.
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

    public String toString() {
        int unreadCount = getUnreadCount();
        return this.name + " " + unreadCount;
    }
}
