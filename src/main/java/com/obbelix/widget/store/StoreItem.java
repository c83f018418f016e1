/*
 * Plain value holder: the constructor stores its five arguments as given, without checks, and
 * every field stays public and writable.
 */
package com.obbelix.widget.store;

/** One product of the store: its sku, texts from the billing service, shown price (or "purchased") and promo drawable. */
public class StoreItem {
    /**
     * The product's sku.
     */
    public String id;
    public String title;
    public String description;
    public String price;
    /**
     * Drawable resource id of the promo image.
     */
    public int drawableId;

    public StoreItem(String id, String title, String description, String price, int drawableId) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.price = price;
        this.drawableId = drawableId;
    }
}
