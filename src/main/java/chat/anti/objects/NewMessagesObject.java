package chat.anti.objects;

import java.util.List;

/**
 * The merged message list of a refresh, with how many messages were appended and how many
 * existing ones were updated.
 */
public class NewMessagesObject {
    private final List messages;
    private final int addedCount;
    private final int updatedCount;

    public NewMessagesObject(List messages, int addedCount, int updatedCount) {
        this.messages = messages;
        this.addedCount = addedCount;
        this.updatedCount = updatedCount;
    }

    public List getMessages() { return messages; }
    public int getAddedCount() { return addedCount; }
    public int getUpdatedCount() { return updatedCount; }
}
