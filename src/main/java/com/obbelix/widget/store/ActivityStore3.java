/*
 * Runs an in-app store screen on the billing service bound through com.android.vending. Binding
 * leads to a billing support check and then a background query for the product details of every
 * entry in itemIds, which fills a horizontally paged list. A tap on a list item arrives as a local
 * broadcast and starts a buy flow; its result is posted to a verification server. Only a confirmed
 * purchase is stored in the "activity_pref" preferences, where the item is marked owned and
 * announced. The progress bar's visibility doubles as a busy flag, so purchase and restore
 * requests are ignored while it is shown.
 */
package com.obbelix.widget.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.obbelix.widget.recyclerview.ItemSpacingDecoration;
import com.obbelix.widget.recyclerview.StoreItemAdapter;
import com.obbelix.widget.stickynotes.R;
import com.obbelix.widget.stickynotes.HttpPoster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStore3 extends Activity
{
    // Preference keys and the values stored under them once an item is owned;
    // the *Alt pair is accepted as an alternative proof of ownership.
    public static final String[] purchaseKeys = new String[] {
            "kjdhfgkljdahg763jfbf93hf",
            "khsahgdfjf674398jfdo893r",
            "lhdsuyfe653jfnvid74ikfhe",
            "kjhiufjd6ikend83hek8jf83",
            "lkja7bukhbciefbfhboq8nfi" };

    /**
     * Parallel to purchaseKeys: the value stored under purchaseKeys[i] marks itemIds[i] as owned,
     * so all five arrays must keep the same length and order.
     */
    public static final String[] purchaseTokens = new String[] {
           "kjd763q4hnioqjf9083hufihr",
            "lkjd9834yruyq3rhf76314hr0",
            "vafdije8f95y4fhrejkif9834",
            "76sdgfbiuwebf76rghfi3hhfk",
            "iuhfoue84hfnc87bfcu8r84fh" };

    /**
     * Only read when loading items; markPurchased never writes these keys, so alternate ownership
     * must be recorded elsewhere.
     */
    public static final String[] purchaseKeysAlt = new String[] {
            "kjdhfgkljdahg763jfbf93hfo",
            "khsahgdfjf674398jfdo893ro",
            "lhdsuyfe653jfnvid74ikfheo",
            "kjhiufjd6ikend83hek8jf83o",
            "lkja7bukhbciefbfhboq8nfio" };

    public static final String[] purchaseTokensAlt = new String[] {
            "kjd763q4hnioqjf9083hufihro",
            "lkjd9834yruyq3rhf76314hr0o",
            "vafdije8f95y4fhrejkif9834o",
            "76sdgfbiuwebf76rghfi3hhfko",
            "iuhfoue84hfnc87bfcu8r84fho" };

    /**
     * Product ids queried from the billing service; an id's index here selects the key, token,
     * promo image and broadcast index for that item.
     */
    public static final String[] itemIds = new String[] {
            "com.obbelix.stickynotes.ext.fonts",
            "com.obbelix.stickynotes.ext.pen",
            "com.obbelix.stickynotes.ext.sync",
            "com.obbelix.stickynotes.pack.school",
            "com.obbelix.stickynotes.pack.outdoors" };

    private ImageView storeImage;
    private ProgressBar progressBar;
    private TextView errorText;
    private RecyclerView itemsView;
    private ImageButton restoreButton;
    private ImageButton closeButton;
    private StoreItemAdapter storeAdapter;
    private SharedPreferences prefs;

    /**
     * Index into itemIds of the item to scroll to once the list loads, taken from the "item" extra
     * and defaulting to 0.
     */
    private int itemIndex = 0;

    /**
     * Null until onServiceConnected and again after a disconnect, so every billing call path
     * checks it first.
     */
    private IInAppBillingService billingService;
    private boolean billingBound;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets the window extend past the screen decorations so the layout can draw edge to edge.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Same preference file that loadStoreItems reads ownership from and markPurchased writes
        // to.
        prefs = getSharedPreferences("activity_pref", MODE_PRIVATE);
        itemIndex = getIntent().getIntExtra("item", 0);

        // Receives clicks from the item list; it is unregistered in onDestroy, so the pair must
        // stay balanced.
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver, new IntentFilter("store_item_clicked"));

        setContentView(R.layout.activity_store2);

        itemsView = (RecyclerView)findViewById(R.id.rvItems);
        storeImage = (ImageView)findViewById(R.id.ivStore);
        progressBar = (ProgressBar)findViewById(R.id.pbProgress);
        errorText = (TextView)findViewById(R.id.tvError);
        restoreButton = (ImageButton)findViewById(R.id.ibRestore);
        closeButton = (ImageButton)findViewById(R.id.ibClose);

        setupClickListeners();

        // Toggles from the layout's initial visibility; because toggleLoading only flips state,
        // every later call shifts the busy state, and calls must balance to return to it.
        toggleLoading();

        ArrayList<StoreItem> storeItems = new ArrayList<>();
        // The adapter starts empty and is filled only on the UI thread in the load task's
        // onPostExecute.
        storeAdapter = new StoreItemAdapter(this, storeItems);
        itemsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        itemsView.setAdapter(storeAdapter);
        // Snaps scrolling so one card settles at a time, giving pager-like paging on a plain
        // RecyclerView.
        new PagerSnapHelper().attachToRecyclerView(itemsView);
        itemsView.addItemDecoration(new ItemSpacingDecoration());

        // Everything after this is asynchronous: items load only once onServiceConnected fires and
        // billing is reported supported.
        bindBillingService();
    }

    // Switches between the store image and the progress indicator.
    private void toggleLoading()
    {
        storeImage.setVisibility(storeImage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(progressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void bindBillingService()
    {
        // Explicit package plus the BIND action targets the Play Store billing service;
        // bindService needs an explicit intent on recent Android versions.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // The boolean only says whether binding was started; billingService stays null until the
        // connection callback delivers the binder.
        billingBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        if (!billingBound)
        {
            showError(getString(R.string.err_connect_to_service));
            unbindService(serviceConnection);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Converts the raw binder into the AIDL proxy and immediately chains into the support
            // check, which in turn triggers item loading.
            billingService = IInAppBillingService.Stub.asInterface(service);
            checkBillingSupport();
        }
    };

    private void checkBillingSupport()
    {
        try
        {
            // API version 3 and the "inapp" type are used for every billing call here; a response
            // of 0 means billing is available.
            int response = billingService.isBillingSupported(3, getPackageName(), "inapp");

            if (response == 0)
                loadStoreItems();
            else
                showError(getString(R.string.err_billing_unavail));
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            showError(getString(R.string.err_billing_unavail));
        }
    }

    private void showError(String s)
    {
        // Also flips the loading views, so it assumes the loading state is currently shown.
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(s);
        toggleLoading();
    }

    private void restorePurchases()
    {
        // Does nothing while busy or without a connected service, so repeated taps during loading
        // are ignored.
        if (progressBar.getVisibility() != View.VISIBLE && billingBound && billingService != null)
        {
            Bundle response;
            try
            {
                // A null continuation token requests only the first page of owned items; further
                // pages are not fetched.
                response = billingService.getPurchases(3, getPackageName(), "inapp", null);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                return;
            }

            int restoredPurchases = 0;

            if (response.getInt("RESPONSE_CODE") == 0)
            {
                ArrayList<String> ids = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseData = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // ids and purchaseData are parallel lists, so entry i of one describes entry i of
                // the other.
                if (ids != null)
                {
                    for (int i = 0; i < ids.size(); i++)
                    {
                        try
                        {
                            JSONObject json = new JSONObject(purchaseData.get(i));

                            // purchaseState 0 means purchased; markPurchased returns 0 for items
                            // already recorded, so only newly stored items add to the count.
                            if (json.getInt("purchaseState") == 0)
                                restoredPurchases += markPurchased(ids.get(i));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (restoredPurchases > 0)
                    {
                        // The count is prefixed to the string resource, so 2 restored items shows
                        // "2" followed by that text.
                        String text = restoredPurchases + getString(R.string.store_n_items_restored);
                        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(this, R.string.store_no_items_to_res, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void loadStoreItems()
    {
        // Guards against a late call after an unbind or disconnect.
        if (!billingBound || billingService == null) return;

        AsyncTask<Void, Void, Integer> t = new AsyncTask<Void, Void, Integer>()
        {
            // Filled on the worker thread and only read in onPostExecute, so the adapter is never
            // touched off the UI thread.
            List<StoreItem> items = new ArrayList<>();

            @Override
            protected Integer doInBackground(Void... params)
            {
                ArrayList<String> ids = new ArrayList<>();
                // Requests details for exactly the ids in itemIds, in a single query.
                ids.addAll(Arrays.asList(itemIds));

                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", ids);

                Bundle skuDetails;
                try
                {
                    skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", query);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                    return -1;
                }

                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0)
                {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    // An empty list, a non-zero response code or any malformed entry all yield -1,
                    // so a partial list is never shown.
                    if (responseList.size() != 0)
                    {
                        for (String item : responseList)
                        {
                            try
                            {
                                JSONObject object = new JSONObject(item);

                                String id = object.getString("productId");
                                String title = object.getString("title");
                                String price = object.getString("price");
                                String desc = object.getString("description");

                                // Cuts the title at its first parenthesis, for example "Fonts
                                // (App)" has "(" at index 6 and becomes "Fonts ", keeping the
                                // trailing space; a "(" at index 0 leaves the title whole.
                                int paranIndex = title.indexOf("(");
                                if (paranIndex > 0)
                                    title = title.substring(0, paranIndex);

                                boolean purchased = false;

                                // Maps the returned productId back to its position in the parallel
                                // arrays.
                                int pos = Arrays.asList(itemIds).indexOf(id);
                                // The "null" default cannot equal a stored token, so a missing key
                                // reads as not owned.
                                String token = prefs.getString(purchaseKeys[pos], "null");
                                if (token.equals(ActivityStore3.purchaseTokens[pos]))
                                    purchased = true;

                                String altToken = prefs.getString(purchaseKeysAlt[pos], "null");
                                if (altToken.equals(ActivityStore3.purchaseTokensAlt[pos]))
                                    purchased = true;

                                // Replacing the price with the purchased string is how owned items
                                // are later recognised in startPurchase.
                                if (purchased)
                                    price = getString(R.string.store_purchased);

                                // Picks the promo image suffix by substring, checked in order; any
                                // id matching none of the first four falls back to "outdoors",
                                // e.g. "...ext.pen" gives "pen" and the drawable "promo_pen".
                                String element =
                                        id.contains("sync") ? "sync" :
                                                (id.contains("pen") ? "pen" :
                                                        (id.contains("fonts") ? "fonts" :
                                                                (id.contains("school") ? "school" : "outdoors")));

                                // getIdentifier returns 0 when no drawable has that name.
                                int drawId = getResources().getIdentifier("promo_" + element, "drawable", getPackageName());

                                StoreItem storeItem = new StoreItem(id, title, desc, price, drawId);
                                items.add(storeItem);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                return -1;
                            }
                        }
                    }
                    else
                        return -1;
                }
                else
                    return -1;

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                // Balances the toggleLoading call made just before execute.
                toggleLoading();

                if (result == 0)
                {
                    if (items.size() > 0)
                    {
                        storeAdapter.items.addAll(items);
                        storeAdapter.notifyDataSetChanged();
                        // Brings the requested item into view, looked up by its product id.
                        itemsView.scrollToPosition(storeAdapter.positionOf(itemIds[itemIndex]));
                        toggleLoading();
                    }
                }
                else
                    showError(getString(R.string.err_store_items_ret));
            }
        };

        // Shows the progress bar for the duration of the background query.
        toggleLoading();
        t.execute();
    }

    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            // A missing "pos" extra gives -1, which startPurchase ignores.
            startPurchase(i.getIntExtra("pos", -1));
        }
    };

    private void startPurchase(int position)
    {
        if (progressBar.getVisibility() != View.VISIBLE && position != -1)
        {
            // Owned items are detected by the purchased label written over their price in
            // loadStoreItems.
            if (storeAdapter.items.get(position).price.equals(getString(R.string.store_purchased)))
                Toast.makeText(this, R.string.store_item_owned, Toast.LENGTH_SHORT).show();
            else
            {
                toggleLoading();
                String id = storeAdapter.getSku(position);
                try
                {
                    // The last argument is the developer payload sent with the purchase.
                    Bundle buyBundle = billingService.getBuyIntent(3, getPackageName(), id, "inapp", "none");
                    int response = buyBundle.getInt("RESPONSE_CODE");
                    if (response == 0)
                    {
                        PendingIntent pIntent = buyBundle.getParcelable("BUY_INTENT");
                        if (pIntent != null)
                        {
                            // Request code 1001 is what onActivityResult checks to recognise this
                            // buy flow; the progress bar stays visible until that result is
                            // handled.
                            startIntentSenderForResult(pIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                        }
                        return;
                    }

                    // 7: the item is already owned
                    if (response == 7)
                        Toast.makeText(this, R.string.store_item_owned, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, getString(R.string.err_occurred_code) + response, Toast.LENGTH_SHORT).show();

                    toggleLoading();
                    return;
                }
                catch (IntentSender.SendIntentException|RemoteException e)
                {
                    e.printStackTrace();
                }

                Toast.makeText(this, R.string.err_occurred, Toast.LENGTH_SHORT).show();
                toggleLoading();
            }
        }
    }

    private void setupClickListeners()
    {
        restoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                restorePurchases();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other request only ends the busy state.
        if (requestCode != 1001)
        {
            toggleLoading();
            return;
        }

        // Extras are read before checking the result code; the purchase JSON and its signature are
        // both forwarded to the server.
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (resultCode == Activity.RESULT_OK)
        {
            try
            {
                JSONObject json = new JSONObject(purchaseData);
                String sku = json.getString("productId");
                String orderId = json.getString("orderId");

                // Argument order must match verify: sku, order id, raw purchase data, signature.
                createVerifyTask().execute(sku, orderId, purchaseData, signature);
            }
            catch (Exception e)
            {
                Toast.makeText(this, R.string.err_occurred, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                toggleLoading();
            }
        }
        else
            toggleLoading();
    }

    // Sends the purchase to the server and records it locally once the server confirms it.
    private AsyncTask<String, Void, Integer> createVerifyTask()
    {
        return new AsyncTask<String, Void, Integer>()
        {
            // Set in doInBackground and read in onVerified on the UI thread, so the sku survives
            // between the two phases.
            private String sku;

            @Override
            protected Integer doInBackground(String... params)
            {
                return verify(params);
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                onVerified(result);
            }

            protected Integer verify(String... params)
            {
                // Parallel name and value lists that become the form fields of the POST, matched
                // by position.
                List<String> names = new ArrayList<>();
                List<String> values = new ArrayList<>();

                sku = params[0];

                names.add("sku");
                values.add(sku);

                names.add("order_id");
                values.add(params[1]);

                names.add("data");
                values.add(params[2]);

                names.add("signature");
                values.add(params[3]);

                HttpPoster poster = new HttpPoster();
                // The target URL can be overridden through the "store.verify.url" system property.
                String response = poster.post(System.getProperty("store.verify.url", "https://sticky-notes.example/sticky/insert_purchase.php"), names.toArray(new String[0]), values.toArray(new String[0]));

                // Stays -1 if the reply is not JSON or lacks an integer "ok", which onVerified
                // treats as unverified.
                int result = -1;
                try
                {
                    JSONObject json = new JSONObject(response);
                    result = json.getInt("ok");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                return result;
            }

            protected void onVerified(Integer result)
            {
                toggleLoading();
                // Only a server reply of exactly 1 records ownership.
                if (result == 1)
                {
                    markPurchased(sku);
                    Toast.makeText(ActivityStore3.this, R.string.store_item_purchased, Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(ActivityStore3.this, R.string.store_couldnt_verify, Toast.LENGTH_SHORT).show();
            }
        };
    }

    // Returns 1 if the item was newly recorded as purchased, 0 otherwise.
    private int markPurchased(String sku)
    {
        int purchased = 0;

        // An unknown sku gives -1, so nothing is stored and 0 is returned.
        int index = Arrays.asList(itemIds).indexOf(sku);
        // Skipping keys that already hold a value keeps a repeated restore or purchase from being
        // counted or broadcast twice.
        if (index != -1 && prefs.getString(purchaseKeys[index], null) == null)
        {
            // apply writes asynchronously; the in-memory preferences see the value at once, so the
            // next check already finds it.
            prefs.edit().putString(purchaseKeys[index], purchaseTokens[index]).apply();
            storeAdapter.setPurchased(sku);

            // Tells other in-process receivers which itemIds index became owned.
            Intent i = new Intent("action_purchase_made");
            i.putExtra("index", index);
            LocalBroadcastManager.getInstance(ActivityStore3.this).sendBroadcast(i);

            purchased = 1;
        }

        return purchased;
    }

    @Override
    protected void onDestroy()
    {
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver);
        // Unbinds only when a service proxy was received.
        if (billingService != null)
            unbindService(serviceConnection);
        super.onDestroy();
    }
}
