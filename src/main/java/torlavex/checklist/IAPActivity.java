/*
 * Shows the in-app products for sale, lets the user buy one and records on the device which
 * products are owned. Each asynchronous billing step starts the next one from its listener. A
 * successful setup queries product details, and that result fills the two maps and the list, then
 * starts a second query that stores ownership through HelperFunctions.setPurchaseStatus. Tapping a
 * row opens a dialog whose Purchase button launches the purchase flow, whose result comes back
 * through onActivityResult to mHelper and then to mPurchaseFinishedListener. One static progress
 * dialog is shown before each step and dismissed in each listener.
 */
package torlavex.checklist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.iap_helper.IabHelper;
import torlavex.checklist.utility.iap_helper.IabResult;
import torlavex.checklist.utility.iap_helper.Inventory;
import torlavex.checklist.utility.iap_helper.Purchase;
import torlavex.checklist.utility.iap_helper.SkuDetails;

public class IAPActivity extends AppCompatActivity
{
    /**
     * Static, so every call to showProgressBar replaces the one reference that dismissProgressBar
     * later cancels; it stays null until the first dialog is shown.
     */
    static ProgressDialog progress;
    /**
     * This is the only entry in productIdList and the only product that mPurchaseFinishedListener
     * acts on.
     */
    public static String PRODUCT_REMOVE_ADS_PERMANENT = "e_checklist_remove_ad_permanent.001";
    /**
     * Filled by mQueryFinishedListener with one entry per id in productIdList, then read by
     * createListView and by the row dialog for the description and price.
     */
    HashMap<String, SkuDetails> productIdToDetailMap = new HashMap<>();
    /**
     * Maps each shown title back to its product id, because list rows hold only titles; two
     * products whose trimmed titles match would leave only the last one reachable.
     */
    HashMap<String, String> productTitleToIdMap = new HashMap<>();
    ListView lv;
    /**
     * Drives every loop over products: the query, the ownership check and the list rows all follow
     * this array's order.
     */
    String[] productIdList = {PRODUCT_REMOVE_ADS_PERMANENT};
    IabHelper mHelper;
    /**
     * A fresh random UUID string is stored here each time a purchase is launched, and is passed to
     * launchPurchaseFlow along with the product id.
     */
    private String payload;

