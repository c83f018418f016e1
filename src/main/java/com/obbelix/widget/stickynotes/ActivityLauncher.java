/*
 * Runs the app's main screen: a horizontally scrolling grid of notes and folders backed by
 * NoteDatabase. It supports folder navigation, selection and trash modes, password locks, sharing,
 * database export and import, and ads with an in-app purchase to remove them. Toolbar clicks go
 * through handleToolbarClick, and local broadcasts from the grid and other screens go through
 * handleBroadcast; both change the SelectableGridAdapter and the database together. Navigation
 * state lives in currentFolderId, folderStack, scrollStack and folderCache, which loadItems,
 * openItem and popFolder keep in step. onCreate must bind views and load preferences before
 * building the adapter, and the adapter must exist before removeAds or loadAd run.
 */
package com.obbelix.widget.stickynotes;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.obbelix.widget.recyclerview.GridReorderCallback;
import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;
import com.obbelix.widget.recyclerview.MyRecyclerView;
import com.obbelix.widget.recyclerview.SelectableGridAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ActivityLauncher extends Activity {
    /**
     * Shared database handle obtained in loadPreferences; every load, move, lock and import path
     * goes through it.
     */
    NoteDatabase noteDatabase;
    private Handler adHandler;
    /**
     * Fallback images shown when the network ad fails. Index i pairs with adLinks[i], so both
     * arrays must keep the same length and order.
     */
    public final static int[] adImageIds = new int[]
            {R.drawable.ad_iosb,
                    R.drawable.ad_macb,
                    R.drawable.ad_winc};
    /**
     * Targets opened when the fallback image at the same index is tapped.
     */
    public final static String[] adLinks = new String[]
            {"https://apps.example/ios/sticky-notes-widget",
                    "https://apps.example/mac/sticky-notes-widget",
                    "https://apps.example/windows/sticky-notes-widget"};
    /**
     * Index of the fallback image currently on screen. The rotation task and the click handler
     * both read it, so a tap always opens the link for the image being shown.
     */
    private int adIndex;
    private RelativeLayout actionContainer;
    private ImageView actionIcon;
    private LinearLayout ectLayout;
    private TextView actionText;
    private LinearLayout actionLayout, backupLayout;
    private AdView adView;
    private Runnable adRotateTask;
    /**
     * Receives every local broadcast registered in registerRefreshReceivers and routes it to
     * handleBroadcast.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };
    /**
     * Non-null only while the billing service is bound; removeAds and onDestroy use it to decide
     * whether to unbind.
     */
    private IInAppBillingService billingService;
    private SharedPreferences prefs;
    /**
     * Binding is started only by the remove-ads option, and connecting immediately asks for a
     * purchase intent without waiting for further input.
     */
    private ServiceConnection billingConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (billingService == null) {
                System.out.println("mService null");
            } else {
                try {
                    ActivityLauncher.logMessage("try get buy intent");
                    // Requests a buy intent for the no-ads product with billing API version 3. The
                    // returned bundle carries a response code and, on success, a pending intent
                    // for the purchase screen.
                    Bundle skuDetails = billingService.getBuyIntent(3, getPackageName(), "com.obbelix.stickynotes.ext.noads", "inapp", "none");
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    ActivityLauncher.logMessage("buy intent response code " + response);
                    // Response 0 launches the purchase screen, 7 shows "Item restored" and removes
                    // ads at once, and any other code is shown to the user in an error toast.
                    if (response != 0) {
                        if (response != 7) {
                            Toast.makeText(ActivityLauncher.this, getString(R.string.err_occurred_code) + response, 0).show();
                        } else {
                            Toast.makeText(ActivityLauncher.this, "Item restored", 0).show();
                            removeAds();
                        }
                    } else {
                        PendingIntent buyIntent = (PendingIntent) skuDetails.getParcelable("BUY_INTENT");
                        if (buyIntent != null) {
                            // The purchase result comes back to onActivityResult under request
                            // code 1001.
                            startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                        }
                    }
                } catch (IntentSender.SendIntentException | RemoteException e) {
                    e.printStackTrace();
                    Toast.makeText(ActivityLauncher.this, R.string.err_occurred, 0).show();
                    ActivityLauncher.logMessage("try buy intent catch");
                }
            }
        }
    };
    private Animation menuHideAnim;
    private Animation submenuHideAnim;
    private LinearLayout settingsLayout;
    private TextView infoText;
    private RelativeLayout moveToFolderContainer;
    private RelativeLayout removeAdsContainer;
    private RelativeLayout noteSizeContainer;
    private RelativeLayout restoreContainer;
    private TextView noteSizeText;
    private ImageView selectAllIcon;
    private SelectableGridAdapter adapter;
    private LinearLayout menuLayout;
    /**
     * Number of spans in the horizontal grid, which are rows across the height. It comes from one
     * of three integer resources, chosen by the stored column_count setting.
     */
    private int columnCount;
    private RelativeLayout folderMenuContainer;
    private ImageView borderTitleIcon;
    private RelativeLayout settingsContainer;
    private RelativeLayout infoContainer;
    private RelativeLayout trashContainer;
    private RelativeLayout backupContainer;
    private MyRecyclerView recyclerView;
    /**
     * Usable grid height in pixels: screen height minus 75 dp, grown by 50 dp when ads are
     * removed. It is divided by columnCount to size each cell.
     */
    private int contentHeight;
    private TextView trashCountText;
    /**
     * Home-screen widget id from the launching intent: 0 opens the root view, and any other value
     * opens that widget's folder.
     */
    private int widgetId;
    private ImageButton newNoteButton;
    private ImageButton newFolderButton;
    private int screenWidth;
    /**
     * Folder being browsed: -1 is the root, otherwise a folder row id. Trash mode reads id -2
     * without changing this field, so leaving trash comes back to this folder.
     */
    private long currentFolderId = -1;
    /**
     * Ids of folders opened from the root, in order. The last entry is the folder on screen, and
     * popFolder removes from the end.
     */
    private List<Long> folderStack = new ArrayList<>();
    private int trashCount;
    /**
     * Grid positions the user was at when each folder in folderStack was opened; pushed and popped
     * in step with folderStack.
     */
    private List<Integer> scrollStack = new ArrayList<>();
    /**
     * FolderItem objects for the open folders, keyed by id, used for titles, lock state, renaming
     * and trash. Entries are added on open and dropped on pop or when returning to the root.
     */
    private HashMap<Long, FolderItem> folderCache = new HashMap<>();
    private ImageView folderEditIcon;
    private RelativeLayout folderLockContainer;
    private RelativeLayout folderHomeContainer;
    private ImageView folderLockIcon;
    /**
     * Set while a note editor launch is pending and cleared in onResume, so a second tap cannot
     * start ConfigActivity2 twice.
     */
    private boolean configPending = false;
    /**
     * True while the fallback image rotation runs. It stops a second rotation from starting and
     * lets a later successful ad load stop the running one.
     */
    private boolean adShown = false;
    private ImageView infoIcon;
    private ImageView emptyGridIcon;
    private TextView titleText;
    private RelativeLayout bgColorContainer;
    private RelativeLayout shareContainer;
    private ImageView settingsIcon;
    /**
     * Note handed to ConfigActivity2: a new one from newNote or the tapped one from openItem. On
     * RESULT_OK, onActivityResult inserts or replaces it in the grid.
     */
    public static Note pendingItem;
    /**
     * Index 0 to 15 of the chosen background swatch; 14 is the default when no preference is
     * stored.
     */
    private int selectedColor = 14;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            handleToolbarClick(v.getId());
        }
    };
    /**
     * Passed unchanged to ConfigActivity2 as extra_paid_items_enabled.
     */
    private boolean paidItemsEnabled = false;
    /**
     * True while the settings hide animation runs, so hideSettingsMenu and back presses do not
     * restart it; reset when the animation ends.
     */
    private boolean settingsHiding = false;
    /**
     * Same guard for the hide animation of the new-note and new-folder submenu.
     */
    private boolean actionHiding = false;

    /**
     * Writes debug output under the snLog tag; static so the billing callbacks can call it.
     */
    public static void logMessage(String msg) {
        Log.d("snLog", msg);
    }

    /**
     * Order matters here. Views must be bound before loadPreferences writes the note size label,
     * loadPreferences must set the database, columnCount and contentHeight before setupAdapter,
     * and the adapter must exist before removeAds resizes it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered before any view exists; refreshReceiver is unregistered in
        // onDestroy.
        registerRefreshReceivers();
        setContentView(R.layout.activity_main_new);
        bindViews();
        loadPreferences();
        Intent intent = getIntent();
        if (intent == null) {
            widgetId = 0;
        } else if (intent.getExtras() != null) {
            widgetId = intent.getIntExtra("appWidgetId", 0);
        } else {
            widgetId = 0;
        }
        setupAdapter();
        setListeners();
        // Ads are skipped only when the stored flag equals the value removeAds writes; any other
        // or missing value loads the network ad.
        if (prefs.getString("jdkshds67ftsifb7f", "iepunl50qjqrq7mff").equals("tednbyei18dgy63rzlml")) {
            removeAds();
        } else {
            loadAd();
        }
    }

    private void bindViews() {
        menuLayout = (LinearLayout) findViewById(R.id.llMenu);
        settingsLayout = (LinearLayout) findViewById(R.id.llSettings);
        actionLayout = findViewById(R.id.llActionNew);
        ectLayout = findViewById(R.id.llEct);
        backupLayout = findViewById(R.id.llBackup);
        settingsContainer = findViewById(R.id.rlSettings);
        infoContainer = findViewById(R.id.rlInfo);
        actionContainer = findViewById(R.id.rlAction);
        removeAdsContainer = findViewById(R.id.rlRemoveAds);
        noteSizeContainer = findViewById(R.id.rlNoteSize);
        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);
        trashContainer = findViewById(R.id.rlTrash);
        moveToFolderContainer = findViewById(R.id.rlMoveToFolder);
        folderMenuContainer = findViewById(R.id.rlFolderMenu);
        bgColorContainer = findViewById(R.id.rlBgColor);
        backupContainer = findViewById(R.id.rlBackup);
        restoreContainer = findViewById(R.id.rlRestore);
        newFolderButton = (ImageButton) findViewById(R.id.btnNewFolder);
        newNoteButton = (ImageButton) findViewById(R.id.btnNewNote);
        shareContainer = findViewById(R.id.rlShare);
        folderEditIcon = findViewById(R.id.ivFolderEdit);
        folderLockContainer = findViewById(R.id.rlFolderLock);
        folderHomeContainer = findViewById(R.id.rlFolderHome);
        folderLockIcon = findViewById(R.id.ivFolderLock);
        borderTitleIcon = findViewById(R.id.ivBorderTitle);
        titleText = findViewById(R.id.tvBorderTitle);
        actionText = (TextView) findViewById(R.id.tvAction);
        infoText = (TextView) findViewById(R.id.tvInfo);
        noteSizeText = (TextView) findViewById(R.id.tvNoteSize);
        trashCountText = findViewById(R.id.tvTrashSubTitle);
        actionIcon = findViewById(R.id.ivAction);
        infoIcon = findViewById(R.id.ivInfo);
        selectAllIcon = findViewById(R.id.ivSelectAll);
        settingsIcon = findViewById(R.id.ivSettings);
        emptyGridIcon = (ImageView) findViewById(R.id.ivEmptyGrid);
    }

    /**
     * Besides reading preferences, loads the shared hide animations, opens the database and
     * computes the grid geometry from the display size.
     */
    private void loadPreferences() {
        prefs = getSharedPreferences("activity_pref", 0);
        menuHideAnim = AnimationUtils.loadAnimation(this, R.anim.submenu_item_3_off);
        submenuHideAnim = AnimationUtils.loadAnimation(this, R.anim.submenu_item_2_off);
        noteDatabase = NoteDatabase.getInstance(this);
        // Stored setting 0 uses the normal count and medium label, 1 the minimum count and large
        // label, and 2 the maximum count and small label.
        switch (prefs.getInt("column_count", 0)) {
            case 0:
                columnCount = getResources().getInteger(R.integer.column_count_normal);
                noteSizeText.setText(R.string.note_size_medium);
                break;
            case 1:
                columnCount = getResources().getInteger(R.integer.column_count_min);
                noteSizeText.setText(R.string.note_size_large);
                break;
            case 2:
                columnCount = getResources().getInteger(R.integer.column_count_max);
                noteSizeText.setText(R.string.note_size_small);
                break;
        }
        Display defDis = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defDis.getSize(size);
        // For example, a 1920-pixel-tall display at density 3.0 gives 1920 - 225 = 1695 pixels;
        // with 3 spans, each cell is 565 pixels tall.
        contentHeight = (size.y - ((int) (75.0f * Resources.getSystem().getDisplayMetrics().density)));
        // Screen width is forwarded to ActivityMoveToFolder as its size extra.
        screenWidth = size.x;
    }

    /**
     * Dispatches on the action string. Some senders put fid as a string and others as a long, so
     * each branch reads it the way its sender writes it; the long reads turn a missing fid into
     * -2.
     */
    private void handleBroadcast(Intent intent) {
        if (intent.getAction().equals("action_refresh_item")) {
            // A refreshed item in the open folder is reloaded in place; otherwise it no longer
            // belongs here and any matching cell is removed.
            long folderId = Long.parseLong(intent.getStringExtra("fid"));
            String itemId = intent.getStringExtra("extra_item_id");
            if (folderId == currentFolderId) {
                adapter.updateItem(noteDatabase.getItem(itemId));
            } else {
                // Iterates a copy because removeItem changes adapter.items during the loop.
                List<BaseItem> items = new ArrayList<>();
                items.addAll(adapter.items);
                for (BaseItem item : items) {
                    if (item.id == Long.parseLong(itemId)) {
                        adapter.removeItem(adapter.items.indexOf(item));
                    }
                }
            }
            // When the refreshed item is the open folder itself, its cached object, title and lock
            // icon are replaced with the stored version.
            if (Long.parseLong(itemId) == currentFolderId) {
                FolderItem folder = (FolderItem) noteDatabase.getItem(itemId);
                folderCache.remove(Long.valueOf(currentFolderId));
                folderCache.put(Long.valueOf(Long.parseLong(itemId)), folder);
                titleText.setText(folder.name);
                folderLockIcon.setImageResource(folder.password == null ? R.drawable.ic_unlock : R.drawable.ic_lock);
            }
        } else if (intent.getAction().equals("action_reorder_item")) {
            // Reorders only when the change is in the open folder; the order value arrives as a
            // string and is parsed to long.
            if (intent.getLongExtra("fid", -2) == currentFolderId) {
                String itemId = intent.getStringExtra("extra_item_id");
                String order = intent.getStringExtra("order");
                adapter.reorderItem(Long.parseLong(itemId), Long.parseLong(order));
            }
        } else if (intent.getAction().equals("action_toggle_lock")) {
            if (intent.getLongExtra("fid", -2) == currentFolderId) {
                String itemId = intent.getStringExtra("extra_item_id");
                String pass = intent.getStringExtra("pass");
                // Stores the new password, possibly null, on the matching cell so later taps know
                // whether to ask for it.
                adapter.setItemPassword(itemId, pass);
            }
        } else if (intent.getAction().equals("action_move_to_new_folder")) {
            String fid = intent.getStringExtra("fid");
            // fid arrives as a string here and is compared in string form against the current
            // folder id.
            if (fid != null && fid.equals(String.valueOf(currentFolderId))) {
                String itemId = intent.getStringExtra("extra_item_id");
                ArrayList<String> movedIds = intent.getStringArrayListExtra("movedIds");
                adapter.moveToNewFolder((FolderItem) noteDatabase.getItem(itemId), movedIds);
            }
        } else if (intent.getAction().equals("action_insert_item_from_cloud")) {
            long folderId = Long.parseLong(intent.getStringExtra("fid"));
            if (folderId == currentFolderId) {
                String itemId = intent.getStringExtra("extra_item_id");
                // Hides the empty-grid placeholder before the first item is added. An insert into
                // another folder only updates that folder's cell.
                if (adapter.getItemCount() == 0) {
                    emptyGridIcon.setVisibility(8);
                }
                adapter.addItem(noteDatabase.getItem(itemId));
            } else {
                adapter.onItemInsertedInFolder(Long.valueOf(folderId));
            }
        } else if (intent.getAction().equals("itemclick")) {
            // pos defaults to -1 and is bounds-checked, so a stale position after a removal is
            // ignored.
            int index = intent.getIntExtra("pos", -1);
            if (index >= 0 && index < adapter.items.size()) {
                // In trash or selection mode a tap toggles selection; otherwise the item opens
                // directly or behind the password dialog.
                if (adapter.isTrashMode()) {
                    toggleItemSelection(index);
                } else if (adapter.selectionMode) {
                    toggleItemSelection(index);
                } else {
                    BaseItem item = adapter.items.get(index);
                    if (item.password == null) {
                        openItem(item);
                    } else {
                        askPasswordThenOpen(item);
                    }
                }
            }
        } else if (intent.getAction().equals("startselectionmode")) {
            // pos defaults to 0, so a broadcast without pos selects the first item.
            enterSelectionMode(intent.getIntExtra("pos", 0));
        } else if (intent.getAction().equals("reorderoccured")) {
            long order = intent.getLongExtra("order", 0);
            long id = intent.getLongExtra("id", 0);
            long lastMod = intent.getLongExtra("lm", 0);
            // Extras default to 0, so a broadcast missing any of order, id or last-modified time
            // is dropped rather than written.
            if (!(order == 0 || id == 0 || lastMod == 0)) {
                noteDatabase.updateOrder(id, order, lastMod);
            }
        } else if (intent.getAction().equals("itemmovedtofolder")) {
            long itemId = intent.getLongExtra("itemId", -1);
            long destId = intent.getLongExtra("folderId", -1);
            List<Long> movedIds = new ArrayList<>();
            movedIds.add(itemId);
            // Moves the single dragged item from the open folder to the target in the database;
            // this branch does not touch the grid.
            noteDatabase.moveItems(currentFolderId, destId, movedIds);
        } else if (intent.getAction().equals("folder_inserted_from_widget")) {
            String itemId = intent.getStringExtra("id");
            // Inserted at the front of the grid with no check of which folder is open.
            adapter.insertItem(0, noteDatabase.getItem(itemId));
        } else if (intent.getAction().equals("note_updated_from_widget")) {
            long itemId = intent.getLongExtra("id", -1);
            // getPosition returns -1 when the note is not in the current grid, and then nothing is
            // replaced.
            int index = adapter.getPosition(itemId);
            if (index != -1) {
                adapter.replaceItem(index, noteDatabase.getItem(String.valueOf(itemId)));
            }
        }
    }

    /**
     * The same controls change meaning by mode. In trash or selection mode the action button
     * deletes or trashes, the settings button selects all, and the share button restores from
     * trash.
     */
    private void handleToolbarClick(int itemId) {
        switch (itemId) {
            case R.id.btnNewFolder:
                showNewFolderDialog();
                return;
            case R.id.btnNewNote:
                newNote();
                return;
            case R.id.ivFolderEdit:
                showRenameFolderDialog();
                return;
            case R.id.rlAction:
                // Trash mode asks to delete permanently, selection mode moves the selection to
                // trash, and otherwise the new-item submenu toggles.
                if (adapter.isTrashMode()) {
                    confirmPermanentDelete();
                    return;
                } else if (adapter.selectionMode) {
                    moveSelectedToTrash();
                    return;
                } else {
                    toggleActionMenu();
                    return;
                }
            case R.id.rlInfo:
                // The info screen opens only in normal browsing mode.
                if (!adapter.selectionMode && !adapter.isTrashMode()) {
                    startActivity(new Intent(this, ActivityInfo.class));
                    return;
                }
                return;
            case R.id.rlSettings:
                toggleSelectAll();
                return;
            case R.id.rlTrash:
                // Trash is loaded first, so the settings menu closes over the trash view.
                enterTrashMode();
                hideSettingsMenu();
                return;
            case R.id.rlRemoveAds:
                bindBillingService();
                return;
            case R.id.rlNoteSize:
                toggleColumnCount();
                return;
            case R.id.rlBgColor:
                showColorPicker();
                return;
            case R.id.rlShare:
                showShareDialog();
                return;
            case R.id.rlBackup:
                exportDatabase();
                return;
            case R.id.rlRestore:
                importDatabase();
                return;
            case R.id.rlMoveToFolder:
                // Sends the ids of selected folders and their subfolders to the move screen;
                // request code 4 is handled in onActivityResult.
                openMoveToFolder(collectSelectedFolderIds());
                return;
            case R.id.rlFolderLock:
                // Locking needs the cached folder; with none cached, as at the root, the click
                // does nothing.
                FolderItem folder = folderCache.get(currentFolderId);
                if (folder != null) {
                    if (folder.password == null) {
                        showSetPasswordDialog();
                        return;
                    } else {
                        unlockFolder();
                        return;
                    }
                } else {
                    return;
                }
            case R.id.rlFolderHome:
                // Home leaves trash for the current folder or leaves selection mode; otherwise it
                // clears all navigation state and returns to the root.
                if (adapter.isTrashMode()) {
                    navigateToFolder(currentFolderId);
                    return;
                } else if (adapter.selectionMode) {
                    exitSelectionMode();
                    return;
                } else {
                    folderStack.clear();
                    folderCache.clear();
                    scrollStack.clear();
                    adapter.setItems(loadItems(-1, false));
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Creates the note in the current folder before launching ConfigActivity2 and hands it over
     * through pendingItem. Request code 1 inserts it into the grid on success.
     */
    private void newNote() {
        // configPending blocks a second launch until onResume clears it.
        if (!configPending) {
            hideActionMenu();
            configPending = true;
            pendingItem = new Note(currentFolderId, ActivityLauncher.this);
            Intent intent = new Intent(ActivityLauncher.this, ConfigActivity2.class);
            intent.putExtra("extra_paid_items_enabled", paidItemsEnabled);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Trash items are read with keepPrev true, so currentFolderId and the header stay as they
     * were, and leaving trash reloads that folder.
     */
    private void enterTrashMode() {
        adapter.setItems(loadItems(-2, true));
        adapter.setTrashMode(true);
        // -1 tells enterSelectionMode to preselect nothing and to show the trash title and restore
        // icon.
        enterSelectionMode(-1);
    }

    /**
     * Sends the current folder, the ids of all selected folders and their descendant folders, and
     * the screen width. Request code 4 performs the move on return.
     */
    private void openMoveToFolder(String[] idsToMove) {
        Intent intent = new Intent(ActivityLauncher.this, ActivityMoveToFolder.class);
        intent.putExtra("fid", currentFolderId);
        intent.putExtra("folderIds", idsToMove);
        intent.putExtra("size", screenWidth);
        startActivityForResult(intent, 4);
    }

    /**
     * Opening shows the submenu with its in-animations and closes the settings menu if it is open,
     * so only one menu shows at a time; closing animates the submenu away.
     */
    private void toggleActionMenu() {
        if (actionLayout.getVisibility() == 8) {
            actionLayout.setVisibility(0);
            actionText.setVisibility(8);
            actionIcon.setVisibility(0);
            actionIcon.setImageResource(R.drawable.ic_arrow_down);
            newFolderButton.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.submenu_item_1_on));
            newNoteButton.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.submenu_item_2_on));
            if (settingsLayout.getVisibility() == 0) {
                hideSettingsMenu();
                return;
            }
            return;
        }
        hideActionMenu();
    }

    /**
     * Removes each selected cell, then moves the snapshot to trash in the database. The cached
     * current folder (null at the root) and the number of cells left in the grid are passed along.
     */
    private void moveSelectedToTrash() {
        List<BaseItem> items = new ArrayList<>();
        items.addAll(adapter.selectedItems);
        for (BaseItem item : adapter.selectedItems) {
            adapter.removeItem(adapter.items.indexOf(item));
        }
        noteDatabase.moveToTrash(items, folderCache.get(Long.valueOf(currentFolderId)), adapter.getItemCount());
        Toast.makeText(ActivityLauncher.this, items.size() + getString(R.string.n_items_moved_to_trash), 0).show();
        // The trash counter is kept locally in step with the moves rather than re-queried.
        trashCount += items.size();
        trashCountText.setText(String.valueOf(trashCount));
        // The placeholder shows only when the grid is now empty.
        emptyGridIcon.setVisibility(adapter.getItemCount() != 0 ? 8 : 0);
        exitSelectionMode();
    }

    /**
     * Clears the cached folder's password and stamps its modified time. It then gathers the ids of
     * everything inside, descending only into subfolders without their own password, plus any
     * items bound to widgets, and writes them together through updateFolderLock.
     */
    private void unlockFolder() {
        Toast.makeText(this, R.string.folder_unlocked, 0).show();
        FolderItem folder = folderCache.get(currentFolderId);
        folder.password = null;
        folder.lastModified = new Date().getTime();
        List<String> ids = new ArrayList<>();
        List<BaseItem> items = new ArrayList<>();
        List<FolderItem> folders = new ArrayList<>();
        // The folder itself counts as a widget item when a widget shows it.
        if (folder.widgetId != 0) {
            items.add(folder);
        }
        for (BaseItem item : loadItems(currentFolderId, true)) {
            if (item.widgetId != 0) {
                items.add(item);
            }
            ids.add(String.valueOf(item.id));
            if ((item instanceof FolderItem) && item.password == null) {
                folders.add((FolderItem) item);
            }
        }
        if (folders.size() > 0) {
            collectFolderContents(folders, ids, items);
        }
        noteDatabase.updateFolderLock(folder, ids, items);
        folderLockIcon.setImageResource(R.drawable.ic_unlock);
    }

    // Collects the ids (and widget-bound items) of everything below the given unlocked folders.
    private void collectFolderContents(List<FolderItem> folders, List<String> idList, List<BaseItem> items) {
        // Locked subfolders are not added to the next level, so their contents keep their own
        // lock. The recursion ends at a level with no unlocked subfolders.
        for (BaseItem folder : folders) {
            List<FolderItem> subFolders = new ArrayList<>();
            for (BaseItem item : loadItems(folder.id, true)) {
                if (item.widgetId != 0) {
                    items.add(item);
                }
                idList.add(String.valueOf(item.id));
                if ((item instanceof FolderItem) && item.password == null) {
                    subFolders.add((FolderItem) item);
                }
            }
            if (subFolders.size() > 0) {
                collectFolderContents(subFolders, idList, items);
            }
        }
    }

    /**
     * Outside selection and trash modes this button opens the settings menu instead.
     */
    private void toggleSelectAll() {
        if (adapter.selectionMode || adapter.isTrashMode()) {
            // Trash mode shows items without the adapter being in selection mode, so selection
            // mode is switched on before selecting.
            if (!adapter.selectionMode) {
                adapter.setSelectionMode(true, 0);
            }
            // If anything is unselected, everything is selected; if all are selected, all are
            // cleared. For example, 3 of 5 selected becomes 5, and 5 of 5 becomes 0.
            if (adapter.selectedItems.size() < adapter.items.size()) {
                adapter.selectedItems.clear();
                adapter.selectedItems.addAll(adapter.items);
                selectAllIcon.setImageResource(R.drawable.desktop_menu_icon_deselect_all);
            } else {
                adapter.selectedItems.clear();
                selectAllIcon.setImageResource(R.drawable.desktop_menu_icon_select_all);
            }
            infoText.setText(String.valueOf(adapter.selectedItems.size()));
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            return;
        }
        toggleSettingsMenu();
    }

    /**
     * In trash mode the share button restores. When the selection holds notes, the user picks text
     * or images; otherwise text is shared directly.
     */
    private void showShareDialog() {
        if (adapter.isTrashMode()) {
            restoreSelected();
        } else if (adapter.hasSelectedNotes()) {
            final Dialog dialog = new Dialog(this);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.setContentView(R.layout.dialog_share);
            ((RelativeLayout) dialog.findViewById(R.id.rlText)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    shareItems(true);
                    dialog.dismiss();
                }
            });
            ((RelativeLayout) dialog.findViewById(R.id.rlDrawing)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    shareItems(false);
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            shareItems(true);
        }
    }

    /**
     * Requires at least one selected item. Restored items leave the trash grid, the database
     * restore runs on their ids, and the view returns to the root.
     */
    private void restoreSelected() {
        if (adapter.selectedItems.size() == 0) {
            Toast.makeText(this, R.string.no_items_selected, 0).show();
            return;
        }
        int itemCount = adapter.selectedItems.size();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            BaseItem item = adapter.selectedItems.get(i);
            ids.add(Long.valueOf(item.id));
            adapter.removeItem(adapter.items.indexOf(item));
        }
        noteDatabase.restoreItems(ids);
        Toast.makeText(this, itemCount + getString(R.string.n_items_restored), 0).show();
        // The local trash counter drops by the number restored.
        trashCount -= itemCount;
        trashCountText.setText(String.valueOf(trashCount));
        navigateToFolder(-1);
    }

    /**
     * Text mode joins note texts from the selection and from every subfolder of selected folders.
     * Image mode renders each selected note cell on screen to a PNG. Selection mode ends either
     * way.
     */
    private void shareItems(boolean text) {
        if (text) {
            List<String> shareList = new ArrayList<>();
            List<FolderItem> folders = new ArrayList<>();
            for (int i = 0; i < adapter.selectedItems.size(); i++) {
                BaseItem item = adapter.selectedItems.get(i);
                if (item instanceof Note) {
                    String textToShare = ((Note) item).text;
                    // Notes with null or empty text are skipped.
                    if (!(textToShare == null || textToShare.isEmpty())) {
                        shareList.add(textToShare);
                    }
                } else {
                    folders.add((FolderItem) item);
                }
            }
            if (folders.size() > 0) {
                collectShareTexts(folders, shareList);
            }
            // Each text becomes a line prefixed with "# ": texts "milk" and "eggs" give "# milk\n#
            // eggs\n". When no text was found, no share is started.
            if (shareList.size() > 0) {
                String fullText = "";
                do {
                    fullText = fullText + "# ";
                    fullText = fullText + shareList.remove(0);
                    fullText = fullText + "\n";
                } while (shareList.size() > 0);
                Intent shareIntent = new Intent();
                shareIntent.setAction("android.intent.action.SEND");
                shareIntent.putExtra("android.intent.extra.TEXT", fullText);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        } else {
            List<String> shareList2 = new ArrayList<>();
            for (BaseItem item2 : adapter.selectedItems) {
                if (item2 instanceof Note) {
                    // Only cells currently laid out have a view; off-screen notes get null and are
                    // left out of the images.
                    View v = recyclerView.getLayoutManager().findViewByPosition(adapter.items.indexOf(item2));
                    if (v != null) {
                        ((ImageView) v.findViewById(R.id.ivSelected)).setVisibility(8);
                        // Uses the view's drawing cache as the bitmap; the cache is destroyed
                        // afterwards whether or not writing worked.
                        v.setDrawingCacheEnabled(true);
                        Bitmap drawCache = v.getDrawingCache();
                        if (drawCache != null) {
                            try {
                                File imagePath = new File(getCacheDir(), "notes");
                                imagePath.mkdirs();
                                // Files are named by note id under cache/notes, so sharing the
                                // same note again overwrites its file. Request code 5 deletes that
                                // folder's files after the chooser returns.
                                String cpath = "/note" + item2.id + ".png";
                                shareList2.add(imagePath + cpath);
                                FileOutputStream stream = new FileOutputStream(imagePath + cpath);
                                drawCache.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.close();
                                drawCache.recycle();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        v.destroyDrawingCache();
                    }
                }
            }
            ArrayList<Uri> files = new ArrayList<>();
            for (String path : shareList2) {
                // Paths go through the app's FileProvider authority, so receiving apps get content
                // URIs.
                if (path != null) {
                    files.add(FileProvider.getUriForFile(this, "com.obbelix.widget.stickynotes.fileprovider", new File(path)));
                }
            }
            if (files.size() > 0) {
                Intent shareIntent2 = new Intent();
                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, letting the receiver read the shared
                // URIs.
                shareIntent2.addFlags(1);
                shareIntent2.setType("image/png");
                // One image uses SEND with a single stream; several use SEND_MULTIPLE with a list.
                if (files.size() == 1) {
                    Uri uri2 = files.get(0);
                    shareIntent2.setAction("android.intent.action.SEND");
                    shareIntent2.putExtra("android.intent.extra.STREAM", uri2);
                } else {
                    shareIntent2.setAction("android.intent.action.SEND_MULTIPLE");
                    shareIntent2.putParcelableArrayListExtra("android.intent.extra.STREAM", files);
                }
                startActivityForResult(Intent.createChooser(shareIntent2, getString(R.string.dialog_share_chooser)), 5);
            }
        }
        exitSelectionMode();
    }

    /**
     * Walks the given folders depth first, appending every non-empty note text. An empty subfolder
     * list skips the loop, which ends the recursion.
     */
    private void collectShareTexts(List<FolderItem> folders, List<String> shareList) {
        if (folders.size() != 0) {
            for (FolderItem folder : folders) {
                List<BaseItem> items = loadItems(folder.id, true);
                List<FolderItem> subFolders = new ArrayList<>();
                for (BaseItem item : items) {
                    if (item instanceof Note) {
                        String textToShare = ((Note) item).text;
                        if (!(textToShare == null || textToShare.isEmpty())) {
                            shareList.add(textToShare);
                        }
                    } else {
                        subFolders.add((FolderItem) item);
                    }
                }
                collectShareTexts(subFolders, shareList);
            }
        }
    }

    /**
     * Copies the myDB database file into cache/db and offers it to other apps through the
     * FileProvider as an SQLite file. Any failure, including a missing database file, ends in a
     * long error toast.
     */
    private void exportDatabase() {
        try {
            File selectedFile = getDatabasePath("myDB");
            File databaseFolder = new File(getCacheDir(), "db");
            databaseFolder.mkdirs();
            StringBuilder sb = new StringBuilder();
            sb.append("/");
            sb.append(selectedFile.getName());
            File databaseFile = new File(databaseFolder, sb.toString());
            FileChannel src = new FileInputStream(selectedFile).getChannel();
            FileChannel dst = new FileOutputStream(databaseFile).getChannel();
            // transferFrom copies the whole file, from position 0 up to the source size.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            Uri uri = FileProvider.getUriForFile(this, "com.obbelix.widget.stickynotes.fileprovider", databaseFile);
            Intent shareIntent = new Intent();
            shareIntent.setAction("android.intent.action.SEND");
            shareIntent.putExtra("android.intent.extra.STREAM", uri);
            shareIntent.setType("application/x-sqlite3");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.export_db_via)));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), R.string.err_occurred, 1).show();
        }
    }

    /**
     * The picked file returns under request code 7, which passes its URI to importFromUri.
     */
    private void importDatabase() {
        try {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            // Any binary file can be picked; importFromUri checks the content.
            intent.setType("application/octet-stream");
            startActivityForResult(intent, 7);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.err_no_app_found, 0).show();
        }
    }

    /**
     * Copies the picked content into cache/db/myDB, opens it as SQLite and accepts it only at
     * schema version 4 with a non-empty prefs table. An empty current store imports directly;
     * otherwise the replace dialog decides.
     */
    private void importFromUri(Uri uri) {
        File sourceLocation = new File(getCacheDir(), "db");
        sourceLocation.mkdirs();
        File importedFile = new File(sourceLocation, "/myDB");
        InputStream iStream = null;
        FileOutputStream oStream = null;
        SQLiteDatabase database = null;
        try {
            iStream = getContentResolver().openInputStream(uri);
            oStream = new FileOutputStream(sourceLocation + "/myDB");
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while (true) {
                int read = iStream.read(buffer);
                if (read == -1) {
                    break;
                }
                oStream.write(buffer, 0, read);
            }
            database = SQLiteDatabase.openOrCreateDatabase(importedFile, null);
            // A database at any other version is rejected with the wrong-file message.
            if (database.getVersion() != 4) {
                Toast.makeText(this, R.string.wrong_file, 0).show();
                database.close();
            } else {
                Cursor cursor = database.query("prefs", null, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    // With existing items the user chooses how to handle duplicates. The cursor
                    // and database stay open on this path because the dialog's buttons close them.
                    if (noteDatabase.countItems() > 0) {
                        showReplaceDialog(cursor, database);
                    } else {
                        noteDatabase.importItems(cursor, false, new ArrayList<>());
                        cursor.close();
                        database.close();
                    }
                } else {
                    Toast.makeText(this, R.string.database_empty, 0).show();
                    cursor.close();
                    database.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (database != null) {
                database.close();
            }
            Toast.makeText(this, R.string.wrong_file, 0).show();
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (oStream != null) {
                try {
                    oStream.flush();
                    oStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows how many rows will be imported and how many duplicates findDuplicates found; with
     * none, the duplicate text and checkbox are hidden.
     */
    private void showReplaceDialog(Cursor cursor, SQLiteDatabase database) {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_replace_db);
        Button ok = (Button) dialog.findViewById(R.id.btnOk);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        TextView imported = (TextView) dialog.findViewById(R.id.tvImported);
        TextView duplicates = (TextView) dialog.findViewById(R.id.tvDuplicates);
        final CheckBox radio = (CheckBox) dialog.findViewById(R.id.cbDuplicates);
        final RelativeLayout progressLayout = (RelativeLayout) dialog.findViewById(R.id.rlProgress);
        imported.setText(cursor.getCount() + getString(R.string.n_items_will_be_imported));
        List<Long> duplicateList = noteDatabase.findDuplicates(cursor);
        int size = duplicateList.size();
        if (size == 0) {
            duplicates.setVisibility(8);
            radio.setVisibility(8);
        } else {
            duplicates.setText(size + getString(R.string.n_duplicates_avail));
        }
        // The checkbox label switches between replacing and keeping current items to state the
        // choice made.
        radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                radio.setText(isChecked ? R.string.replace_curr_items : R.string.keep_curr_items);
            }
        });
        // The confirm listener receives the checkbox, cursor, duplicate ids, progress view,
        // database and dialog, and carries out the import.
        ok.setOnClickListener(new ActivityLauncherConfirmListener(this, radio, cursor, duplicateList, progressLayout, database, dialog));
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel closes the imported cursor and database, since nothing else uses them.
                cursor.close();
                database.close();
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Mirrors toggleActionMenu: opening animates the three settings rows in and closes the
     * new-item submenu.
     */
    private void toggleSettingsMenu() {
        if (settingsLayout.getVisibility() == 8) {
            settingsIcon.setImageResource(R.drawable.ic_arrow_down_s);
            settingsLayout.setVisibility(0);
            ectLayout.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.submenu_item_1_on));
            backupLayout.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.submenu_item_2_on));
            removeAdsContainer.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.submenu_item_3_on));
            if (actionLayout.getVisibility() == 0) {
                hideActionMenu();
                return;
            }
            return;
        }
        hideSettingsMenu();
    }

    /**
     * Plays the out-animations. settingsLayout becomes GONE only when menuHideAnim on the
     * remove-ads row ends, through the listener set in setListeners.
     */
    private void hideSettingsMenu() {
        // Skipped while already hiding, so repeated calls do not restart the animation.
        if (!settingsHiding) {
            settingsIcon.setImageResource(R.drawable.ic_settings);
            ectLayout.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.submenu_item_1_off));
            backupLayout.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.submenu_item_2_off));
            removeAdsContainer.startAnimation(menuHideAnim);
        }
    }

    /**
     * Cycles the stored setting 0 → 2 → 1 → 0, that is medium → small → large → medium cells. It
     * then resizes the cells and installs a new horizontal layout manager with the new span count.
     */
    private void toggleColumnCount() {
        switch (prefs.getInt("column_count", 0)) {
            case 0:
                columnCount = getResources().getInteger(R.integer.column_count_max);
                prefs.edit().putInt("column_count", 2).apply();
                noteSizeText.setText(R.string.note_size_small);
                break;
            case 1:
                columnCount = getResources().getInteger(R.integer.column_count_normal);
                prefs.edit().putInt("column_count", 0).apply();
                noteSizeText.setText(R.string.note_size_medium);
                break;
            case 2:
                columnCount = getResources().getInteger(R.integer.column_count_min);
                prefs.edit().putInt("column_count", 1).apply();
                noteSizeText.setText(R.string.note_size_large);
                break;
        }
        // For example, 1695 pixels with 4 spans gives 423-pixel cells, by integer division.
        adapter.setItemHeight(contentHeight / columnCount);
        recyclerView.setLayoutManager(new GridLayoutManager(ActivityLauncher.this, columnCount, 0, false));
    }

    /**
     * Builds 16 swatches from drawables color_pick_0 to color_pick_15 and marks the stored one;
     * the choice is saved only on OK.
     */
    private void showColorPicker() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_color_picker);
        Button ok = (Button) dialog.findViewById(R.id.btnOk);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        GridView gridView = (GridView) dialog.findViewById(R.id.gvColorPicker);
        // Re-read from preferences each time, since a cancelled dialog leaves selectedColor at the
        // last tapped swatch.
        selectedColor = prefs.getInt("bg_color", 14);
        final List<HashMap<String, String>> data = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            int id = getResources().getIdentifier("color_pick_" + i, "drawable", getPackageName());
            HashMap<String, String> dataHashMap = new HashMap<>();
            dataHashMap.put("bg", Integer.toString(id));
            if (i == selectedColor) {
                dataHashMap.put("check", Integer.toString(R.drawable.ok));
            } else {
                dataHashMap.put("check", Integer.toString(0));
            }
            data.add(dataHashMap);
        }
        String[] from = {"bg", "check"};
        final SimpleAdapter colorAdapter = new SimpleAdapter(this, data, R.layout.color_picker_grid_item, from, new int[]{R.id.ivBg, R.id.ivCheck});
        gridView.setAdapter(colorAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // Clears the mark on the previous choice before marking the tapped one, so exactly
                // one swatch shows the check.
                data.get(selectedColor).put("check", Integer.toString(0));
                data.get(position).put("check", Integer.toString(R.drawable.ok));
                selectedColor = position;
                colorAdapter.notifyDataSetChanged();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                prefs.edit().putInt("bg_color", selectedColor).apply();
                applyBackgroundColor(selectedColor);
                hideSettingsMenu();
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Tints the palette icon with color c_pick_<index> and sets the main background to color
     * ca_pick_<index>. Resources are looked up by name, so every index must have both.
     */
    private void applyBackgroundColor(int index) {
        ((ImageView) bgColorContainer.findViewById(R.id.ivColorPalette))
                .setColorFilter(ContextCompat.getColor(ActivityLauncher.this,
                        getResources().getIdentifier("c_pick_" + index, "color", getPackageName())));
        ((RelativeLayout) findViewById(R.id.rlMain)).setBackgroundResource(getResources().getIdentifier("ca_pick_" + index, "color", getPackageName()));
        // Index 11 uses the _w variants of the new-note and new-folder icons; every other index
        // uses the regular ones.
        if (index == 11) {
            newNoteButton.setImageResource(R.drawable.ic_new_note_w);
            newFolderButton.setImageResource(R.drawable.ic_new_folder_w);
        } else {
            newNoteButton.setImageResource(R.drawable.ic_new_note);
            newFolderButton.setImageResource(R.drawable.ic_new_folder);
        }
    }

    /**
     * The service connection callback starts the purchase; flag 1 is BIND_AUTO_CREATE.
     */
    private void bindBillingService() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!bindService(serviceIntent, billingConnection, 1)) {
            Toast.makeText(this, "Could not bind billing service", 0).show();
            unbindService(billingConnection);
        }
    }

    /**
     * Unbinds billing if bound and stores the purchase flag checked by onCreate. It then hides the
     * remove-ads row, collapses the ad area, gives the freed 50 dp to the grid and resizes the
     * cells.
     */
    private void removeAds() {
        if (billingService != null) {
            unbindService(billingConnection);
            billingService = null;
        }
        prefs.edit().putString("jdkshds67ftsifb7f", "tednbyei18dgy63rzlml").apply();
        removeAdsContainer.setAlpha(0.0f);
        removeAdsContainer.setVisibility(8);
        RelativeLayout rlAds = (RelativeLayout) findViewById(R.id.rlAds);
        rlAds.getLayoutParams().height = 0;
        rlAds.requestLayout();
        if (adView != null) {
            adView.destroy();
        }
        // For example, at density 3.0 this adds 150 pixels: 1695 becomes 1845, and with 3 spans
        // the cells grow from 565 to 615 pixels.
        contentHeight += (int) (Resources.getSystem().getDisplayMetrics().density * 50.0f);
        adapter.setItemHeight(contentHeight / columnCount);
        recyclerView.setLayoutManager(new GridLayoutManager(ActivityLauncher.this, columnCount, 0, false));
    }

    /**
     * Hooks the hide-animation listeners that finish closing the menus, routes all toolbar clicks
     * to handleToolbarClick, and dims the bottom menu while the grid is dragged. Must run after
     * loadPreferences, which creates the two animations.
     */
    private void setListeners() {
        menuHideAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // menuHideAnim runs on the remove-ads row, and its start and end mark the whole
                // settings menu as hiding and then hidden.
                settingsHiding = true;
            }

            public void onAnimationEnd(Animation animation) {
                settingsLayout.setVisibility(8);
                settingsHiding = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        submenuHideAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                actionHiding = true;
            }

            public void onAnimationEnd(Animation animation) {
                actionLayout.setVisibility(8);
                actionHiding = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        settingsContainer.setOnClickListener(clickListener);
        infoContainer.setOnClickListener(clickListener);
        trashContainer.setOnClickListener(clickListener);
        removeAdsContainer.setOnClickListener(clickListener);
        noteSizeContainer.setOnClickListener(clickListener);
        bgColorContainer.setOnClickListener(clickListener);
        actionContainer.setOnClickListener(clickListener);
        backupContainer.setOnClickListener(clickListener);
        restoreContainer.setOnClickListener(clickListener);
        newNoteButton.setOnClickListener(clickListener);
        newFolderButton.setOnClickListener(clickListener);
        shareContainer.setOnClickListener(clickListener);
        moveToFolderContainer.setOnClickListener(clickListener);
        folderEditIcon.setOnClickListener(clickListener);
        folderLockContainer.setOnClickListener(clickListener);
        folderHomeContainer.setOnClickListener(clickListener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);
                // Dragging fades the menu to 10% opacity and closes any open menu. Idle restores
                // full opacity with a fade-in, and settling changes nothing.
                switch (scrollState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        menuLayout.setAlpha(1.0f);
                        menuLayout.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.menu_fade_in));
                        return;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        menuLayout.clearAnimation();
                        menuLayout.setAlpha(0.1f);
                        if (settingsLayout.getVisibility() == 0) {
                            hideSettingsMenu();
                        }
                        if (actionLayout.getVisibility() == 0) {
                            hideActionMenu();
                            return;
                        }
                        return;
                    default:
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Reads the trash count and builds the adapter from either the root or the widget's folder. It
     * then wires a horizontal grid with reorder and overscroll support. onNewIntent also calls it
     * to rebuild for another widget.
     */
    private void setupAdapter() {
        settingsLayout.setVisibility(8);
        trashCount = noteDatabase.getTrashCount();
        trashCountText.setText(String.valueOf(trashCount));
        int itemHeight = contentHeight / columnCount;
        // loadFolderItems calls finish when the widget has no folder and then returns an empty
        // list.
        adapter = new SelectableGridAdapter(this, widgetId == 0 ? loadItems(-1, false) : loadFolderItems(), itemHeight);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(ActivityLauncher.this, columnCount, 0, false));
        // The reorder callback and the overscroll adapter share the same recycler view and cell
        // height, and the adapter keeps a reference to the callback.
        GridReorderCallback callback = new GridReorderCallback(adapter, recyclerView, itemHeight);
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 1);
        new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView, callback));
        adapter.reorderCallback = callback;
        // Applies the stored background, default 14.
        applyBackgroundColor(prefs.getInt("bg_color", 14));
    }

    /**
     * Shows the folder header, then looks up the folder bound to this widget, caches it, makes it
     * current and reads its items. With no such folder, the activity finishes.
     */
    private List<BaseItem> loadFolderItems() {
        folderMenuContainer.setTranslationY(0.0f);
        folderEditIcon.setVisibility(0);
        infoIcon.setVisibility(8);
        titleText.setVisibility(0);
        borderTitleIcon.setVisibility(8);
        Cursor homeFolderCursor = noteDatabase.queryWidgetFolder(widgetId, 1);
        List<BaseItem> folderItems = new ArrayList<>();
        if (homeFolderCursor.moveToFirst()) {
            FolderItem homeFolder = new FolderItem(homeFolderCursor, 0, getString(R.string.folder_name));
            homeFolder.widgetId = widgetId;
            homeFolderCursor.close();
            folderLockIcon.setImageResource(homeFolder.password == null ? R.drawable.ic_unlock : R.drawable.ic_lock);
            currentFolderId = homeFolder.id;
            folderCache.put(Long.valueOf(homeFolder.id), homeFolder);
            titleText.setText(homeFolder.name);
            Cursor cursor = noteDatabase.queryFolderItems(homeFolder.id);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // Rows with is_dummy 0 become notes; any other value becomes a folder.
                if (cursor.getInt(cursor.getColumnIndex("is_dummy")) == 0) {
                    folderItems.add(new Note(cursor, i, this));
                } else {
                    folderItems.add(new FolderItem(cursor, i, getString(R.string.folder_name)));
                }
            }
            cursor.close();
            emptyGridIcon.setVisibility(folderItems.size() != 0 ? 8 : 0);
        } else {
            homeFolderCursor.close();
            finish();
        }
        return folderItems;
    }

    /**
     * -1 also resets the navigation stacks. Every call leaves trash and selection mode and reloads
     * the given folder as current.
     */
    private void navigateToFolder(long fid) {
        if (fid == -1) {
            folderStack.clear();
            folderCache.clear();
            scrollStack.clear();
        }
        adapter.setTrashMode(false);
        adapter.setItems(loadItems(fid, false));
        exitSelectionMode();
    }

    /**
     * Position -1 means the trash view: nothing is preselected and move-to-folder stays hidden;
     * otherwise that cell starts selected. In both cases the toolbar switches to the count,
     * select-all and share or restore controls.
     */
    private void enterSelectionMode(int position) {
        if (position != -1) {
            adapter.setSelectionMode(true, position);
            moveToFolderContainer.setVisibility(0);
        }
        infoText.setVisibility(0);
        infoText.setText(String.valueOf(adapter.selectedItems.size()));
        infoIcon.setVisibility(8);
        actionIcon.setVisibility(0);
        actionText.setVisibility(8);
        settingsIcon.clearAnimation();
        settingsIcon.setVisibility(8);
        selectAllIcon.setVisibility(0);
        ImageView shareIcon = (ImageView) shareContainer.findViewById(R.id.ivShare);
        if (position == -1) {
            titleText.setText(R.string.title_trash_bin);
            shareIcon.setImageResource(R.drawable.ic_restore);
        } else {
            titleText.setText(R.string.title_selection_mode);
            shareIcon.setImageResource(R.drawable.ic_share);
        }
        borderTitleIcon.setVisibility(8);
        titleText.setVisibility(0);
        shareContainer.setVisibility(0);
        // Inside a folder, the folder header slides down by its own height and the rename icon
        // hides.
        if (currentFolderId != -1) {
            folderMenuContainer.animate().translationY(folderMenuContainer.getHeight()).start();
            folderEditIcon.setVisibility(8);
        }
        if (settingsLayout.getVisibility() == 0) {
            hideSettingsMenu();
        }
        if (actionLayout.getVisibility() == 0) {
            hideActionMenu();
        }
    }

    /**
     * Flips the tapped item's membership in the selection, redraws that cell and updates the
     * count.
     */
    private void toggleItemSelection(int pos) {
        BaseItem item = adapter.items.get(pos);
        if (adapter.selectedItems.contains(item)) {
            adapter.selectedItems.remove(item);
        } else {
            adapter.selectedItems.add(item);
        }
        adapter.notifyItemChanged(pos);
        infoText.setText(String.valueOf(adapter.selectedItems.size()));
    }

    /**
     * Returns the toolbar to browsing controls. At the root the folder header slides away and the
     * logo shows; inside a folder the header returns with the cached folder name.
     */
    private void exitSelectionMode() {
        adapter.setSelectionMode(false, -1);
        infoText.setText(String.valueOf(0));
        infoText.setVisibility(8);
        infoIcon.setVisibility(0);
        actionIcon.setVisibility(8);
        actionText.setVisibility(0);
        settingsIcon.setVisibility(0);
        selectAllIcon.setImageResource(R.drawable.desktop_menu_icon_select_all);
        selectAllIcon.setVisibility(8);
        shareContainer.setVisibility(8);
        moveToFolderContainer.setVisibility(8);
        if (currentFolderId == -1) {
            folderMenuContainer.animate().translationY(folderMenuContainer.getHeight()).start();
            folderEditIcon.setVisibility(8);
            infoIcon.setVisibility(0);
            titleText.setVisibility(8);
            borderTitleIcon.setVisibility(0);
            return;
        }
        folderMenuContainer.animate().translationY(0.0f).start();
        // Needs the current folder in folderCache; openItem, loadFolderItems and the refresh
        // broadcast put it there.
        titleText.setText(folderCache.get(Long.valueOf(currentFolderId)).name);
        folderEditIcon.setVisibility(0);
        infoIcon.setVisibility(8);
        titleText.setVisibility(0);
        borderTitleIcon.setVisibility(8);
    }

    /**
     * Removes each selected cell and collects its id, plus the ids of all descendants for folders,
     * then deletes them all from the database. The trash counter drops by the selection size only.
     */
    private void deleteSelected() {
        int itemCount = adapter.selectedItems.size();
        List<Long> idsToDelete = new ArrayList<>();
        List<FolderItem> folders = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            BaseItem item = adapter.selectedItems.get(i);
            idsToDelete.add(Long.valueOf(item.id));
            if (item instanceof FolderItem) {
                folders.add((FolderItem) item);
            }
            adapter.removeItem(adapter.items.indexOf(item));
        }
        if (folders.size() > 0) {
            appendFolderIdsRecursive(folders, idsToDelete);
        }
        noteDatabase.deleteItems(idsToDelete);
        Toast.makeText(this, itemCount + getString(R.string.n_items_deleted), 0).show();
        trashCount -= itemCount;
        trashCountText.setText(String.valueOf(trashCount));
        // An emptied trash returns to the root.
        if (adapter.getItemCount() == 0) {
            navigateToFolder(-1);
        }
    }

    /**
     * Goes depth first through every subfolder, adding each contained item's id. Lists are loaded
     * with keepPrev true, so navigation state is untouched.
     */
    private void appendFolderIdsRecursive(List<FolderItem> folders, List<Long> idsToDelete) {
        for (BaseItem folder : folders) {
            List<FolderItem> subFolders = new ArrayList<>();
            for (BaseItem subFolderItem : loadItems(folder.id, true)) {
                idsToDelete.add(Long.valueOf(subFolderItem.id));
                if (subFolderItem instanceof FolderItem) {
                    subFolders.add((FolderItem) subFolderItem);
                }
            }
            appendFolderIdsRecursive(subFolders, idsToDelete);
        }
    }

    /**
     * Notes open in ConfigActivity2 under request code 2, which replaces the cell on success.
     * Folders push their id, the current scroll position and the folder object, then load as the
     * current folder.
     */
    private void openItem(BaseItem item) {
        if (item instanceof Note) {
            configPending = true;
            pendingItem = (Note) item;
            Intent intent = new Intent(ActivityLauncher.this, ConfigActivity2.class);
            intent.putExtra("extra_paid_items_enabled", paidItemsEnabled);
            startActivityForResult(intent, 2);
            return;
        }
        folderStack.add(Long.valueOf(item.id));
        // Saves the position of the opened folder's cell so popFolder can scroll back to it.
        scrollStack.add(Integer.valueOf(adapter.getPosition(item.id)));
        folderCache.put(Long.valueOf(item.id), (FolderItem) item);
        adapter.setItems(loadItems(item.id, false));
    }

    /**
     * Pops folderStack and scrollStack together and reloads the parent, or the root when the stack
     * empties. For example, open A from position 5 and then B from position 2: back shows A
     * scrolled to 2, and back again shows the root at 5.
     */
    private void popFolder() {
        folderCache.remove(folderStack.remove(folderStack.size() - 1));
        if (folderStack.size() > 0) {
            adapter.setItems(loadItems(folderStack.get(folderStack.size() - 1), false));
        } else {
            adapter.setItems(loadItems(-1, false));
        }
        // Relies on scrollStack having one entry for each folderStack entry, as openItem pushes
        // them together.
        recyclerView.scrollToPosition(scrollStack.remove(scrollStack.size() - 1));
    }

    /**
     * The new name is applied on OK. The keyboard is forced open when the dialog shows and hidden
     * on either button.
     */
    private void showRenameFolderDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_rename_folder);
        Button ok = (Button) dialog.findViewById(R.id.btnOk);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        final EditText name = (EditText) dialog.findViewById(R.id.etName);
        final InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                renameFolder(name.getText().toString());
                imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        name.requestFocus();
        // 2 is SHOW_FORCED, so the keyboard opens without a tap on the field.
        imm.toggleSoftInput(2, 0);
    }

    /**
     * A null or empty name changes nothing. The header shows the new name even when no folder is
     * cached.
     */
    private void renameFolder(String name) {
        if (name != null && !name.isEmpty()) {
            FolderItem folder = folderCache.get(currentFolderId);
            if (folder != null) {
                folder.name = name;
                folder.lastModified = new Date().getTime();
                noteDatabase.updateFolder(folder);
            }
            titleText.setText(name);
        }
    }

    /**
     * Asks for confirmation only when something is selected; OK runs deleteSelected and returns to
     * the root if the trash is now empty.
     */
    private void confirmPermanentDelete() {
        if (adapter.selectedItems.size() == 0) {
            Toast.makeText(this, R.string.no_items_selected, 0).show();
            return;
        }
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_permanent_delete);
        Button ok = (Button) dialog.findViewById(R.id.btnOk);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                deleteSelected();
                if (adapter.getItemCount() == 0) {
                    navigateToFolder(-1);
                }
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Closes the new-item submenu first; OK calls createFolder with the typed name.
     */
    private void showNewFolderDialog() {
        hideActionMenu();
        final Dialog dialog = new Dialog(this);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setContentView(R.layout.dialog_new_folder);
        Button ok = (Button) dialog.findViewById(R.id.btnOk);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        final EditText name = (EditText) dialog.findViewById(R.id.etName);
        final InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                createFolder(name.getText().toString());
                imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        name.requestFocus();
        imm.toggleSoftInput(2, 0);
    }

    /**
     * An empty name keeps the default folder name from resources. The folder is stored, then shown
     * first in the grid.
     */
    private void createFolder(String name) {
        FolderItem folder = new FolderItem(currentFolderId, getString(R.string.folder_name));
        if (name != null && !name.isEmpty()) {
            folder.name = name;
        }
        noteDatabase.insertItem((BaseItem) folder);
        adapter.insertItem(0, folder);
        // A count of 1 means the grid was empty before, so the placeholder goes away.
        if (adapter.getItemCount() == 1) {
            emptyGridIcon.setVisibility(8);
        }
        recyclerView.scrollToPosition(0);
    }

    /**
     * Mirrors unlockFolder: stores the password on the cached folder and passes updateFolderLock
     * the ids of everything inside. The ids reach down through subfolders without their own
     * password, and widget-bound items are passed too. Empty input does nothing.
     */
    private void setFolderPassword(String password) {
        if (password != null && !password.isEmpty()) {
            FolderItem folder = folderCache.get(currentFolderId);
            folder.password = password;
            folder.lastModified = new Date().getTime();
            List<String> ids = new ArrayList<>();
            List<BaseItem> items = new ArrayList<>();
            List<FolderItem> folders = new ArrayList<>();
            if (folder.widgetId != 0) {
                items.add(folder);
            }
            for (BaseItem item : loadItems(currentFolderId, true)) {
                if (item.widgetId != 0) {
                    items.add(item);
                }
                ids.add(String.valueOf(item.id));
                if ((item instanceof FolderItem) && item.password == null) {
                    folders.add((FolderItem) item);
                }
            }
            if (folders.size() > 0) {
                collectFolderContents(folders, ids, items);
            }
            noteDatabase.updateFolderLock(folder, ids, items);
            folderLockIcon.setImageResource(R.drawable.ic_lock);
        }
    }

    /**
     * Adds every folder below folderId, depth first, skipping notes.
     */
    private void collectSubfolderIds(long folderId, List<Long> collectedIds) {
        for (BaseItem item : loadItems(folderId, true)) {
            if (item instanceof FolderItem) {
                collectedIds.add(Long.valueOf(item.id));
                collectSubfolderIds(item.id, collectedIds);
            }
        }
    }

    /**
     * Each selected folder is followed by its descendant folders, and notes are left out. For
     * example, selecting folder 7, which contains folder 9, gives ["7", "9"].
     */
    private String[] collectSelectedFolderIds() {
        List<Long> selectedIds = new ArrayList<>();
        for (BaseItem item : adapter.selectedItems) {
            if (item instanceof FolderItem) {
                selectedIds.add(Long.valueOf(item.id));
                collectSubfolderIds(item.id, selectedIds);
            }
        }
        String[] ids = new String[selectedIds.size()];
        for (int i = 0; i < selectedIds.size(); i++) {
            ids[i] = selectedIds.get(i).toString();
        }
        return ids;
    }

    /**
     * With keepPrev false this navigates: it updates the title and lock icon from folderCache,
     * slides the folder header in or out when entering or leaving the root, and makes fid current.
     * With keepPrev true it only reads items, as the recursive walks and the trash view need.
     */
    private List<BaseItem> loadItems(long fid, boolean keepPrev) {
        String title;
        String password = null;
        if (!keepPrev) {
            if (folderCache.get(Long.valueOf(fid)) != null) {
                title = folderCache.get(Long.valueOf(fid)).name;
                password = folderCache.get(Long.valueOf(fid)).password;
            } else {
                title = "";
            }
            titleText.setText(title);
            folderLockIcon.setImageResource(password == null ? R.drawable.ic_unlock : R.drawable.ic_lock);
            // Header changes happen only when crossing between the root and a folder; moving from
            // one folder to another leaves the header in place.
            if (currentFolderId == -1 && fid != -1) {
                folderMenuContainer.animate().translationY(0.0f).start();
                folderEditIcon.setVisibility(0);
                infoIcon.setVisibility(8);
                titleText.setVisibility(0);
                borderTitleIcon.setVisibility(8);
            } else if (currentFolderId != -1 && fid == -1) {
                folderMenuContainer.animate().translationY(folderMenuContainer.getHeight()).start();
                folderEditIcon.setVisibility(8);
                infoIcon.setVisibility(0);
                titleText.setVisibility(8);
                borderTitleIcon.setVisibility(0);
            }
            currentFolderId = fid;
        }
        // Runs in every mode; fid -2 returns the trash rows shown by enterTrashMode.
        Cursor cursor = noteDatabase.queryFolderItems(fid);
        List<BaseItem> baseItems = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            // Row i is both the cursor position and the index passed to each constructor.
            if (cursor.getInt(cursor.getColumnIndex("is_dummy")) == 0) {
                baseItems.add(new Note(cursor, i, this));
            } else {
                baseItems.add(new FolderItem(cursor, i, getString(R.string.folder_name)));
            }
        }
        cursor.close();
        // The placeholder is updated on navigation and for the trash, but not for reads made only
        // to walk folder contents.
        if (!keepPrev || fid == -2) {
            emptyGridIcon.setVisibility(baseItems.size() != 0 ? 8 : 0);
        }
        return baseItems;
    }

    /**
     * The submenu becomes GONE when submenuHideAnim on the new-note button ends; the guard stops
     * repeat calls during that animation.
     */
    private void hideActionMenu() {
        if (!actionHiding) {
            actionIcon.setVisibility(8);
            // Restores the icon image for the next time the icon is shown.
            actionIcon.setImageResource(R.drawable.pen_delete);
            actionText.setVisibility(0);
            newFolderButton.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.submenu_item_1_off));
            newNoteButton.startAnimation(submenuHideAnim);
        }
    }

    /**
     * Registers one filter per action on the local broadcast manager. All of them go to
     * refreshReceiver and are unregistered together in onDestroy.
     */
    private void registerRefreshReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("action_refresh_item"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("action_move_item_to_trash"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("action_restore_item_from_trash"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("action_reorder_item"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("action_toggle_lock"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("action_move_to_new_folder"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("action_insert_item_from_cloud"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("itemclick"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("selectionmode"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("startselectionmode"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("reorderoccured"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("itemmovedtofolder"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("delete_account"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("action_purchase_made"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("action_purchase_refunded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("folder_inserted_from_widget"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("note_updated_from_widget"));
    }

    /**
     * Requests a network ad and fades it in over one second when it loads. A failure starts the
     * rotating fallback images, and a later successful load stops them.
     */
    private void loadAd() {
        final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1000);
        // fillAfter keeps the view at full opacity once the fade ends.
        animation.setFillAfter(true);
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.startAnimation(animation);
                ActivityLauncher.logMessage("ad loaded");
                if (adShown) {
                    stopAdRotation();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                ActivityLauncher.logMessage("ad failed to load");
                if (!adShown) {
                    startAdRotation(animation);
                }
            }
        });
    }

    /**
     * Dispatches on request code: 1 new note, 2 edited note, 3 passes the result up and finishes,
     * 4 move to folder, 5 shared-image cleanup, 7 database import, 1001 purchase. resultCode -1 is
     * RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int itemPos;
        if (requestCode != 1) {
            if (requestCode != 2) {
                if (requestCode != 3) {
                    if (requestCode != 4) {
                        if (requestCode != 5) {
                            if (requestCode != 7) {
                                if (requestCode == 1001) {
                                    // RESPONSE_CODE 7 removes ads as restored, even without
                                    // RESULT_OK; otherwise RESULT_OK counts as a purchase.
                                    if (data.getIntExtra("RESPONSE_CODE", -100) == 7) {
                                        removeAds();
                                        Toast.makeText(this, "Item restored successfully", 0).show();
                                    } else if (resultCode == -1) {
                                        removeAds();
                                        Toast.makeText(this, "Item purchased successfully", 0).show();
                                    } else {
                                        logMessage(" onActivityResult result code " + resultCode);
                                    }
                                }
                            } else if (resultCode == -1) {
                                importFromUri(data.getData());
                            }
                        } else {
                            // Runs whatever the chooser result was, deleting every PNG that
                            // shareItems wrote.
                            File dir = new File(getCacheDir(), "notes");
                            if (dir.exists()) {
                                for (File imageFile : dir.listFiles()) {
                                    try {
                                        imageFile.delete();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (resultCode == -1) {
                        // The move screen returns either a new-folder request with an optional
                        // name or a target folder id; -2 is the value when no fid extra comes
                        // back.
                        boolean isNew = data.getBooleanExtra("new", false);
                        long targetId = data.getLongExtra("fid", -2);
                        List<Long> movedIds = new ArrayList<>();
                        // Removes every selected cell before the database write, collecting their
                        // ids.
                        for (BaseItem item : adapter.selectedItems) {
                            movedIds.add(Long.valueOf(item.id));
                            adapter.removeItem(adapter.items.indexOf(item));
                        }
                        emptyGridIcon.setVisibility(adapter.getItemCount() == 0 ? 0 : 8);
                        if (isNew || targetId == -2) {
                            if (isNew) {
                                FolderItem newFolder = new FolderItem(currentFolderId, getString(R.string.folder_name));
                                // The new folder's item count is set to the number of moved items
                                // before it is inserted with them.
                                newFolder.itemCount = movedIds.size();
                                String name = data.getStringExtra("name");
                                if (!(name == null || name.isEmpty())) {
                                    newFolder.name = name;
                                }
                                noteDatabase.insertFolderWithItems(newFolder, currentFolderId, movedIds);
                                adapter.insertItem(0, newFolder);
                            }
                        } else {
                            noteDatabase.moveItems(currentFolderId, targetId, movedIds);
                            // Raises the target folder's count in the grid by the number of items
                            // moved.
                            adapter.increaseFolderCount(targetId, movedIds.size());
                        }
                        exitSelectionMode();
                    }
                } else if (resultCode == -1) {
                    setResult(-1, data);
                    finish();
                } else {
                    finish();
                }
            } else if (resultCode == -1 && pendingItem != null && (itemPos = adapter.getPosition(pendingItem.id)) != -1) {
                adapter.replaceItem(itemPos, pendingItem);
            }
        } else if (resultCode == -1 && pendingItem != null) {
            adapter.insertItem(0, pendingItem);
            if (adapter.getItemCount() == 1) {
                emptyGridIcon.setVisibility(8);
            }
            pendingItem = null;
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Picks a random fallback image, fades it in and opens its link on tap. It then schedules the
     * rotation task every 30 seconds on the main looper.
     */
    private void startAdRotation(AlphaAnimation adAnimation) {
        adShown = true;
        // With three images, randomInt(0, 2) gives 0, 1 or 2.
        adIndex = randomInt(0, adImageIds.length - 1);
        final ImageView imageView = (ImageView) findViewById(R.id.ivAdPlace2);
        imageView.setImageResource(adImageIds[adIndex]);
        imageView.startAnimation(adAnimation);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(adLinks[adIndex]));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(ActivityLauncher.this, R.string.err_no_app_found, Toast.LENGTH_SHORT).show();
                }
            }
        });
        adHandler = new Handler(Looper.getMainLooper());
        adRotateTask = new Runnable() {
            public void run() {
                // Cycles through the images, wrapping from the last back to 0; with three images,
                // 2 goes to 0.
                if (adIndex == adImageIds.length - 1) {
                    adIndex = 0;
                } else {
                    adIndex++;
                }
                imageView.setImageResource(adImageIds[adIndex]);
                imageView.startAnimation(adAnimation);
                // Reschedules itself, so rotation continues until its callbacks are removed.
                adHandler.postDelayed(this, 30000);
            }
        };
        adHandler.postDelayed(adRotateTask, 30000);
    }

    /**
     * Cancels the pending rotation and the tap handler; the last fallback image stays set in the
     * view.
     */
    private void stopAdRotation() {
        adShown = false;
        if (adHandler != null) {
            adHandler.removeCallbacks(adRotateTask);
            adHandler = null;
            ((ImageView) findViewById(R.id.ivAdPlace2)).setOnClickListener(null);
        }
    }

    /**
     * Inclusive on both ends: nextInt(max - min + 1) returns 0 to max - min, which is then shifted
     * by min.
     */
    private int randomInt(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * For a note, nothing happens while an editor launch is pending. The typed text must equal the
     * stored password exactly: a match opens the item, and a mismatch shows the error in red and
     * shakes the field.
     */
    private void askPasswordThenOpen(final BaseItem item) {
        boolean isNote = item instanceof Note;
        if (!isNote || !configPending) {
            final Dialog dialog = new Dialog(this);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.setContentView(R.layout.dialog_ask_for_password);
            Button ok = (Button) dialog.findViewById(R.id.btnOk);
            Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
            final EditText etPass = (EditText) dialog.findViewById(R.id.etPass);
            final TextView tvStatus = (TextView) dialog.findViewById(R.id.tvStatus);
            TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
            final InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
            tvTitle.setText(isNote ? R.string.note_locked : R.string.folder_locked);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (item.password.equals(etPass.getText().toString())) {
                        openItem(item);
                        imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
                        dialog.dismiss();
                        return;
                    }
                    tvStatus.setText(R.string.dialog_wrong_password);
                    // -65536 is 0xFFFF0000, opaque red.
                    tvStatus.setTextColor(-65536);
                    etPass.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.shake));
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            etPass.requestFocus();
            imm.toggleSoftInput(2, 0);
        }
    }

    /**
     * OK passes the typed text to setFolderPassword, which ignores empty input.
     */
    private void showSetPasswordDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_set_password);
        Button ok = (Button) dialog.findViewById(R.id.btnOk);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
        final EditText etPass = (EditText) dialog.findViewById(R.id.etPass);
        final InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setFolderPassword(etPass.getText().toString());
                imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        etPass.requestFocus();
        imm.toggleSoftInput(2, 0);
    }

    /**
     * Back closes, in this order of priority: the settings menu, the new-item submenu, trash mode,
     * selection mode, then one folder level. Only at the root with nothing open does it leave the
     * activity, and menus already hiding are skipped.
     */
    public void onBackPressed() {
        if (this.adapter == null) {
            super.onBackPressed();
        }
        if (settingsLayout.getVisibility() == 0 && !settingsHiding) {
            hideSettingsMenu();
        } else if (actionLayout.getVisibility() == 0 && !actionHiding) {
            hideActionMenu();
        } else if (adapter.isTrashMode()) {
            navigateToFolder(currentFolderId);
        } else if (adapter.selectionMode) {
            exitSelectionMode();
        } else if (folderStack.size() > 0) {
            popFolder();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops the fallback rotation and pauses the network ad while the screen is hidden.
     */
    protected void onPause() {
        if (adHandler != null) {
            adHandler.removeCallbacks(this.adRotateTask);
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        // Posting immediately advances the fallback image once on return and restarts the
        // 30-second cycle.
        if (adHandler != null) {
            adHandler.post(this.adRotateTask);
        }
        // Clearing configPending lets items be opened again after returning from the editor.
        configPending = false;
        super.onResume();
    }

    /**
     * Releases the ad, the billing binding if still held, and all local broadcast registrations.
     */
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (billingService != null) {
            unbindService(billingConnection);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.refreshReceiver);
        super.onDestroy();
    }

    /**
     * Handles a widget tap on a running instance. A non-zero widget id clears navigation and
     * rebuilds the grid for that widget's folder; no extras or a zero id only resets widgetId.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            this.widgetId = 0;
            return;
        }
        if (intent.getExtras() != null) {
            this.widgetId = intent.getIntExtra("appWidgetId", 0);
            if (this.widgetId != 0) {
                folderStack.clear();
                folderCache.clear();
                scrollStack.clear();
                setupAdapter();
            }
        } else {
            this.widgetId = 0;
        }
    }
}
