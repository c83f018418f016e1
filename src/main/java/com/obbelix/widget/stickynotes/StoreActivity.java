/*
 * Presents a store screen that advertises four add-on packs in a swipeable pager and sells one
 * in-app product through Google Play Billing. onCreate binds the views, restores the switch state
 * from SharedPreferences, starts the billing connection and picks the first page. The connection
 * callback then queries product details, which fill skuDetailsMap, put the price on the purchase
 * button and enable both buttons. Purchase and restore taps run only once billingReady is set and
 * end in the purchases listener or the restore callback, either of which may call
 * sendUnlockBroadcast. UI changes from billing callbacks are posted to the main looper.
 */
package com.obbelix.widget.stickynotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StoreActivity extends Activity {

    private Switch adsSwitch;
    private Button purchaseButton, restoreButton;
    private ProgressBar progressBar;
    private ImageView dotZero, dotOne, dotTwo, dotThree;
    /**
     * Holds the switch state and the string that sendUnlockBroadcast compares before it
     * broadcasts.
     */
    private SharedPreferences prefs;

    // billing
    private boolean billingReady = false;
    /**
     * Built and connected in initBillingClient. The query, launch and restore paths reach it only
     * after the tap handlers see billingReady, which the setup callback sets.
     */
    private com.android.billingclient.api.BillingClient billingClient;
    /**
     * Shared by every acknowledgePurchase call. Its body is empty, so the outcome of an
     * acknowledgement never changes the screen.
     */
    private com.android.billingclient.api.AcknowledgePurchaseResponseListener purchaseListener = new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult result) {
        }
    };
    /**
     * Maps product id to details. It stays empty until a successful details query fills it, and
     * launchPurchaseFlow reads it by the same id that the query requested.
     */
    private Map<String, com.android.billingclient.api.ProductDetails> skuDetailsMap = new HashMap<>();

    /**
     * Only closes the screen. A billing flow already launched still reports to the purchases
     * listener while the activity lives.
     */
    public void onCloseTap(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        dotZero = findViewById(R.id.ivZero);
        dotOne = findViewById(R.id.ivOne);
        dotTwo = findViewById(R.id.ivTwo);
        dotThree = findViewById(R.id.ivThree);
        adsSwitch = findViewById(R.id.swAds);
        purchaseButton = findViewById(R.id.btnPurchase);
        restoreButton = findViewById(R.id.btnRestore);
        progressBar = findViewById(R.id.progressBar);

        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        prefs = getSharedPreferences("activity_pref", 0);
        // Defaults to false when the key was never written. The listener below writes the same
        // key, so the switch reopens in its last state.
        boolean withAds = prefs.getBoolean("d3f2h6b3m8n5", false);
        adsSwitch.setChecked(withAds);
        adsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // apply() commits in memory at once and writes to disk in the background, so each
                // toggle is saved without blocking the UI.
                prefs.edit().putBoolean("d3f2h6b3m8n5", b).apply();
            }
        });

        // Both buttons stay disabled and the spinner stays visible until product details arrive or
        // setup fails. Only those callbacks change them back.
        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);


        ViewPager viewPager = findViewById(R.id.viewPager);
        PromoPagerAdapter adapter = new PromoPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // highlights the dot of the selected page
            @Override
            public void onPageSelected(int position) {
                // Positions 0 to 3 match the four pages. Exactly one dot turns black and the rest
                // gray. Any other position leaves the dots unchanged.
                switch (position) {
                    case 0:
                        dotZero.setImageResource(R.drawable.circle_black);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        break;
                    case 1:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_black);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        break;
                    case 2:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_black);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        break;
                    case 3:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_black);
                        break;
                }
            }
        });

        // Called after all views are bound, because the billing callbacks touch progressBar and
        // both buttons.
        initBillingClient();

        // which screen to show first
        if (getIntent().getBooleanExtra("is_theme", false)) {
            // Index 2 is the third page, "Office Theme Pack" in the adapter's arrays.
            viewPager.setCurrentItem(2);
        } else {
            Random random = new Random();
            // nextInt(4) returns 0 to 3, one index for each page, so every launch without the
            // extra lands on a random promo.
            int id = random.nextInt(4);
            if (id >= 0 && id <= 3) {
                viewPager.setCurrentItem(id);
            }
        }

    }

    public void onPurchaseTap(View v) {
        // Before setup finishes, or after a disconnect, the tap does nothing and the buttons keep
        // their state.
        if (!billingReady) return;
        // Disabling both buttons blocks a second launch while one flow is open. They come back
        // through the purchases listener or the failure branch of launchPurchaseFlow.
        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);
        launchPurchaseFlow();
    }

    public void onRestoreTap(View v) {
        // Logs the readiness flag so an ignored tap can be told apart from a failed restore.
        logDebug("on restore tap billigr ready " + billingReady);
        if (!billingReady) return;
        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);
        restorePurchases();
    }

    private void queryProductDetails() {
        logDebug("quesrySkuDetails");
        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        // Only one product is requested, of type "inapp", meaning a one-time purchase.
        // launchPurchaseFlow later looks up the same id.
        skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("com.obbelix.stickynotes.ext.full").setProductType("inapp").build());
        params.setProductList(skuList);
        billingClient.queryProductDetailsAsync(params.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(com.android.billingclient.api.BillingResult result, QueryProductDetailsResult skuDetailsList) {
                // Code 0 is BillingResponseCode.OK. Any other code shows its number in a toast.
                if (result.getResponseCode() == 0) {
                    String price = "";
                    // price keeps the last product's formatted price. With the single product it
                    // is that price. If the list is empty, price stays "" and updateButton enables
                    // the button but keeps its layout text.
                    for (com.android.billingclient.api.ProductDetails skuDetails : skuDetailsList.getProductDetailsList()) {
                        skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
                        price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    }
                    updateButton(purchaseButton, true, price);
                    updateButton(restoreButton, true, "");

                } else {
                    String errorMessage = "Billing error " + result.getResponseCode();
                    showToast(errorMessage);
                }
                // Runs on both branches, so the spinner never stays up after a details response.
                hideProgress(progressBar);
            }

        });
    }


    private void initBillingClient() {
        com.android.billingclient.api.BillingClient.Builder billingClientBuilder = com.android.billingclient.api.BillingClient.newBuilder(this);
        // Receives the result of every launchBillingFlow call made by this client.
        billingClientBuilder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
                // On OK, each unacknowledged purchase is acknowledged, as Play Billing expects for
                // one-time products. The app is then unlocked without waiting for the
                // acknowledgement result.
                if (result.getResponseCode() == 0) {
                    // process purchases
                    for (com.android.billingclient.api.Purchase purchase : purchases) {
                        // Purchases already acknowledged are skipped, so a repeated callback does
                        // not acknowledge twice.
                        if (!purchase.isAcknowledged()) {

                            com.android.billingclient.api.AcknowledgePurchaseParams.Builder
                                    builder = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
                            builder.setPurchaseToken(purchase.getPurchaseToken());
                            com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();

                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, purchaseListener);
                        }
                    }
                    // unlock app
                    unlockAfterBillingSetup();
                } else if (result.getResponseCode() == 7) {
                    // Code 7 is ITEM_ALREADY_OWNED. The product is treated as bought and the app
                    // is unlocked.
                    unlockAfterBillingSetup();
                } else if (result.getResponseCode() != 1) {
                    // Code 1 is USER_CANCELED and passes silently. Every other failure code is
                    // shown.
                    String errorMessage = "Billing error " + result.getResponseCode();
                    showToast(errorMessage);
                }
                // Re-enables both buttons in every outcome. The empty text keeps the current
                // labels, so the price stays on the purchase button.
                updateButton(purchaseButton, true, "");
                updateButton(restoreButton, true, "");
            }
        });
        // Opts in to pending one-time purchases. The library requires this before build().
        billingClientBuilder.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build());
        billingClient = billingClientBuilder.build();
        // The connection is asynchronous. Until onBillingSetupFinished reports OK, billingReady
        // stays false and the taps are ignored.
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                if (result.getResponseCode() == 0) {
                    logDebug("billing Client is ready to be used");
                    // Set before the details query. The buttons stay disabled until that query
                    // answers, so an early tap cannot get through.
                    billingReady = true;
                    queryProductDetails();
                } else {
                    String errorMessage = "Billing error " + result.getResponseCode();
                    showToast(errorMessage);
                    hideProgress(progressBar);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing in this class sets the flag again after this, so the taps are ignored
                // for the rest of this activity's life.
                billingReady = false;
                logDebug("onBillingServiceDisconnected");
                String errorMessage = "Billing service disconnected";
                showToast(errorMessage);
                hideProgress(progressBar);

            }
        });
    }

    private void launchPurchaseFlow() {
        logDebug("start purchase");
        // The map is empty when the details query failed or returned no products. The else branch
        // then hands the buttons back.
        if (skuDetailsMap.size() > 0) {
            BillingFlowParams.Builder
                    flowParams = BillingFlowParams.newBuilder();
            // The flow carries exactly one product, looked up by the id requested in
            // queryProductDetails.
            flowParams.setProductDetailsParamsList(java.util.Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetailsMap.get("com.obbelix.stickynotes.ext.full")).build()));
            BillingFlowParams billingFlowParams = flowParams.build();
            billingClient.launchBillingFlow(this, billingFlowParams);
        } else {
            logDebug("sku was not loaded");
            Toast.makeText(this, "Product was not loaded", Toast.LENGTH_SHORT).show();
            // These run on the calling thread, the UI thread of the tap, so no handler post is
            // needed.
            purchaseButton.setEnabled(true);
            restoreButton.setEnabled(true);
        }
    }


    private void unlockAfterBillingSetup() {
        logDebug("sending unlock from billing setup");
        // Both purchase paths route through here, with the toast flag true, so the screen finishes
        // after unlocking.
        sendUnlockBroadcast("action_purchase_made", true);
    }

    protected void restorePurchases() {
        // Asks Play for the in-app purchases the account owns. The response code is not read, only
        // the returned list.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result, List<com.android.billingclient.api.Purchase> purchaseList) {
                        boolean unlock = false;
                        if (!purchaseList.isEmpty()) {
                            for (com.android.billingclient.api.Purchase purchase : purchaseList) {
                                // The first purchase that lists at least one product id is enough
                                // to unlock. The loop stops there.
                                if (!purchase.getProducts().isEmpty()) {
                                    unlock = true;
                                    break;
                                }
                            }
                            if (unlock) {
                                logDebug("sending unlock form restore");
                                sendUnlockBroadcast("action_purchase_made", true);
                            }
                        } else {
                            // An empty list shows a toast and re-enables both buttons for another
                            // try.
                            showToast("Nothing found");
                            updateButton(purchaseButton, true, "");
                            updateButton(restoreButton, true, "");
                        }
                    }
                }
        );
    }

    private void sendUnlockBroadcast(String action, boolean toast) {
        // Reads a stored string, with a fixed default when the key is absent.
        String guard = prefs.getString("jdkshds67ftsifb7f", "iepunl50qjqrq7mff");
        // When the stored string matches, the method returns without the toast or the broadcast.
        // It still finishes the screen if the flag asks for it.
        if (guard.equals("teopnvsv67sdv90sdvnj")) {
            if (toast) finish();
            return;
        }

        // LocalBroadcastManager delivers the intent only to receivers in this process registered
        // for the same action.
        Intent intent = new Intent(action);
        showToast("Full version unlocked");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Every caller in this class passes true, so an unlock always closes the store.
        if (toast) finish();
    }

    private void showToast(final String text) {
        // Posting to the main looper lets billing callbacks call this whatever thread they run on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StoreActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateButton(final Button button, final boolean enabled, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(enabled);
                // Empty text keeps the existing label, so callers can change the enabled state
                // without passing the price again.
                if (!text.isEmpty()) button.setText(text);
            }
        });
    }

    private void hideProgress(final ProgressBar progressBar) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the bar's space in the layout, so the rest of the screen does
                // not shift.
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Promo pager adapter
     */
    public class PromoPagerAdapter extends PagerAdapter {

        private Context context;
        /**
         * titles, descriptions and images are parallel arrays indexed by page position. getCount
         * uses titles, so the other two must be at least as long.
         */
        private String[] titles = {"Fonts Pack", "Creepy Theme Pack", "Office Theme Pack", "Outdoors Theme Pack"};
        private String[] descriptions = {"Unlock 10 additional fonts for latin and cyrillic languages",
                "Add 4 new backgrounds and 6 new holders",
                "Add 6 new backgrounds and 4 new holders",
                "Add 5 new backgrounds and 4 new holders"};
        private int[] images = {R.drawable.promo_fonts,
                R.drawable.promo_creepy,
                R.drawable.promo_school,
                R.drawable.promo_outdoors};


        public PromoPagerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Inflates with attachToRoot false and then adds the view by hand. The view itself is
         * returned as the page key, which isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.recyclerview_item_store_page, collection, false);
            ImageView picture = layout.findViewById(R.id.ivPic);
            picture.setImageResource(images[position]);
            TextView tvTitle = layout.findViewById(R.id.tvTitle);
            tvTitle.setText(titles[position]);
            TextView tvDescr = layout.findViewById(R.id.tvDescription);
            tvDescr.setText(descriptions[position]);

            collection.addView(layout);
            return layout;
        }

        /**
         * The key is the page's root view, so it can be removed from the container directly.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Four pages, matching the four dots and the range of the random start page.
            return titles.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view as its own
            // key.
            return view == object;
        }

    }

    /**
     * All messages use the tag "snLog", so one logcat filter shows the whole billing trace.
     */
    public static void logDebug(String message) {
        Log.d("snLog", message);
    }
}
