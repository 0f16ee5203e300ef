/*
 * Stand-in for the in-app billing helper (stubs/, see README). No store is reached: setup
 * succeeds, the catalogue below is listed, and every purchase answers unpaid, so nothing is
 * bought. OWNED_SKUS starts empty and nothing in the app adds to it.
 */
package torlavex.checklist.utility.iap_helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** Products the stand-in's store sells: id to details. */
    static final Map<String, SkuDetails> CATALOGUE = new HashMap<>();
    static {
        CATALOGUE.put("e_checklist_remove_ad_permanent.001",
                new SkuDetails("e_checklist_remove_ad_permanent.001", "Remove ads", "Removes the ads for good.", "$0.99"));
    }

    /** Products the account owns. */
    public static final Set<String> OWNED_SKUS = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;
    private boolean disposed = false;

    /**
     * Context and key are ignored; the real helper binds Google Play's billing service and checks
     * signatures with the key.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = true;
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Posts to the main thread with no busy check, so it never throws IabAsyncInProgressException,
     * unlike the real helper during another operation.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetup();
        post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : OWNED_SKUS)
                    inventory.addPurchase(new Purchase(sku));
                if (querySkuDetails && moreItemSkus != null) {
                    for (String sku : moreItemSkus) {
                        if (CATALOGUE.containsKey(sku))
                            inventory.addSkuDetails(CATALOGUE.get(sku));
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkSetup();
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing unavailable, nothing was bought"), null);
            }
        });
    }

    /**
     * Always false, unlike the real helper, which returns true for its own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Only sets the flag; the real one also unbinds the service.
     */
    public void dispose() throws IabAsyncInProgressException {
        disposed = true;
    }

    private void checkSetup() {
        if (!setupDone || disposed)
            throw new IllegalStateException("IabHelper is not set up.");
    }

    private void post(Runnable task) {
        handler.post(task);
    }
}
