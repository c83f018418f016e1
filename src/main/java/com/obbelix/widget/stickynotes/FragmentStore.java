/*
 * Runs a dialog that sells and restores one in-app product through the Play Billing client, beside
 * a swipeable pager of seven promo pages. onCreateView caches the views, then onActivityCreated
 * compares a stored preference string with a fixed value. On a match the controls are shown as
 * already purchased; otherwise billing connects, product details are queried, and the buttons are
 * enabled only once a result arrives. Purchase and restore results both end in unlockFeatures,
 * which sends a local broadcast and dismisses the dialog. UI updates from billing callbacks are
 * posted to the main looper, so they run on the UI thread whatever thread delivers the callback.
 */
package com.obbelix.widget.stickynotes;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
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

public class FragmentStore extends DialogFragment {


    private ProgressBar progressBar;
    private Button purchaseButton, restoreButton;
    private Switch adsSwitch;
    private SharedPreferences prefs;
    private ImageView dotZero, dotOne, dotTwo, dotThree, dotFour, dotFive, dotSix;
    /**
     * context is the hosting activity, set in onActivityCreated; toasts, broadcasts and the
     * billing client all use it, and launchPurchaseFlow casts it to Activity.
     */
    ViewPager pager;
    Context context;

    /*BillingClient setup*/
    private BillingClient billingClient;
    /**
     * True only between a successful setup and a disconnect; both click handlers return early
     * while it is false, so taps made before setup finishes do nothing.
     */
    private boolean billingReady = false;
    /**
     * Passed to every acknowledgePurchase call; its callback body is empty, so the acknowledgement
     * result does not affect the UI.
     */
    private AcknowledgePurchaseResponseListener purchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

        }
    };
    /**
     * Product details keyed by product id and filled by querySkuDetails; launchPurchaseFlow treats
     * an empty map as "not loaded".
     */
    private final Map<String, ProductDetails> productDetails = new HashMap<>();

    public FragmentStore() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();

        prefs = context.getSharedPreferences("activity_pref", Context.MODE_PRIVATE);

        // The default used when the key is absent differs from the compared value, so a fresh
        // install always takes the else branch. On a match, the switch is disabled and unchecked,
        // no billing connection is made, and no button listeners are attached.
        if(prefs.getString("jdkshds67ftsifb7f", "iepunl50qjqrq7mff").equals("teopnvsv67sdv90sdvnj")) {
            progressBar.setVisibility(View.INVISIBLE);
            adsSwitch.setEnabled(false);
            adsSwitch.setChecked(false);
            purchaseButton.setText("Purchased");

        } else {
            progressBar.setVisibility(View.VISIBLE);
            // The switch is restored from the stored boolean before the listener is attached, so
            // this setChecked call sends no broadcast. Each later toggle saves the new value with
            // apply() and broadcasts it locally under full_feature_toggle with an enabled extra.
            boolean switchState = prefs.getBoolean("d3f2h6b3m8n5", false);
            adsSwitch.setChecked(switchState);
            adsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putBoolean("d3f2h6b3m8n5", isChecked).apply();
                    Intent intent = new Intent("full_feature_toggle");
                    intent.putExtra("enabled", isChecked);
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(intent);
                }
            });

            /*setup Billing manager*/
            connectBillingClient();

            //setup buttons listeners
            purchaseButton.setOnClickListener(this::onPurchaseClick);
            // Both handlers are attached only in this branch, so in the already-purchased state
            // the buttons, disabled just below, have no click behavior at all.
            restoreButton.setOnClickListener(this::onRestoreClick);
        }
        //disable the buttons. They will be enabled after a proper setup for the billingClient
        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);


        // The adapter supplies seven pages, each built from the same index into its title and
        // image arrays.
        pager.setAdapter(new StorePagerAdapter(context));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each case turns exactly one dot black and the other six gray, so dot N is black
                // only while page N is selected. A position outside 0 to 6 changes nothing, so the
                // number of cases must match StorePagerAdapter.getCount().
                switch (position) {
                    case 0:
                        dotZero.setImageResource(R.drawable.circle_black);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        dotSix.setImageResource(R.drawable.circle_gray);
                        break;
                    case 1:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_black);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        dotSix.setImageResource(R.drawable.circle_gray);
                        break;
                    case 2:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_black);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        dotSix.setImageResource(R.drawable.circle_gray);
                        break;
                    case 3:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_black);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        dotSix.setImageResource(R.drawable.circle_gray);
                        break;
                    case 4:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_black);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        dotSix.setImageResource(R.drawable.circle_gray);
                        break;
                    case 5:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_black);
                        dotSix.setImageResource(R.drawable.circle_gray);
                        break;
                    case 6:
                        dotZero.setImageResource(R.drawable.circle_gray);
                        dotOne.setImageResource(R.drawable.circle_gray);
                        dotTwo.setImageResource(R.drawable.circle_gray);
                        dotThree.setImageResource(R.drawable.circle_gray);
                        dotFour.setImageResource(R.drawable.circle_gray);
                        dotFive.setImageResource(R.drawable.circle_gray);
                        dotSix.setImageResource(R.drawable.circle_black);
                        break;
                }
            }
        });
        // nextInt(7) returns 0 to 6 inclusive, matching the seven pages, so the dialog opens on a
        // random promo page; for example, rand 3 shows the fourth page.
        Random random = new Random();
        int rand = random.nextInt(7);
        pager.setCurrentItem(rand);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment places the returned view itself.
        View view = inflater.inflate(R.layout.activity_store, container, false);

        dotZero = view.findViewById(R.id.ivZero);
        dotOne = view.findViewById(R.id.ivOne);
        dotTwo = view.findViewById(R.id.ivTwo);
        dotThree = view.findViewById(R.id.ivThree);
        dotFour = view.findViewById(R.id.ivFour);
        dotFive = view.findViewById(R.id.ivFive);
        dotSix = view.findViewById(R.id.ivSix);


        adsSwitch = view.findViewById(R.id.swAds);
        purchaseButton = view.findViewById(R.id.btnPurchase);
        restoreButton = view.findViewById(R.id.btnRestore);
        progressBar = view.findViewById(R.id.progressBar);
        pager = view.findViewById(R.id.viewPager);

        return view;
    }
    /**
     * If the stored string already matches the fixed value, the dialog only closes, without a
     * toast or broadcast. Otherwise it shows a toast, sends action_purchase_made through
     * LocalBroadcastManager, and dismisses. This method does not write the preference itself.
     */
    private void unlockFeatures() {
        if(prefs.getString("jdkshds67ftsifb7f", "iepunl50qjqrq7mff").equals("teopnvsv67sdv90sdvnj")) {
            this.dismiss();
            return;
        }
        Intent intent = new Intent("action_purchase_made");
        showToast("Full version unlocked");
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
        dismiss();
    }

    /**
     * Builds the client with a listener for purchase results and enables pending one-time
     * purchases, then starts the asynchronous connection. querySkuDetails runs only after setup
     * reports OK.
     */
    private void connectBillingClient() {
        BillingClient.Builder builder = BillingClient.newBuilder(context);

        builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                // On OK, purchases not in the PURCHASED state, such as pending ones, are skipped.
                // Each unacknowledged purchase is acknowledged with its token, and unlockFeatures
                // runs once after the loop even if several purchases qualify. ITEM_ALREADY_OWNED
                // unlocks directly, a user cancel is silent, and any other code shows its number
                // in a toast.
                int response = billingResult.getResponseCode();
                if(response == BillingClient.BillingResponseCode.OK) {
                    boolean purchased = false;
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        purchased = true;
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                            builder.setPurchaseToken(purchase.getPurchaseToken());

                            AcknowledgePurchaseParams params = builder.build();
                            billingClient.acknowledgePurchase(params, purchaseResponseListener);
                        }
                    }
                    if (purchased) {
                        unlockFeatures();
                    }
                } else if(response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    unlockFeatures();
                } else if (response != BillingClient.BillingResponseCode.USER_CANCELED) {
                    showToast("Billing error " + billingResult.getResponseCode());
                }
                // Whatever the outcome, both buttons are re-enabled here; the empty text keeps
                // their current label.
                updateButton(purchaseButton, true, "");
                updateButton(restoreButton, true, "");
            }
        });
        // With pending one-time purchases enabled, a purchase can first arrive in the PENDING
        // state, which the loop above skips until a later update reports it as PURCHASED.
        builder.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build());
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup marks the client ready and starts the product query. On failure
                // the buttons stay disabled and only the spinner is hidden.
                int response = billingResult.getResponseCode();
                if(response == BillingClient.BillingResponseCode.OK) {
                    log("billing Client is ready to be used");
                    billingReady = true;
                    querySkuDetails();
                } else {
                    showToast("Billing error " + billingResult.getResponseCode());
                    hideProgress(progressBar);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect the flag goes false, so later clicks are ignored; this code
                // makes no reconnect attempt.
                billingReady = false;
                log("onBillingServiceDisconnected");
                showToast("Billing service disconnected");
                hideProgress(progressBar);
            }
        });
    }

    /**
     * Depends on the details loaded by querySkuDetails and looks them up under the same product id
     * that was queried. When the map is empty, the buttons that onPurchaseClick disabled are
     * re-enabled here directly, because no billing result will arrive to do it.
     */
    private void launchPurchaseFlow() {
        log("start purchase");

        if(productDetails.size() > 0) {
            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
            builder.setProductDetails(productDetails.get("com.obbelix.stickynotes.ext.full"));

            List<BillingFlowParams.ProductDetailsParams> productList = java.util.Collections.singletonList(builder.build());

            BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
            params.setProductDetailsParamsList(productList);
            BillingFlowParams flowParams = params.build();
            // The outcome arrives later in the PurchasesUpdatedListener set in
            // connectBillingClient, which also re-enables the buttons.
            billingClient.launchBillingFlow((Activity)context, flowParams);

        } else {
            log("sku was not loaded");
            Toast.makeText(context, "Product was not loaded", Toast.LENGTH_SHORT).show();
            purchaseButton.setEnabled(true);
            restoreButton.setEnabled(true);

        }
    }

    /**
     * Both buttons are disabled before the query, so a second tap cannot start another restore
     * while this one is running.
     */
    public void onRestoreClick(View view) {
        if(!billingReady) {
            return;
        }
        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);
        restorePurchases();
    }

    /**
     * Queries the one in-app product id. On OK, each returned detail is stored by its id, and its
     * formatted one-time price becomes the purchase button text, with the last entry winning if
     * several return. With an empty result, price stays empty, so updateButton enables the button
     * but keeps its label. The spinner is hidden whatever the response code.
     */
    private void querySkuDetails() {
        log("quesrySkuDetails");
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
        productBuilder.setProductId("com.obbelix.stickynotes.ext.full")
                .setProductType("inapp");
        productList.add(productBuilder.build());

        builder.setProductList(productList);
        QueryProductDetailsParams params = builder.build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    String price = "";
                    for(ProductDetails skuDetails : list.getProductDetailsList()) {
                        productDetails.put(skuDetails.getProductId(), skuDetails);
                        price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    }
                    updateButton(purchaseButton, true, price);
                    updateButton(restoreButton, true, "");
                } else
                    showToast("Billing error " + billingResult.getResponseCode());

                hideProgress(progressBar);
            }
        });

    }

    /**
     * Both buttons are disabled before the flow starts, so repeated taps cannot launch it twice;
     * the billing listener or the not-loaded branch of launchPurchaseFlow re-enables them.
     */
    public void onPurchaseClick(View view) {
        if(!billingReady) {
            return;
        }

        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);
        launchPurchaseFlow();
    }

    /**
     * Queries owned in-app purchases and shows the spinner meanwhile. An empty list shows a toast,
     * re-enables both buttons and hides the spinner. Otherwise the first PURCHASED entry triggers
     * unlockFeatures and ends the scan, so later entries are not checked.
     */
    protected void restorePurchases() {
        log("restore");
        progressBar.setVisibility(View.VISIBLE);
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if(list.isEmpty()) {
                            showToast("Nothing found");
                            updateButton(purchaseButton, true, "");
                            updateButton(restoreButton, true, "");
                            progressBar.setVisibility(View.GONE);
                            return;
                        }
                        for(Purchase p : list) {
                            if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                StoreActivity.logDebug("sending unlock form restore");
                                unlockFeatures();
                                return;
                            }
                        }
                    }
                });
    }

    /**
     * Posting to the main looper lets any billing callback request a toast regardless of the
     * thread it runs on.
     */
    private void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Applies the state on the main thread. An empty buttonText keeps the current label, so
     * updateButton(b, true, "") only enables b, while a price string also replaces its text.
     */
    private void updateButton(final Button button, final boolean buttonState, final String buttonText) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(buttonState);
                if (!buttonText.isEmpty()) {
                    button.setText(buttonText);
                }
            }
        });
    }

    /**
     * Posted like the other UI helpers, so callers from billing callbacks need not be on the UI
     * thread.
     */
    private void hideProgress(final ProgressBar progressBar) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(ProgressBar.INVISIBLE);
            }
        });
    }

    /**
     * All logging in this dialog goes through StoreActivity.logDebug.
     */
    public static void log(String message) {
        StoreActivity.logDebug(message);
    }


    /*ViewPagerAdapter class*/
    public static class StorePagerAdapter extends PagerAdapter {

        /**
         * titles and images are parallel arrays indexed by page position. getCount uses titles
         * alone while instantiateItem indexes both, so the two must keep the same length of seven,
         * matching the dot cases and nextInt(7).
         */
        private final String[] titles = {
                "Customize your items with additional styles",
                "Support future development and enjoy the app without advertisement",
                "Unlock 6 pen colors, 3 pen sizes, and an eraser",
                "Schedule notifications to remind you about important tasks",
                "Edit folders look and feel",
                "Arrange your items in an automated order for a convenient navigation",
                "Unlock 10 custom fonts for Western Latin and Cyrillic languages"
        };

        private final int[] images = {
                R.drawable.promo_themes,
                R.drawable.promo_ads,
                R.drawable.promo_pen,
                R.drawable.promo_bell,
                R.drawable.promo_folder,
                R.drawable.promo_sort,
                R.drawable.promo_fonts
        };
        /**
         * Used only to get a LayoutInflater for each page.
         */
        private final Context context;

        public StorePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * instantiateItem returns the page view itself as its key, so a reference comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Inflates with attachToRoot false and then adds the page to the container explicitly; the
         * returned layout is the key later passed to destroyItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.recyclerview_item_store_page,
                    container, false);

            ImageView imageView = layout.findViewById(R.id.ivPic);
            TextView title = layout.findViewById(R.id.tvTitle);

            imageView.setImageResource(images[position]);
            title.setText(titles[position]);

            container.addView(layout);
            return layout;
        }
        /**
         * Removes the same view that instantiateItem added and returned as the key.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }
}
