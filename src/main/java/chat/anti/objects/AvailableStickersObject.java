/*
 * Mutable holder for one sticker set, with a name, a sticker list, a size, a count and an
 * availability flag, each written through its own setter. getSetId and isPurchased are second
 * names for getName and isAvailable and read the same two fields.
 */
package chat.anti.objects;

import java.util.List;

public class AvailableStickersObject {
    private String name;
    /**
     * Raw List, so the class fixes no element type.
     */
    private List stickers;
    private int size;
    private int count;
    private boolean available;

    public String getName() { return name; }
    public int getCount() { return count; }
    public int getSize() { return size; }
    public boolean isAvailable() { return available; }
    public void setAvailable(boolean available) { this.available = available; }
    public void setStickers(List stickers) { this.stickers = stickers; }
    public void setName(String name) { this.name = name; }
    public void setCount(int count) { this.count = count; }
    public void setSize(int size) { this.size = size; }
    // name holds the sticker set's id and available whether the set is purchased
    public String getSetId() { return name; }
    public boolean isPurchased() { return available; }
}
