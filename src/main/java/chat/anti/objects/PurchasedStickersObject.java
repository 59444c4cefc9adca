/*
 * Holds a sticker pack id and its sticker list, each set through its own setter.
 */
package chat.anti.objects;

import java.util.List;

public class PurchasedStickersObject {
    private String packId;
    private List stickers;
    public void setPackId(String packId) { this.packId = packId; }
    public void setStickers(List stickers) { this.stickers = stickers; }
}
