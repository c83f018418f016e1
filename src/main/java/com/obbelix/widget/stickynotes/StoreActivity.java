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

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;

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
    private SharedPreferences prefs;

    // billing
    private boolean billingReady = false;
    private com.android.billingclient.api.c_2 billingClient;
    private com.android.billingclient.api.b_2 purchaseListener = new com.android.billingclient.api.b_2() {
        @Override
        public void a(com.android.billingclient.api.g result) {
        }
    };
    private Map<String, com.android.billingclient.api.k> skuDetailsMap = new HashMap<>();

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

        prefs = getSharedPreferences("activity_pref", 0);
        boolean withAds = prefs.getBoolean("d3f2h6b3m8n5", false);
        adsSwitch.setChecked(withAds);
        adsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("d3f2h6b3m8n5", b).apply();
            }
        });

        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);


        ViewPager viewPager = findViewById(R.id.viewPager);
        PromoPagerAdapter adapter = new PromoPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.a(new ViewPager.j() {
            @Override
            public void a(int position, float offset, int offsetPixels) {
            }

            @Override
            public void a(int state) {

            }

            // highlights the dot of the selected page
            @Override
            public void b(int position) {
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

        initBillingClient();

        // which screen to show first
        if (getIntent().getBooleanExtra("is_theme", false)) {
            viewPager.setCurrentItem(2);
        } else {
            Random random = new Random();
            int id = random.nextInt(4);
            if (id >= 0 && id <= 3) {
                viewPager.setCurrentItem(id);
            }
        }

    }

    public void onPurchaseTap(View v) {
        if (!billingReady) return;
        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);
        launchPurchaseFlow();
    }

    public void onRestoreTap(View v) {
        logDebug("on restore tap billigr ready " + billingReady);
        if (!billingReady) return;
        purchaseButton.setEnabled(false);
        restoreButton.setEnabled(false);
        restorePurchases();
    }

    private void queryProductDetails() {
        logDebug("quesrySkuDetails");
        l.a_2 params = l.c();
        List<String> skuList = new ArrayList<>();
        skuList.add("com.obbelix.stickynotes.ext.full");
        params.a(skuList);
        params.a("inapp");
        billingClient.a(params.a(), new m() {
            @Override
            public void a(com.android.billingclient.api.g result, List<com.android.billingclient.api.k> skuDetailsList) {
                if (result.a() == 0) {
                    String price = "";
                    for (com.android.billingclient.api.k skuDetails : skuDetailsList) {
                        skuDetailsMap.put(skuDetails.c(), skuDetails);
                        price = skuDetails.b();
                    }
                    updateButton(purchaseButton, true, price);
                    updateButton(restoreButton, true, "");

                } else {
                    String errorMessage = "Billing error " + result.a();
                    showToast(errorMessage);
                }
                hideProgress(progressBar);
            }

        });
    }


    private void initBillingClient() {
        com.android.billingclient.api.c_2.a_2 billingClientBuilder = com.android.billingclient.api.c_2.a(this);
        billingClientBuilder.a(new j() {
            @Override
            public void a(com.android.billingclient.api.g result, List<com.android.billingclient.api.h> purchases) {
                if (result.a() == 0) {
                    // process purchases
                    for (com.android.billingclient.api.h purchase : purchases) {
                        if (!purchase.e()) {

                            com.android.billingclient.api.a_2.a_3
                                    builder = com.android.billingclient.api.a_2.b();
                            builder.a(purchase.c());
                            com.android.billingclient.api.a_2 acknowledgePurchaseParams = builder.a();

                            billingClient.a(acknowledgePurchaseParams, purchaseListener);
                        }
                    }
                    // unlock app
                    unlockAfterBillingSetup();
                } else if (result.a() == 7) {
                    unlockAfterBillingSetup();
                } else if (result.a() != 1) {
                    String errorMessage = "Billing error " + result.a();
                    showToast(errorMessage);
                }
                updateButton(purchaseButton, true, "");
                updateButton(restoreButton, true, "");
            }
        });
        billingClientBuilder.b();
        billingClient = billingClientBuilder.a();
        billingClient.a(new com.android.billingclient.api.e() {
            @Override
            public void a(com.android.billingclient.api.g result) {
                if (result.a() == 0) {
                    logDebug("billing Client is ready to be used");
                    billingReady = true;
                    queryProductDetails();
                } else {
                    String errorMessage = "Billing error " + result.a();
                    showToast(errorMessage);
                    hideProgress(progressBar);
                }
            }

            @Override
            public void a() {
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
        if (skuDetailsMap.size() > 0) {
            com.android.billingclient.api.f.a_2
                    flowParams = com.android.billingclient.api.f.h();
            flowParams.a(skuDetailsMap.get("com.obbelix.stickynotes.ext.full"));
            com.android.billingclient.api.f billingFlowParams = flowParams.a();
            billingClient.a(this, billingFlowParams);
        } else {
            logDebug("sku was not loaded");
            Toast.makeText(this, "Product was not loaded", Toast.LENGTH_SHORT).show();
            purchaseButton.setEnabled(true);
            restoreButton.setEnabled(true);
        }
    }


    private void unlockAfterBillingSetup() {
        ActivityLauncher.log("sending unlock from billing setup");
        sendUnlockBroadcast("action_purchase_made", true);
    }

    protected void restorePurchases() {
        billingClient.a("inapp", new i() {
                    @Override
                    public void a(com.android.billingclient.api.g result, List<com.android.billingclient.api.h> purchaseList) {
                        boolean unlock = false;
                        if (!purchaseList.isEmpty()) {
                            for (com.android.billingclient.api.h purchase : purchaseList) {
                                if (!purchase.a().isEmpty()) {
                                    unlock = true;
                                    break;
                                }
                            }
                            if (unlock) {
                                ActivityLauncher.log("sending unlock form restore");
                                sendUnlockBroadcast("action_purchase_made", true);
                            }
                        } else {
                            showToast("Nothing found");
                            updateButton(purchaseButton, true, "");
                            updateButton(restoreButton, true, "");
                        }
                    }
                }
        );
    }

    private void sendUnlockBroadcast(String action, boolean toast) {
        String guard = prefs.getString("jdkshds67ftsifb7f", "iezihy29dncuy1rcv");
        if (guard.equals("teopnvsv67sdv90sdvnj")) {
            if (toast) finish();
            return;
        }

        Intent intent = new Intent(action);
        showToast("Full version unlocked");
        b.j.a.a_2.a(this).a(intent);
        if (toast) finish();
    }

    private void showToast(final String text) {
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
                if (!text.isEmpty()) button.setText(text);
            }
        });
    }

    private void hideProgress(final ProgressBar progressBar) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Promo pager adapter
     */
    public class PromoPagerAdapter extends androidx.viewpager.widget.a_2 {

        private Context context;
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

        @Override
        public Object a(ViewGroup collection, int position) {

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

        @Override
        public void a(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int a() {
            return titles.length;
        }

        @Override
        public boolean a(View view, Object object) {
            return view == object;
        }

    }

    public static void logDebug(String message) {
        Log.d("snLog", message);
    }
}
