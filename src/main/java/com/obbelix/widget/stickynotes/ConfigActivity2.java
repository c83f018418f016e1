/*
 * Edits one sticky note's text, drawing, style, background, holder, tilt, transparency and
 * password, then writes the note to NoteDatabase. onCreate picks the note (the pending item, or
 * the stored row for the widget id in the intent), binds the views, sizes the board to the screen,
 * copies the note's fields into the views and only then attaches listeners. After that, each click
 * changes the Note object and its view together. The font, pen and wrench panels open with
 * showAnim and close with one shared hideAnim, whose listener sets GONE the panel last given as
 * its target, while the animating flag blocks panel clicks until an animation ends. Local
 * broadcasts carry picker positions and undo state into handleBroadcast. Saving stores the note,
 * keeps its style as def_ preferences and returns RESULT_OK. Closing first checks the changed
 * flag, the text and the drawing before it asks, auto-saves or cancels.
 */
package com.obbelix.widget.stickynotes;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.obbelix.widget.recyclerview.MyRecyclerView;
import com.obbelix.widget.recyclerview.ThumbAdapter;
import com.obbelix.widget.recyclerview.ThumbItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ConfigActivity2 extends Activity {

	/**
	 * Display size read once in initState; updateSize uses its width in portrait or its height in
	 * landscape as the board's side.
	 */
	private Point screenSize;
	private ImageButton fontButton;
	private ImageButton penButton;
	private ImageButton wrenchButton;
	private RelativeLayout fontPanel;
	private RelativeLayout penPanel;
	private RelativeLayout wrenchPanel;
	private ThumbAdapter holderAdapter;
	private ThumbAdapter bgAdapter;
	private MyRecyclerView holderRecycler;
	private MyRecyclerView bgRecycler;
	/**
	 * showAnim starts on a panel right after the panel is made visible; its listener only toggles
	 * the animating flag, so a panel that has been shown stays visible.
	 */
	private Animation showAnim;
	/**
	 * One hideAnim instance serves all three panels, and the panel it hides is whatever
	 * panelListener was last given, so setTarget must come before each startAnimation(hideAnim).
	 */
	private Animation hideAnim;
	/**
	 * True from the start to the end of either panel animation; panelClickListener drops clicks
	 * while it is set, so a panel cannot be toggled mid-animation.
	 */
	private boolean animating;
	private PanelAnimListener panelListener;
	private MyEditText noteText;
	private NoteDatabase db;
	private RelativeLayout boardLayout;
	private ImageButton alignButton;
	private ImageButton fontSizeButton;
	private ImageButton fontColorButton;
	private ImageButton undoButton;
	private ImageButton penColorButton;
	private ImageButton eraserButton;
	private ImageButton angleButton;
	private ImageButton lockButton;
	private ImageButton thicknessButton;
	private TextView transparencyText;
	private ImageButton closeButton;
	/**
	 * The note being edited; every tool click writes into it, and onClickOk stores it after
	 * copying in the editor text and the drawing bytes.
	 */
	private Note note;
	/**
	 * Side length in pixels that the board is sized from, set in updateSize.
	 */
	private int noteSize;
	/**
	 * Configuration orientation captured once in initState; updateSize reads it, while the pickers
	 * read the current configuration directly.
	 */
	private int orientation;
	private DrawingView drawingView;
	private RelativeLayout fontFaceRow;
	private TextView fontFaceText;
	/**
	 * Carries the note's widget id; loadNote sets it as the cancelled result, and onClickOk
	 * returns it with RESULT_OK.
	 */
	private Intent resultIntent;
	/**
	 * Preferences file holding the close-dialog choices auto_save and d_ask_close_note, the screen
	 * colour index bg_color and the def_ style values written on save.
	 */
	private SharedPreferences prefs;
	/**
	 * Set by edits that the text and drawing checks in hasUnsavedChanges cannot see, such as
	 * style, background, holder or password changes.
	 */
	private boolean changed;
	/**
	 * When false, the eraser click offers to clear the drawing instead of toggling eraser mode,
	 * and the long-press drawing actions do nothing.
	 */
	private boolean drawingEnabled;
	/**
	 * Copied into drawingEnabled by initState, and again by loadNote when the launching intent has
	 * extras.
	 */
	private boolean defaultDrawingEnabled=true;

	/**
	 * Back goes through the same unsaved-changes check as the close button instead of finishing at
	 * once.
	 */
	@Override
	public void onBackPressed() {
		closeNote();
	}

	/**
	 * Six opaque colours shared by text and pen, indexed by the note's 1-based colour number minus
	 * one; COLOR_ICONS holds the matching icons, so both arrays must keep the same length and
	 * order. Example: textColor 3 picks TEXT_COLORS[2] and COLOR_ICONS[2].
	 */
	public static final int[] TEXT_COLORS={Color.argb(255,0,0,0),Color.argb(255,0,55,168),Color.argb(255,45,125,50),Color.argb(255,255,0,50),Color.argb(255,255,205,0),Color.argb(255,255,255,255)};
	public static final int[] COLOR_ICONS={R.drawable.color_1,R.drawable.color_2,R.drawable.color_3,R.drawable.color_4,R.drawable.color_5,R.drawable.color_6};

	/**
	 * Saves the note and finishes with RESULT_OK. The close paths also call it with a null view,
	 * and the argument is never read.
	 */
	public void onClickOk(View b)
    {
        // The drawing is encoded only when the view reports drawn content; otherwise
        // note.drawingBytes keeps what it held, which clearDrawing sets to null.
        if (drawingView.isDrawn())
        {
            drawingView.buildDrawingCache();
            // Reads the bitmap that the previous line built into the view's drawing cache; without
            // buildDrawingCache there would be nothing to read.
            Bitmap drawing=drawingView.getDCache();
			System.out.println("b null? "+String.valueOf(drawing==null));
            if (drawing!=null)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect; these bytes are what
                // applyNote decodes back into the drawing view the next time the note opens.
                drawing.compress(Bitmap.CompressFormat.PNG, 100, stream);
                note.drawingBytes = stream.toByteArray();
                System.out.println("b length "+String.valueOf(note.drawingBytes.length));
                // The bitmap and cache are released only after their bytes have been copied into
                // the array, which no longer depends on them.
                drawing.recycle();
                drawingView.destroyDrawingCache();
            }
        }

        // The note's current style is written under the def_ keys, so the last saved style stays
        // in preferences; apply writes asynchronously.
        SharedPreferences.Editor e = prefs.edit();

        e.putInt("def_text_size",note.textSize);
        e.putInt("def_text_color",note.textColor);
        e.putInt("def_text_align",note.textAlign);
        e.putInt("def_text_font",note.font);

        e.putInt("def_pen_color",note.penColor);
        e.putInt("def_pen_size",note.penSize);

        e.putInt("def_bg",note.background);
        e.putInt("def_holder",note.holder);
        e.putInt("def_tool",note.tool);
        e.apply();

        // Editor text reaches the note only here. Until then note.text holds the loaded text,
        // which is what hasUnsavedChanges compares against.
        note.text=noteText.getText().toString();

        // Works as an upsert by id: an existing row is updated, and no row, as for a new note
        // built with id -1, leads to an insert.
        Cursor cursor=db.getNoteById(note.id);

        if (cursor.moveToFirst())
            db.updateNote(note);
        else db.insertNote(note);

        cursor.close();

        // Returns the intent built in loadNote, so the caller gets the widget id along with the OK
        // result.
        setResult(RESULT_OK,resultIntent);
        finish();
    }

	/**
	 * The order of steps matters. State and the note load before the layout; the views are bound
	 * before anything touches them; the board is sized before applyNote positions the pickers; and
	 * listeners are attached after the views already show the note.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Locks the orientation the activity starts in, so the orientation and screenSize captured
		// in initState stay valid for the whole session.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // Receivers are registered before the views exist. handleBroadcast uses the panels and
        // adapters, so it depends on LocalBroadcastManager delivering later on the main thread,
        // after onCreate has set them up.
        registerReceivers();

        prefs=getSharedPreferences("activity_pref", 0);
        // initState must run first, because loadNote reads db and overwrites the drawingEnabled
        // value that initState sets.
        initState();
        loadNote();

        setContentView(R.layout.activity_config_2);

		RelativeLayout mainLayout=(RelativeLayout) findViewById(R.id.rlMain);
		// The screen colour is a colour resource named ca_pick_ plus the stored index, with 14
		// when none is stored, so by default the name looked up is ca_pick_14.
		int colorIndex=prefs.getInt("bg_color",14);
		int colorId=getResources().getIdentifier("ca_pick_" + colorIndex, "color", getPackageName());
		mainLayout.setBackgroundResource(colorId);

        bindViews();
        updateSize();
        applyNote();
        setListeners();
    }

    @Override
    protected void onDestroy()
    {
        // One call removes the receiver from all seven action filters it was registered under.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        isPanelOpen();
        super.onResume();
    }

	/**
	 * Starts the hide animation on the first visible panel, checking pen, then font, then wrench,
	 * so each call hides only one panel. panelListener sets that panel GONE when the animation
	 * ends.
	 */
	private void hidePanels()
    {
		if (penPanel.getVisibility()==View.VISIBLE)
        {
			panelListener.setTarget(penPanel);
			penPanel.startAnimation(hideAnim);
		}
		else if (fontPanel.getVisibility()==View.VISIBLE)
        {
			panelListener.setTarget(fontPanel);
			fontPanel.startAnimation(hideAnim);
		}
		else if (wrenchPanel.getVisibility()==View.VISIBLE)
        {
			panelListener.setTarget(wrenchPanel);
			wrenchPanel.startAnimation(hideAnim);
		}
	}
	
	/**
	 * Decides how to leave the editor. When d_ask_close_note is set, no dialog appears: auto_save
	 * alone chooses between saving (if there are unsaved changes) and cancelling. When it is not
	 * set, the close dialog appears only if something is unsaved. showCloseDialog writes both
	 * flags, and both default to false.
	 */
	private void closeNote()
    {
		if (prefs.getBoolean("d_ask_close_note", false))
        {
			if (prefs.getBoolean("auto_save", false))
            {
				if (hasUnsavedChanges())
					onClickOk(null);
				else
                {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
			else
            {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		else
        {
			if (hasUnsavedChanges())
				showCloseDialog();
			else
            {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
	
    /**
     * Caches every view the editor uses. It must run after setContentView and before updateSize,
     * applyNote and setListeners, which all read these fields. Each cast assumes the id has that
     * view class in activity_config_2.
     */
    private void bindViews()
    {
        fontPanel=(RelativeLayout) findViewById(R.id.rlFont);
        fontButton=(ImageButton) findViewById(R.id.btnFont);
        alignButton=(ImageButton) findViewById(R.id.btnFontAlign);
        fontSizeButton=(ImageButton) findViewById(R.id.btnFontSize);
        fontColorButton=(ImageButton) findViewById(R.id.btnFontColor);
        penPanel=(RelativeLayout) findViewById(R.id.rlPen);
        penButton=(ImageButton) findViewById(R.id.btnPen);
        undoButton=(ImageButton) findViewById(R.id.btnPenUndo);
        thicknessButton=(ImageButton) findViewById(R.id.btnPenThickness);
        penColorButton=(ImageButton) findViewById(R.id.btnPenColor);
        eraserButton=(ImageButton) findViewById(R.id.btnPenEraser);
        wrenchPanel=(RelativeLayout) findViewById(R.id.rlWrench);
        wrenchButton=(ImageButton) findViewById(R.id.btnWrench);
        angleButton=(ImageButton) findViewById(R.id.btnAngle);
        lockButton=(ImageButton) findViewById(R.id.btnLock);
        closeButton=(ImageButton) findViewById(R.id.ibClose);
        transparencyText=(TextView) findViewById(R.id.tvTransparency);
        noteText=(MyEditText) findViewById(R.id.etText);
        boardLayout=(RelativeLayout) findViewById(R.id.rlBoard);
        drawingView=(DrawingView) findViewById(R.id.dvNote);
        holderRecycler=(MyRecyclerView) findViewById(R.id.rvHolders);
        bgRecycler=(MyRecyclerView) findViewById(R.id.rvBgs);
        fontFaceRow=(RelativeLayout) findViewById(R.id.rlFontFace);
        fontFaceText=(TextView) findViewById(R.id.tvFontFace);
	}
	
    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view there is no
     * window token, and nothing is done.
     */
    private void hideKeyboard()
    {
        View focused=getCurrentFocus();
        if (focused!=null)
        {
            InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
	
    /**
     * Sets up the state that does not depend on views before the note loads: the database handle,
     * cleared flags, orientation and display size, and the two panel animations with their
     * listeners.
     */
    private void initState()
    {
        db=NoteDatabase.getInstance(this);
        animating=false;
        changed=false;
        orientation=getResources().getConfiguration().orientation;
        Display display=getWindowManager().getDefaultDisplay();
        screenSize=new Point();
        display.getSize(screenSize);
        drawingEnabled=defaultDrawingEnabled;
        showAnim=AnimationUtils.loadAnimation(this, R.anim.anim_bubble_on);
        hideAnim=AnimationUtils.loadAnimation(this, R.anim.anim_bubble_off);
        // showAnim's listener only tracks the animating flag; closing a panel needs
        // PanelAnimListener, which also sets its target GONE.
        showAnim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation a)
            {
                animating=false;
            }
            public void onAnimationRepeat(Animation a)
            {}
            public void onAnimationStart(Animation a)
            {
                animating=true;
            }
        });
        panelListener=new PanelAnimListener();
        hideAnim.setAnimationListener(panelListener);
	}

	/**
	 * Reports unsaved work when the changed flag is set, when the editor text differs from
	 * note.text (still the loaded text until onClickOk copies it in), or when the drawing view
	 * reports drawn content. Example: loading "milk", typing "milk2" and deleting the 2 again
	 * counts as no text change.
	 */
	private boolean hasUnsavedChanges()
    {
        if (changed)
			return true;

        if (!noteText.getText().toString().equals(note.text)) return true;
        if (drawingView.isDrawn()) return true;
        return false;
    }
	
	/**
	 * True when any of the three tool panels is visible; GONE and INVISIBLE both count as closed.
	 */
	private boolean isPanelOpen()
    {
		if (fontPanel.getVisibility()==View.VISIBLE || penPanel.getVisibility()==View.VISIBLE || wrenchPanel.getVisibility()==View.VISIBLE)
			return true;
		return false;
	}
	
	/**
	 * Routes seven local broadcast actions to the single receiver below; onDestroy removes it.
	 */
	private void registerReceivers()
    {
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("holderclick"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("bgclick"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("action_purchase_made"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("action_purchase_refunded"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("draw"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("noundo"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("undoavail"));
	}
	
	/**
	 * Hands every action to handleBroadcast; LocalBroadcastManager delivers on the main thread, so
	 * the view updates there are made on the UI thread.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
        {
			handleBroadcast(intent);
		}
	};
	
	/**
	 * Listener for the shared hideAnim: the view held in target is set GONE when the animation
	 * ends, and that is what closes a panel. There is only one target, so starting hideAnim on a
	 * second panel before the first finishes moves the listener to the second panel.
	 */
	private class PanelAnimListener implements AnimationListener
    {
		View target;

		public void setTarget(View v)
        {
			target=v;
		}
		
		public void onAnimationEnd(Animation a)
        {
			animating=false;
			// A null target leaves all visibility untouched.
			if (target!=null) target.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation a) {}

		public void onAnimationStart(Animation a)
        {
			animating=true;
		}
		
	}
	
    /**
     * Panel buttons go to panelClickListener, and every tool control inside the panels goes to
     * toolClickListener, which marks the note changed. Long presses and the editor and close
     * clicks get their own listeners here.
     */
    private void setListeners()
    {
        fontButton.setOnClickListener(panelClickListener);
        penButton.setOnClickListener(panelClickListener);
        wrenchButton.setOnClickListener(panelClickListener);
        alignButton.setOnClickListener(toolClickListener);
        fontColorButton.setOnClickListener(toolClickListener);
        fontSizeButton.setOnClickListener(toolClickListener);
        fontFaceRow.setOnClickListener(toolClickListener);
        undoButton.setOnClickListener(toolClickListener);
        thicknessButton.setOnClickListener(toolClickListener);
        penColorButton.setOnClickListener(toolClickListener);
        eraserButton.setOnClickListener(toolClickListener);
        angleButton.setOnClickListener(toolClickListener);
        lockButton.setOnClickListener(toolClickListener);
        transparencyText.setOnClickListener(toolClickListener);
        // Long presses on the eraser and pen buttons both lead to clearDrawing. The eraser button
        // does so only in pen mode and the pen button only in eraser mode, matching the icon swap
        // made in toolClickListener. Returning true consumes the press.
        eraserButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View p1)
            {
                if (drawingEnabled)
                {
                    if (!drawingView.isEraser())
                        clearDrawing();
                }
                return true;
            }
        });
        penButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View p1)
            {
                if (drawingEnabled)
                {
                    if (drawingView.isEraser())
                        clearDrawing();
                }
                return true;
            }
        });
        // Long-pressing undo undoes a step directly, but only while drawing is enabled.
        undoButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View p1)
            {
                if (drawingEnabled)
                    drawingView.undo();
                return true;
            }
        });
        // Tapping the note text closes whichever panel is open, checking pen, font, then wrench,
        // as hidePanels does.
        noteText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p1)
            {
                if (penPanel.getVisibility()==View.VISIBLE)
                {
                    panelListener.setTarget(penPanel);
                    penPanel.startAnimation(hideAnim);
                }
                else if (fontPanel.getVisibility()==View.VISIBLE)
                {
                    panelListener.setTarget(fontPanel);
                    fontPanel.startAnimation(hideAnim);
                }
                else if (wrenchPanel.getVisibility()==View.VISIBLE)
                {
                    panelListener.setTarget(wrenchPanel);
                    wrenchPanel.startAnimation(hideAnim);
                }
            }
        });
        // The close icon follows the same path as Back.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View p1)
            {
                closeNote();
            }
        });
	}
	
	/**
	 * Maps the five alpha steps to percentage labels; for example, 190 shows "75%" and 63 shows
	 * "25%". Any other value leaves the label as it was, but that alpha is still applied below.
	 */
	private void updateTransparencyLabel()
    {
		switch (note.transparency)
        {
			case 255:
				transparencyText.setText("100%");
				break;
			case 190:
				transparencyText.setText("75%");
				break;
			case 127:
				transparencyText.setText("50%");
				break;
			case 63:
				transparencyText.setText("25%");
				break;
			case 0:
				transparencyText.setText("0%");
				break;
		}
		// Alpha is set on the background drawable itself, so it must be set again whenever
		// applyBackground installs a new drawable.
		boardLayout.getBackground().setAlpha(note.transparency);
	}
	
	/**
	 * Sets the angle icon from note.angle and rotates the board's parent layout by that many
	 * degrees, so everything in that parent tilts together. Values other than -6, 0 and 6 keep the
	 * default icon but are still used as the rotation.
	 */
	private void updateAngle()
    {
		int icon=R.drawable.angle_left;
		switch (note.angle)
        {
			case -6:
				icon=R.drawable.angle_center;
				break;
			case 0:
				break;
			case 6:
				icon=R.drawable.angle_right;
				break;
		}
		angleButton.setImageResource(icon);
		RelativeLayout parent=(RelativeLayout) boardLayout.getParent();
		parent.setRotation(note.angle);
	}
	
	/**
	 * Shows the locked icon only for a non-empty password; null and empty both show as unlocked.
	 * It also starts hideAnim on the wrench panel, so every lock change, including the one
	 * applyNote makes at load, ends with that panel set GONE.
	 */
	private void updateLockIcon()
    {
		lockButton.setImageResource(note.password==null || note.password.isEmpty() ? R.drawable.ic_unlock : R.drawable.ic_lock);
		panelListener.setTarget(wrenchPanel);
		wrenchPanel.startAnimation(hideAnim);
	}
	
	/**
	 * Makes the board as wide as the screen width in portrait or the screen height in landscape,
	 * and five sixths as tall using integer division. Example: a 1080-pixel side gives 1080 wide
	 * by 1080 - 180 = 900 high.
	 */
	private void updateSize()
    {
		if (orientation== Configuration.ORIENTATION_PORTRAIT)
        {
			noteSize=screenSize.x;
		}
        else noteSize=screenSize.y;

		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) boardLayout.getLayoutParams();
        params.width=noteSize;
        params.height=noteSize-(noteSize/6);
		RelativeLayout parent=(RelativeLayout) boardLayout.getParent();
		// updateViewLayout passes the changed params to the parent so the new size takes effect.
		parent.updateViewLayout(boardLayout, params);
	}
	
	/**
	 * note.penColor is a 1-based index from 1 to 6 into the shared colour and icon arrays; a value
	 * outside that range throws ArrayIndexOutOfBoundsException.
	 */
	private void updatePenColor()
    {
		drawingView.setPenColor(TEXT_COLORS[note.penColor - 1]);
		penColorButton.setImageResource(COLOR_ICONS[note.penColor-1]);
	}
	
	/**
	 * Picks the icon for the three pen widths 4, 12 and 22; any other width keeps the small icon
	 * but is still passed unchanged to the drawing view.
	 */
	private void updatePenThickness()
    {
		int icon=R.drawable.pen_size_s;
		switch (note.penSize)
        {
			case 4:
				break;
			case 12:
				icon=R.drawable.pen_size_m;
				break;
			case 22:
				icon=R.drawable.pen_size_l;
				break;
		}
		thicknessButton.setImageResource(icon);
		drawingView.setPenThickness(note.penSize);
		
	}
	
	/**
	 * Chooses the note: ActivityLauncher.pendingItem by default. A valid appWidgetId extra
	 * replaces it with the stored note for that widget, or with a new note bound to the widget
	 * when no row exists. If nothing is found, a new note with id -1 is used.
	 */
	private void loadNote()
    {
		Bundle extras=getIntent().getExtras();
		int widgetId;
		note=ActivityLauncher.pendingItem;

		if (extras!=null)
        {
			widgetId=extras.getInt("appWidgetId",AppWidgetManager.INVALID_APPWIDGET_ID);
			if (widgetId!=AppWidgetManager.INVALID_APPWIDGET_ID)
            {
				// Reads the first row for the widget; the 0 is passed through both here and to the
				// Note constructor.
				Cursor cursor=db.getNoteByWidget(widgetId,0);
				
				if (cursor.moveToFirst()) note = new Note(cursor, 0, this);
                else
                {
                    note = new Note(-1L, this);
                    note.widgetId = widgetId;
				}
                cursor.close();
			}
            // Any extras at all, even without a widget id, set drawing back to enabled.
            defaultDrawingEnabled=true;
            drawingEnabled=defaultDrawingEnabled;
		}

		if (note==null) note=new Note(-1L, this);

        // A cancelled result carrying the widget id is set up front, so any exit that sets no
        // other result still reports the widget id.
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, note.widgetId);
        setResult(RESULT_CANCELED, resultIntent);
	}

	/**
	 * Computes scroll offsets that put the selected thumbnail near the horizontal middle of the
	 * screen: half the screen width minus half the item width converted from dp. Example: a
	 * 1080-pixel screen at density 3 gives 540 - 300/2 = 390 for backgrounds (100 dp) and 540 -
	 * 240/2 = 420 for holders (80 dp).
	 */
	private void centerWindow()
    {
		Display display=getWindowManager().getDefaultDisplay();
		Point size=new Point();
		display.getSize(size);
		int width=size.x;
		int holderSize=80;
        int bgSize=100;
		int holderHalf=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, holderSize, getResources().getDisplayMetrics());
		int bgHalf=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bgSize, getResources().getDisplayMetrics());
		width=width/2;

		loadBgPicker(width - (bgHalf/2));
		loadHolderPicker(width - (holderHalf/2));
	}
	
	/**
	 * Copies text, size, alignment and colour from the note into the editor and sets the matching
	 * toolbar icons. Alignments and sizes outside the listed cases still apply to the editor but
	 * leave the icon unchanged.
	 */
	private void updateFontViews()
    {
        noteText.setText(note.text);
        noteText.setTextSize(note.textSize);
        noteText.setGravity(note.textAlign);

        switch (note.textAlign)
        {
            case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                alignButton.setImageResource(R.drawable.font_align_center);
                break;
            case Gravity.TOP | Gravity.LEFT:
                alignButton.setImageResource(R.drawable.font_align_left);
                break;
            case Gravity.TOP | Gravity.RIGHT:
                alignButton.setImageResource(R.drawable.font_align_right);
                break;
            // A START alignment shares the left icon; the next align click moves it to center.
            case Gravity.TOP | Gravity.START:
                alignButton.setImageResource(R.drawable.font_align_left);
                break;
        }
        switch (note.textSize)
        {
            case 10:
                fontSizeButton.setImageResource(R.drawable.font_size_st);
                break;
            case 14:
                fontSizeButton.setImageResource(R.drawable.font_size_s);
                break;
            case 18:
                fontSizeButton.setImageResource(R.drawable.font_size_m);
                break;
            case 26:
                fontSizeButton.setImageResource(R.drawable.font_size_l);
                break;
            case 30:
                fontSizeButton.setImageResource(R.drawable.font_size_lt);
                break;
        }
        // textColor is 1-based like penColor, so it must be between 1 and 6.
        fontColorButton.setImageResource(COLOR_ICONS[note.textColor-1]);
        noteText.setTextColor(TEXT_COLORS[note.textColor-1]);
	}

	/**
	 * Copies the loaded note into every view, in the order the helpers need: text and background
	 * first, then the saved drawing, the active tool, tilt, pen settings and lock icon, and
	 * finally the two pickers, whose adapters are created here. It runs once, from onCreate, after
	 * updateSize.
	 */
	private void applyNote()
    {
        drawingEnabled=true;
        eraserButton.setImageResource(R.drawable.pen_eraser);
        updateFontViews();
        // false tells the drawing view that this background was loaded, not changed by the user.
        applyBackground(false);
        byte[] bArray=note.drawingBytes;

        if (bArray!=null && bArray.length>0)
        {
            // The PNG saved by onClickOk becomes the drawing view's background bitmap; a null or
            // empty array skips this step.
            Bitmap drawing = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
            drawingView.setBackgroundBitmap(drawing);
        }

        if (drawingView.canUndo())
            undoButton.setImageResource(R.drawable.pen_undo);
        // Font 0 keeps the default typeface; any other number loads fonts/font<N>.ttf from assets,
        // so font 3 loads fonts/font3.ttf.
        if (note.font>0)
        {
            Typeface t = Typeface.createFromAsset(getAssets(), "fonts/font"+note.font+".ttf");
            noteText.setTypeface(t);
            fontFaceText.setTypeface(t);
        }

        // Tool 0 is text and any other value is pen; the tool is selected through the same handler
        // the toolbar uses.
        if (note.tool == 0) handleToolClick(fontButton);
        else handleToolClick(penButton);

        updateAngle();
        updatePenThickness();
        updatePenColor();
        updateLockIcon();
        centerWindow();
    }

    /**
     * Asks for confirmation before wiping the drawing, and does nothing when the view has no
     * content.
     */
    private void clearDrawing()
    {
        if (drawingView.hasContent())
        {
            final Dialog d=new Dialog(this);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.setContentView(R.layout.dialog_delete_drawing);
            Button okButton=(Button) d.findViewById(R.id.btnDelOk);
            Button cancelButton=(Button) d.findViewById(R.id.btnDelCancel);
            okButton.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View p1)
                {
                    drawingView.clearDrawing();
                    panelListener.setTarget(penPanel);
                    penPanel.startAnimation(hideAnim);
                    changed=true;
                    note.drawingBytes=null;
                    note.drawingData=null;
                    d.dismiss();
                }
            });
            cancelButton.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View p1)
                {
                    d.dismiss();
                }
            });
            // Touches outside the dialog do not dismiss it.
            d.setCanceledOnTouchOutside(false);
            d.show();
        }
    }
    
    /**
     * Steps the board alpha one notch per click: 255 to 0, then 63, 127, 190 and back to 255, so
     * the label runs 100%, 0%, 25%, 50%, 75%, 100%. A value not in the table stays as it is and is
     * only applied again.
     */
    private void cycleTransparency()
    {
        switch (note.transparency)
        {
            case 255:
                transparencyText.setText("0%");
                note.transparency=0;
                break;
            case 190:
                transparencyText.setText("100%");
                note.transparency=255;
                break;
            case 127:
                transparencyText.setText("75%");
                note.transparency=190;
                break;
            case 63:
                transparencyText.setText("50%");
                note.transparency=127;
                break;
            case 0:
                transparencyText.setText("25%");
                note.transparency=63;
                break;
        }
        boardLayout.getBackground().setAlpha(note.transparency);
    }
    
    /**
     * Cycles the tilt from 0 to 6 to -6 and back to 0 degrees, sends any other angle to 0, then
     * rotates the board's parent as updateAngle does.
     */
    private void cycleAngle()
    {
        int new_angle;
        int icon=R.drawable.angle_center;
        switch (note.angle)
        {
            case 0:
                new_angle=6;
                icon=R.drawable.angle_right;
                break;
            case 6:
                new_angle=-6;
                break;
            case -6:
                new_angle=0;
                icon=R.drawable.angle_left;
                break;
            default:
                new_angle=0;
                break;
        }
        note.angle=new_angle;
        angleButton.setImageResource(icon);
        RelativeLayout parent=(RelativeLayout) boardLayout.getParent();
        parent.setRotation(new_angle);
    }
    
    /**
     * With no password, the dialog sets one; otherwise the password is removed at once. An empty
     * but non-null password also takes the removal path.
     */
    private void togglePassword()
    {
        if (note.password == null) showPasswordDialog();
        else
        {
            note.password=null;
            Toast.makeText(this, R.string.pass_removed, Toast.LENGTH_SHORT).show();
            updateLockIcon();
            // changed is set here because toolClickListener restores its earlier value before
            // calling this method.
            changed=true;
        }
    }

    /**
     * Add holder items to the List which will be put into the RecyclerView
     *
     * @param items The List to add items
     */
    private void addHolderItems(List<ThumbItem> items, int hi)
    {
        // Each item carries a drawable, a group and an index within that group; handleBroadcast
        // stores a pick as group * 10 + index, so group 2 index 3 becomes 23.
        items.add(new ThumbItem(R.drawable.holder_10, 1, 0));
        items.add(new ThumbItem(R.drawable.thumb_holder_11, 1, 1));
        items.add(new ThumbItem(R.drawable.thumb_holder_12, 1, 2));
        items.add(new ThumbItem(R.drawable.holder_13, 1, 3));

        items.add(new ThumbItem(R.drawable.thumb_holder_20, 2, 0));
        items.add(new ThumbItem(R.drawable.holder_21, 2, 1));
        items.add(new ThumbItem(R.drawable.holder_22, 2, 2));
        items.add(new ThumbItem(R.drawable.thumb_holder_23, 2, 3));
    }

    /**
     * Sets the RecyclerView to be used as the background picker
     */
    private void loadBgPicker(int offset)
    {
        // Builds the list in display order: group 0 (six items), group 4 (three), then groups 1
        // and 2 (six each) from addBgItems, 21 items in all. The position sent back in bgclick
        // broadcasts indexes this same list.
        List<ThumbItem> items=new ArrayList<>();

        items.add(new ThumbItem(R.drawable.bg_00, 0, 0));
        items.add(new ThumbItem(R.drawable.bg_01, 0, 1));
        items.add(new ThumbItem(R.drawable.bg_02, 0, 2));
        items.add(new ThumbItem(R.drawable.bg_03, 0, 3));
        items.add(new ThumbItem(R.drawable.bg_04, 0, 4));
        items.add(new ThumbItem(R.drawable.bg_05, 0, 5));

        items.add(new ThumbItem(R.drawable.bg_40, 4, 0));
        items.add(new ThumbItem(R.drawable.bg_41, 4, 1));
        items.add(new ThumbItem(R.drawable.bg_42, 4, 2));

        addBgItems(items, 0);

        // The adapter receives note.background as the current selection so it can mark it.
        bgAdapter=new ThumbAdapter(this, items, note.background, R.layout.recyclerview_item_bg);
        bgRecycler.blackSolidColor = false;
        bgRecycler.setHasFixedSize(true);
        bgRecycler.setAdapter(bgAdapter);

        // A horizontal strip in portrait, a vertical list in landscape.
        int bgOrder=LinearLayoutManager.HORIZONTAL;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            bgOrder = LinearLayoutManager.VERTICAL;

        LinearLayoutManager llm=new LinearLayoutManager(this,bgOrder,false);

        bgRecycler.setLayoutManager(llm);

        OverScrollDecoratorHelper.setUpOverScroll(bgRecycler, 1);
		new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(bgRecycler));

        int pos=0;

        // Finds the first item whose matches accepts the note's background; with no match the list
        // stays at position 0.
        for (int i=0; i<items.size(); i++)
        {
            ThumbItem ti = items.get(i);
            if (ti.matches(note.background))
            {
                pos=i;
                break;
            }
        }

        // Scrolls so the chosen item starts the centerWindow offset in from the list's start edge.
        llm.scrollToPositionWithOffset(pos, offset);
    }

    /**
     * Add bg items to the List which will be put into the RecyclerView
     *
     * @param items The List to add items
     */
	private void addBgItems(List<ThumbItem> items, int hi)
    {
		// Groups 1 and 2, six items each, added after the items loadBgPicker adds itself.
		items.add(new ThumbItem(R.drawable.thumb_bg_10, 1, 0));
        items.add(new ThumbItem(R.drawable.thumb_bg_11, 1, 1));
        items.add(new ThumbItem(R.drawable.thumb_bg_12, 1, 2));
        items.add(new ThumbItem(R.drawable.thumb_bg_13, 1, 3));
        items.add(new ThumbItem(R.drawable.thumb_bg_14, 1, 4));
        items.add(new ThumbItem(R.drawable.thumb_bg_15, 1, 5));

        items.add(new ThumbItem(R.drawable.bg_20, 2, 0));
        items.add(new ThumbItem(R.drawable.bg_21, 2, 1));
        items.add(new ThumbItem(R.drawable.bg_22, 2, 2));
        items.add(new ThumbItem(R.drawable.bg_23, 2, 3));
        items.add(new ThumbItem(R.drawable.thumb_bg_24, 2, 4));
        items.add(new ThumbItem(R.drawable.thumb_bg_25, 2, 5));
	}

    /**
     * Sets the RecyclerView to be used as the Holder picker
     */
    private void loadHolderPicker(int offset)
    {
        // Built the same way as the background picker: group 0 (three items), group 4 (four), then
        // groups 1 and 2 (four each) from addHolderItems, 15 items. holderclick positions index
        // this list, and the first entry matching note.holder is scrolled into place.
        List<ThumbItem> items=new ArrayList<>();

        items.add(new ThumbItem(R.drawable.holder_00, 0, 0));
        items.add(new ThumbItem(R.drawable.thumb_holder_2, 0, 1));
        items.add(new ThumbItem(R.drawable.holder_02, 0, 2));

        items.add(new ThumbItem(R.drawable.holder_40, 4, 0));
        items.add(new ThumbItem(R.drawable.holder_41, 4, 1));
        items.add(new ThumbItem(R.drawable.holder_42, 4, 2));
        items.add(new ThumbItem(R.drawable.holder_43, 4, 3));

        addHolderItems(items, 0);

        holderAdapter = new ThumbAdapter(this, items, note.holder, R.layout.recyclerview_item_holder);
        holderRecycler.blackSolidColor = false;
        holderRecycler.setHasFixedSize(true);
        holderRecycler.setAdapter(holderAdapter);

        int holderOrder=LinearLayoutManager.HORIZONTAL;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            holderOrder = LinearLayoutManager.VERTICAL;

        LinearLayoutManager llm = new LinearLayoutManager(this,holderOrder,false);
        holderRecycler.setLayoutManager(llm);

        OverScrollDecoratorHelper.setUpOverScroll(holderRecycler, 1);
		new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(holderRecycler));

        int pos=0;

        for (int i=0; i<items.size(); i++)
        {
            ThumbItem ti = items.get(i);
            if (ti.matches(note.holder))
            {
                pos=i;
                break;
            }
        }

        llm.scrollToPositionWithOffset(pos, offset);
    }
    
    /**
     * OK stores whatever was typed, even an empty string, then refreshes the lock icon and marks
     * the note changed; Cancel stores nothing.
     */
    private void showPasswordDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_set_password);

        Button okButton = (Button) dialog.findViewById(R.id.btnOk);
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        final EditText pass = (EditText) dialog.findViewById(R.id.etPass);
        final InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        okButton.setOnClickListener(new OnClickListener()
        {
                @Override
                public void onClick(View v)
                {
                    note.password = pass.getText().toString();
                    updateLockIcon();
                    changed = true;
                    imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
                    dialog.dismiss();
                }
        });

        cancelButton.setOnClickListener(new OnClickListener()
        {
                @Override
                public void onClick(View v)
                {
                    imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
                    dialog.dismiss();
                }
        });

        // The keyboard is forced open after the dialog shows and the field takes focus; both
        // buttons hide it again before dismissing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        pass.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    
    /**
     * Looks up the drawable named by note.getBackgroundName() and installs it on the board. The
     * parameter shadows the changed field and only tells the drawing view whether the user made
     * this change. updateTransparencyLabel runs last so the note's alpha is set on the new
     * drawable.
     */
    private void applyBackground(boolean changed)
    {
            drawingView.setBgChanged(changed);
            int id=getResources().getIdentifier(note.getBackgroundName(),"drawable",getPackageName());
            Drawable background=getDrawable(id);
            boardLayout.setBackground(background);
            updateTransparencyLabel();
    }
    
    /**
     * OK saves both checkbox states, then saves the note or leaves cancelled depending on the
     * auto-save box; Cancel only dismisses and keeps the editor open. Once the don't-ask box is
     * saved as checked, closeNote skips this dialog and follows auto_save.
     */
    private void showCloseDialog()
    {
        final Dialog d=new Dialog(this);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        d.setContentView(R.layout.dialog_close_note);

        final Button okButton=(Button) d.findViewById(R.id.btnOk);
        final Button cancelButton=(Button) d.findViewById(R.id.btnCancel);
        final CheckBox autoSave=(CheckBox) d.findViewById(R.id.cbSave);
        final CheckBox dAsk=(CheckBox) d.findViewById(R.id.cbDontAsk);

        okButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The dialog is dismissed before the activity saves or finishes.
                d.dismiss();
                prefs.edit().putBoolean("auto_save", autoSave.isChecked())
                            .putBoolean("d_ask_close_note", dAsk.isChecked()).apply();
                if (autoSave.isChecked())
                    onClickOk(null);
                else
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                d.dismiss();
            }
        });

        d.setCanceledOnTouchOutside(false);
        d.show();
    }
    
    /**
     * Switches the active tool between text and pen. The chosen button gets the white circle, the
     * editor is made active or inactive, and note.tool is set to 0 for text or 1 for pen, so it is
     * saved and restored. Selecting one tool closes the other tool's panel or, if that is not
     * open, the wrench panel. Views with other ids are ignored.
     */
    private void handleToolClick(View view)
    {
        if (view.getId() == R.id.btnFont)
        {
            noteText.setActive(true);
            note.tool = 0;
            fontButton.setBackgroundResource(R.drawable.white_circle);
            penButton.setBackgroundResource(R.drawable.transparent);
            if (penPanel.getVisibility() == View.VISIBLE)
            {
                panelListener.setTarget(penPanel);
                penPanel.startAnimation(hideAnim);
            }
            else if (wrenchPanel.getVisibility() == View.VISIBLE)
            {
                panelListener.setTarget(wrenchPanel);
                wrenchPanel.startAnimation(hideAnim);
            }
        }
        else if (view.getId() == R.id.btnPen)
        {
            noteText.setActive(false);
            // The keyboard is hidden when switching to the pen, so drawing starts without it open.
            hideKeyboard();
            note.tool = 1;
            fontButton.setBackgroundResource(R.drawable.transparent);
            penButton.setBackgroundResource(R.drawable.white_circle);
            if (fontPanel.getVisibility() == View.VISIBLE)
            {
                panelListener.setTarget(fontPanel);
                fontPanel.startAnimation(hideAnim);
            }
            else if (wrenchPanel.getVisibility() == View.VISIBLE)
            {
                panelListener.setTarget(wrenchPanel);
                wrenchPanel.startAnimation(hideAnim);
            }
        }
    }
    
    /**
     * Dispatches local broadcasts by action: draw closes any open panel; noundo and undoavail
     * switch the undo icon between pen_undo_alpha and pen_undo; the two picker actions apply the
     * tapped thumbnail.
     */
    private void handleBroadcast(Intent intent)
    {
        if (intent.getAction().equals("draw"))
        {
            if (penPanel.getVisibility() == View.VISIBLE)
            {
                panelListener.setTarget(penPanel);
                penPanel.startAnimation(hideAnim);
            }
            else if (fontPanel.getVisibility() == View.VISIBLE)
            {
                panelListener.setTarget(fontPanel);
                fontPanel.startAnimation(hideAnim);
            }
            else if (wrenchPanel.getVisibility() == View.VISIBLE)
            {
                panelListener.setTarget(wrenchPanel);
                wrenchPanel.startAnimation(hideAnim);
            }
        }
        else if (intent.getAction().equals("noundo"))
        {
            undoButton.setImageResource(R.drawable.pen_undo_alpha);
        }
        else if (intent.getAction().equals("undoavail"))
            undoButton.setImageResource(R.drawable.pen_undo);
        else if (intent.getAction().equals("holderclick"))
        {
            // A missing pos extra reads as 0, the first item. A negative or too-large position
            // only closes the panels; a valid one is stored as group * 10 + index (group 4 index 1
            // becomes 41) and marked selected in the adapter.
            int pos = intent.getIntExtra("pos", 0);
            if (pos < 0 || pos >= holderAdapter.items.size()) hidePanels();
            else
            {
                ThumbItem item = holderAdapter.items.get(pos);
                note.holder = item.group * 10 + item.index;
                holderAdapter.setSelected(note.holder);
                changed = true;
                hidePanels();
            }
        }
        else if (intent.getAction().equals("bgclick"))
        {
            // Same as the holder case, plus applyBackground(true), so the board shows the new
            // drawable at once and the drawing view learns that the user changed the background.
            int pos = intent.getIntExtra("pos", 0);
            if (pos < 0 || pos >= bgAdapter.items.size()) hidePanels();
            else
            {
                changed = true;
                ThumbItem item = bgAdapter.items.get(pos);
                note.background = item.group * 10 + item.index;
                bgAdapter.setSelected(note.background);
                applyBackground(true);
                hidePanels();
            }
        }
    }
    
    /**
     * Ignores clicks while a panel animates. Clicking a tool button while the other tool is active
     * first switches tools; clicking the active tool toggles its panel, and opening that panel
     * closes the wrench panel. The wrench button closes an open font or pen panel, then toggles
     * its own panel.
     */
    private OnClickListener panelClickListener=new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (animating)
                return;

            if (v.getId() == R.id.btnFont)
            {
                if (note.tool == 1)
                    handleToolClick(v);
                else
                {
                    if (fontPanel.getVisibility() == View.VISIBLE)
                    {
                        panelListener.setTarget(fontPanel);
                        fontPanel.startAnimation(hideAnim);
                    }
                    else
                    {
                        // The panel is made visible before showAnim starts, since an animation on
                        // a GONE view is not drawn.
                        fontPanel.setVisibility(View.VISIBLE);
                        fontPanel.startAnimation(showAnim);
                        if (wrenchPanel.getVisibility() == View.VISIBLE)
                        {
                            panelListener.setTarget(wrenchPanel);
                            wrenchPanel.startAnimation(hideAnim);
                        }
                    }
                }
            }
            else if (v.getId() == R.id.btnPen)
            {
                if (note.tool == 0)
                    handleToolClick(v);
                else
                {
                    if (penPanel.getVisibility() == View.VISIBLE)
                    {
                        panelListener.setTarget(penPanel);
                        penPanel.startAnimation(hideAnim);
                    }
                    else
                    {
                        penPanel.setVisibility(View.VISIBLE);
                        penPanel.startAnimation(showAnim);
                        if (wrenchPanel.getVisibility() == View.VISIBLE)
                        {
                            panelListener.setTarget(wrenchPanel);
                            wrenchPanel.startAnimation(hideAnim);
                        }
                    }
                }
            }
            else if (v.getId() == R.id.btnWrench)
            {
                if (fontPanel.getVisibility() == View.VISIBLE)
                {
                    panelListener.setTarget(fontPanel);
                    fontPanel.startAnimation(hideAnim);
                }
                else if (penPanel.getVisibility() == View.VISIBLE)
                {
                    panelListener.setTarget(penPanel);
                    penPanel.startAnimation(hideAnim);
                }

                if (wrenchPanel.getVisibility() == View.VISIBLE)
                {
                    panelListener.setTarget(wrenchPanel);
                    wrenchPanel.startAnimation(hideAnim);
                }
                else
                {
                    wrenchPanel.setVisibility(View.VISIBLE);
                    wrenchPanel.startAnimation(showAnim);
                }
            }
        }
    };

    private OnClickListener toolClickListener=new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Every tool click marks the note changed up front, keeping the earlier value in
            // wasChanged so the eraser and lock cases can restore it.
            boolean wasChanged = changed;
            changed = true;
            switch (view.getId())
            {
                case R.id.btnFontAlign:
                    // cycles center -> right -> left -> center
                    switch (note.textAlign)
                    {
                        case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                            noteText.setGravity(Gravity.TOP | Gravity.RIGHT);
                            alignButton.setImageResource(R.drawable.font_align_right);
                            note.textAlign = Gravity.TOP | Gravity.RIGHT;
                            break;
                        case Gravity.TOP | Gravity.LEFT:
                            noteText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            alignButton.setImageResource(R.drawable.font_align_center);
                            note.textAlign = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            break;
                        case Gravity.TOP | Gravity.RIGHT:
                            noteText.setGravity(Gravity.TOP | Gravity.LEFT);
                            alignButton.setImageResource(R.drawable.font_align_left);
                            note.textAlign = Gravity.TOP | Gravity.LEFT;
                            break;
                        case Gravity.TOP | Gravity.START:
                            noteText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            alignButton.setImageResource(R.drawable.font_align_center);
                            note.textAlign = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            break;
                    }
                    break;

                case R.id.btnFontColor:
                    // Colour numbers wrap from 6 back to 1: 5 goes to 6, then 6 goes to 1.
                    if (note.textColor == 6) note.textColor = 1;
                    else note.textColor += 1;
                    fontColorButton.setImageResource(COLOR_ICONS[note.textColor - 1]);
                    noteText.setTextColor(TEXT_COLORS[note.textColor - 1]);
                    break;

                case R.id.btnFontSize:
                    // Sizes step 10, 14, 18, 26, 30 and back to 10; any other size jumps to 18.
                    switch (note.textSize)
                    {
                        case 10:
                            noteText.setTextSize(14);
                            fontSizeButton.setImageResource(R.drawable.font_size_s);
                            note.textSize = 14;
                            break;
                        case 14:
                            noteText.setTextSize(18);
                            fontSizeButton.setImageResource(R.drawable.font_size_m);
                            note.textSize = 18;
                            break;
                        case 18:
                            noteText.setTextSize(26);
                            fontSizeButton.setImageResource(R.drawable.font_size_l);
                            note.textSize = 26;
                            break;
                        case 26:
                            noteText.setTextSize(30);
                            fontSizeButton.setImageResource(R.drawable.font_size_lt);
                            note.textSize = 30;
                            break;
                        case 30:
                            noteText.setTextSize(10);
                            fontSizeButton.setImageResource(R.drawable.font_size_st);
                            note.textSize = 10;
                            break;
                        default:
                            noteText.setTextSize(18);
                            fontSizeButton.setImageResource(R.drawable.font_size_m);
                            note.textSize = 18;
                    }
                    break;

                case R.id.rlFontFace:
                    // Font numbers run from 0 to 12 and wrap; 0 is the default typeface and N
                    // loads fonts/fontN.ttf. If the asset fails to load, the RuntimeException
                    // handler resets both the typeface and note.font to the default, so the next
                    // click starts again at font 1.
                    if (note.font == 12) note.font = 0;
                    else note.font += 1;
                    Typeface typeface = null;
                    if (note.font == 0)
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    else
                    {
                        try
                        {
                            typeface = Typeface.createFromAsset(getAssets(), "fonts/font" + note.font + ".ttf");
                        } catch (RuntimeException e)
                        {
                            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                            note.font = 0;
                        }
                    }
                    fontFaceText.setTypeface(typeface);
                    noteText.setTypeface(typeface);
                    break;

                case R.id.btnPenUndo:
                    // Undo runs only when the drawing view reports a step to undo.
                    if (drawingView.canUndo())
                        drawingView.undo();
                    break;

                case R.id.btnPenThickness:
                    // Widths step 4, 12, 22 and back to 4; any other width resets to 4.
                    int new_sw = 4;
                    int icon = R.drawable.pen_size_s;

                    switch (note.penSize)
                    {
                        case 4:
                            new_sw = 12;
                            icon = R.drawable.pen_size_m;
                            break;
                        case 12:
                            new_sw = 22;
                            icon = R.drawable.pen_size_l;
                            break;
                        case 22:
                            new_sw = 4;
                            icon = R.drawable.pen_size_s;
                            break;
                        default:
                            new_sw = 4;
                            icon = R.drawable.pen_size_s;
                            break;
                    }
                    note.penSize = new_sw;
                    thicknessButton.setImageResource(icon);
                    drawingView.setPenThickness(new_sw);
                    break;

                case R.id.btnPenColor:
                    if (note.penColor == 6) note.penColor = 1;
                    else note.penColor += 1;
                    penColorButton.setImageResource(COLOR_ICONS[note.penColor - 1]);
                    drawingView.setPenColor(TEXT_COLORS[note.penColor - 1]);
                    break;

                // While erasing, the pen button and this button swap icons and the pen colour
                // button is disabled and dimmed. Both steps here keep the change flag as it was
                // before the click, so these clicks never count as unsaved edits.
                case R.id.btnPenEraser:
                    // With drawing disabled, the eraser button offers to clear the drawing instead
                    // of switching modes.
                    if (!drawingEnabled)
                    {
                        clearDrawing();
                        changed = wasChanged;
                    } else
                    {
                        if (drawingView.isEraser())
                        {
                            penButton.setImageResource(R.drawable.btn_p);
                            eraserButton.setImageResource(R.drawable.pen_eraser);
                            penColorButton.setEnabled(true);
                            penColorButton.setAlpha(1f);
                            drawingView.setEraser(false);
                        } else
                        {
                            penButton.setImageResource(R.drawable.btn_e);
                            eraserButton.setImageResource(R.drawable.pen);
                            penColorButton.setEnabled(false);
                            penColorButton.setAlpha(0.3f);
                            drawingView.setEraser(true);
                        }
                        // Toggling eraser mode also closes the pen panel.
                        panelListener.setTarget(penPanel);
                        penPanel.startAnimation(hideAnim);
                        changed = wasChanged;
                    }
                    break;

                case R.id.btnAngle:
                    // Angle and transparency steps keep changed set, so they count as unsaved
                    // edits.
                    cycleAngle();
                    break;

                case R.id.btnLock:
                    // changed is restored before togglePassword, which sets it itself when it
                    // removes a password; adding one sets it in the dialog's OK handler.
                    changed = wasChanged;
                    togglePassword();
                    break;

                case R.id.tvTransparency:
                    cycleTransparency();
                    break;

                default:
                    break;
            }

        }
    };
}
