/*
 * Defines read and write access to an item's title, Purchase and label array.
 */
package chat.anti.newiap;

public interface SellableItem {

    String getTitle();

    void setTitle(String title);

    Purchase getPurchase();

    void setPurchase(Purchase purchase);

    String[] getLabels();

    void setLabels(String[] labels);
}
