/*
 * Stand-in for an in-app billing purchase (stubs/, see README).
 */
package torlavex.checklist.utility.iap_helper;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
