/*
 * Stand-in for an in-app billing product's details (stubs/, see README).
 */
package torlavex.checklist.utility.iap_helper;

public class SkuDetails {

    private final String sku, title, description, price;

    /**
     * Built from plain fields; the real class parses the store's JSON.
     */
    public SkuDetails(String sku, String title, String description, String price) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