    private Dialog productDetailsDialog;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_premium_features);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The public key used to check purchase signatures is built by joining seven string
        // resources in the order a to g; changing that order changes the key.
        String base64EncodedPublicKey = getString(R.string.in_app_purchase_keya) + getString(R.string.in_app_purchase_keyb) +
                getString(R.string.in_app_purchase_keyc) + getString(R.string.in_app_purchase_keyd)
                + getString(R.string.in_app_purchase_keye) + getString(R.string.in_app_purchase_keyf) + getString(R.string.in_app_purchase_keyg);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        bindService();
    }

    private void bindService()
    {
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                // On failure only a toast is shown and no product query starts, so the list and
                // the empty view stay as the layout left them.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    showToast("Problem setting up In-app Billing: " + result);
                }
                else
                {
                    // This dialog stays up until mQueryFinishedListener dismisses it.
                    showProgressBar("Fetching products details...");
                    queryProducts();
                }
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // from it, and FLAG_ACTIVITY_CLEAR_TASK drops the existing task so MainActivity becomes
        // its only screen.
        Intent intent = new Intent(getApplicationContext(),MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getApplicationContext().startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mHelper != null)
        {
            try
            {
                // dispose can throw while another async billing operation is running; in that case
                // the next line is skipped and mHelper keeps its reference.
                mHelper.dispose();
                mHelper = null;
            }
            catch (IabHelper.IabAsyncInProgressException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    protected void queryProducts()
    {
        // Copies the id array into a List because queryInventoryAsync takes a List of ids.
        List<String> skuList = new ArrayList<> ();
        for (String aProductIdList : productIdList) {
            skuList.add(aProductIdList);
        }
        try
        {
            // The true flag asks for item details on skuList and null passes no second id list;
            // mQueryFinishedListener gets the result.
            mHelper.queryInventoryAsync(true, skuList, null, mQueryFinishedListener);
        }
        catch (IabHelper.IabAsyncInProgressException ex)
        {
            // Another async billing operation was already running, so nothing was queued and the
            // "Fetching products details..." dialog is not dismissed here.
            ex.printStackTrace();
            showToast("Error in fetching product details");
        }
    }

    protected void queryPurchasedProducts()
    {
        try
        {
            showProgressBar("Checking current status...");
            // This overload asks only for what the user owns; mGotInventoryListener gets the
            // result.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
        catch (IabHelper.IabAsyncInProgressException ex)
        {
            ex.printStackTrace();
            dismissProgressBar();
        }
    }

    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            dismissProgressBar();
            // Visible only when the detail query fails, and hidden on success before the list is
            // built.
            final TextView emptyView = (TextView) findViewById(R.id.emptyProductsLv);

            if (result.isFailure())
            {
                showToast("Network Error: Failed to fetch product details");
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
            else
            {
                emptyView.setVisibility(View.GONE);
                // Both maps must be filled before createListView runs, since it reads
                // productIdToDetailMap for each id and row clicks look up productTitleToIdMap.
                for (String aProductIdList : productIdList)
                {
                    productIdToDetailMap.put(aProductIdList, inventory.getSkuDetails(aProductIdList));
                    // The title is stored with the text "(E-Checklist)" cut out, the same way
                    // createListView cuts it, so a row's text matches a key here; a title such as
                    // "Remove Ads (E-Checklist)" becomes "Remove Ads " with its trailing space
                    // kept.
                    productTitleToIdMap.put(inventory.getSkuDetails(aProductIdList).getTitle().replace("(E-Checklist)", ""), aProductIdList);
                }

                createListView();
                queryPurchasedProducts();
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            dismissProgressBar();
            // On failure the stored status is left unchanged, so an earlier recorded purchase
            // still counts.
            if (!result.isFailure())
            {
                for (String aProductIdList : productIdList)
                {
                    // Writes true or false for each product, so a product the store no longer
                    // lists as owned is also reset.
                    HelperFunctions.setPurchaseStatus
                            (
                                    getApplicationContext(),
                                    aProductIdList,
                                    inventory.hasPurchase(aProductIdList)
                            );
                }
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            dismissProgressBar();
            if (result.isFailure())
            {
                showToast("Error purchasing: " + result);
                return;
            }

            // Only the remove-ads product sets a stored status here; a successful purchase of any
            // other id gets no toast and changes nothing.
            if(purchase.getSku().equals(PRODUCT_REMOVE_ADS_PERMANENT))
            {
                showToast("Purchase successful !");
                HelperFunctions.setPurchaseStatus(getApplicationContext(), PRODUCT_REMOVE_ADS_PERMANENT, true);
            }
        }
    };

    private void createListView()
    {
        lv = (ListView) findViewById(R.id.premiumFeatures);
        List<String> titlesList  = new ArrayList<>();
        // One row per product id, in array order, showing the same trimmed title that keys
        // productTitleToIdMap.
        for (String aProductIdList : productIdList)
            titlesList.add(productIdToDetailMap.get(aProductIdList).getTitle().replace("(E-Checklist)", ""));

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, titlesList);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row text is the trimmed title, which is why the id has to be found through
                // productTitleToIdMap.
                final String itemValue = (String) lv.getItemAtPosition(position);
                final String productId = productTitleToIdMap.get(itemValue);
                AlertDialog.Builder builder = new AlertDialog.Builder(IAPActivity.this);
                // The check runs before the dialog is built; a title with no mapped id also ends
                // here, because get(null) on this HashMap returns null.
                if(productIdToDetailMap.get(productId) == null)
                {
                    showToast("Product details not available");
                    return;
                }
                builder.setTitle(itemValue);
                builder.setMessage(productIdToDetailMap.get(productId).getDescription() + "\n" + "\n" + "Price: " + productIdToDetailMap.get(productId).getPrice());
                builder.setPositiveButton("Purchase", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        try
                        {
                            // The purchase flow starts only when no purchase is stored yet for
                            // this product, so a user who already owns it gets a toast and not a
                            // second charge attempt.
                            if(!HelperFunctions.getPurchaseStatus(getApplicationContext(), productId))
                            {

                                showProgressBar("Requesting purchase...");
                                payload = UUID.randomUUID().toString();
                                // Request code 10001 marks the result that comes back through
                                // onActivityResult, where mHelper handles it and calls
                                // mPurchaseFinishedListener.
                                mHelper.launchPurchaseFlow(IAPActivity.this, productId, 10001, mPurchaseFinishedListener, payload);
                            }
                            else
                                showToast("Product already purchased");
                        }
                        catch (IabHelper.IabAsyncInProgressException ex)
                        {
                            // The dialog shown just above is closed here, because no listener will
                            // run to close it.
                            dismissProgressBar();
                            ex.printStackTrace();
                            showToast("Error in requesting purchase");
                        }
                    }
                })
                        .setNegativeButton("No", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                productDetailsDialog = builder.create();
                productDetailsDialog.show();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that mHelper handles finish in mPurchaseFinishedListener, which closes the
        // dialog; any other result closes it here and goes to the default handling.
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            dismissProgressBar();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showProgressBar(String msg)
    {
        // No title and not indeterminate; cancelable, so the user can also close it with Back.
        progress = ProgressDialog.show(this, null, msg, false, true);
    }

    private void dismissProgressBar()
    {
        // Does nothing before the first dialog is shown; after that it cancels whatever dialog the
        // static field last held.
        if(progress != null)
        {
            progress.setCancelable(true);
            progress.cancel();
        }
    }

    private void showToast(String msg)
    {
        // Null or empty messages are dropped instead of showing an empty toast.
        if(msg != null && !msg.isEmpty())
            Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
    }
}
