/*
 * Finger-drawing canvas laid over an optional background bitmap. Touch events build a smoothed
 * path, which becomes a Stroke with its paint on release. strokes and redoStrokes act as undo/redo
 * stacks, and local "undoavail", "noundo" and "draw" broadcasts tell listeners when undo becomes
 * possible, stops being possible, or a stroke begins. Pen colour, thickness and eraser mode take
 * effect through updatePaint, which replaces penPaint so that finished strokes keep their old
 * paint.
 */
package com.obbelix.widget.stickynotes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obbelix.widget.stickynotes.views.SPaint;
import com.obbelix.widget.stickynotes.views.SPath;
import com.obbelix.widget.stickynotes.views.Stroke;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawingView extends AppCompatImageView {

	public int width;
	public int height;
	Context context;
	private float lastX;
	private float lastY;
	private List<Stroke> strokes = new ArrayList<>();
	/**
	 * Undone strokes go here; redo pops from its end, and any newly finished stroke clears it.
	 */
	private List<Stroke> redoStrokes = new ArrayList<>();
	private SPath currentPath;
	private SPaint penPaint;
	private boolean eraser;
	/**
	 * Cleared by a second pointer and reset on the next ACTION_DOWN, so multi-finger gestures add
	 * no stroke.
	 */
	private boolean singleFingerTouch = true;
	private int penThickness;
	private int penColor;
	/**
	 * True from touch-down until the first accepted move, so an unmoved touch is recorded as a
	 * dot.
	 */
	private boolean drawing;
	private boolean drawn;
	private boolean hasBackgroundBitmap = false;
	/**
	 * When set, the next onSizeChanged leaves width and height unchanged and only clears this
	 * flag.
	 */
	private boolean bgChanged;

	public DrawingView(Context context) {
		super(context);
		initialize(context);
	}

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public DrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {
		this.context = context;

		currentPath = new SPath();

		hasBackgroundBitmap = false;
		eraser = false;
		drawn = false;
		bgChanged = false;
		penThickness = 4;
		penColor = Color.BLACK;
		updatePaint(false);
		// Sets a software layer once, and every stroke, including eraser strokes using CLEAR mode,
		// is drawn into it.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}


	private void startStroke(float x, float y) {
		currentPath.reset();
		currentPath.moveTo(x, y);
		lastX = x;
		lastY = y;
		drawing = true;
	}

	private void extendStroke(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		// Moves under 4px on both axes are dropped. From (10,10), a move to (12,13) is ignored,
		// while (15,10) adds a curve ending at the midpoint (12.5,10).
		if (dx >= 4f || dy >= 4f) {
			// Uses the previous point as control and the midpoint as end, which smooths corners
			// between samples.
			currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
			drawing = false;
		}
	}

	private void finishStroke(float x, float y) {
		drawn = true;
		// A new stroke ends the redo history.
		redoStrokes.clear();
		// Eraser dots use the full thickness as radius, pen dots half of it: thickness 4 gives an
		// eraser dot of radius 4 and a pen dot of radius 2.
		if (drawing) {
			// A touch without movement leaves a dot
			SPaint paint = new SPaint();
			paint.setColor(penColor);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			float rad;
			if (isEraser()) {
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				rad = (float) penThickness;
			} else {
				paint.setXfermode(null);
				rad = (float) penThickness / 2f;
			}
			currentPath.addCircle(x, y, rad, Path.Direction.CW);
			strokes.add(new Stroke(currentPath, paint));
			// A fresh path is required because startStroke resets currentPath, which would
			// otherwise wipe the stroke just stored.
			currentPath = new SPath();
			// Broadcast only on the 0-to-1 transition, so listeners hear once that undo became
			// possible.
			if (strokes.size() == 1) LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("undoavail"));
		} else {
			// Ends at the last accepted move point, not the lift point, so a final sub-4px
			// movement is dropped.
			currentPath.lineTo(lastX, lastY);
			// Stores penPaint by reference. This is only safe because updatePaint always builds a
			// new SPaint instead of changing this one.
			strokes.add(new Stroke(currentPath, penPaint));
			if (strokes.size() == 1) LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("undoavail"));
			currentPath = new SPath();
		}
	}

	public boolean isEraser() {
		return eraser;
	}

	public boolean canUndo() {
		return strokes.size() > 0;
	}

	public void redo() {
		if (redoStrokes.size() > 0) {
			strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
			if (strokes.size() == 1) LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("undoavail"));
			invalidate();
		}
	}

	public void undo() {
		// Checked before removal: undoing the only stroke announces that no undo remains.
		if (strokes.size() == 1) LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("noundo"));
		if (strokes.size() > 0) {
			redoStrokes.add(strokes.remove(strokes.size() - 1));
			invalidate();
		}
	}

	public Bitmap getDCache() {
		if (strokes.size() > 0) return getDrawingCache();
		else return null;
	}

	/**
	 * Java-serializes the whole stroke list, so Stroke and its path and paint must be
	 * Serializable; an IOException yields null.
	 */
	public byte[] getStrokesDataOld() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(strokes);
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Stroke s : strokes) {
			canvas.drawPath(s.getPath(), s.getPaint());
		}
		// Draws the in-progress path last, on top of the finished strokes, with the current pen
		// paint.
		canvas.drawPath(currentPath, penPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!bgChanged) {
			width = w;
			height = h;
		} else bgChanged = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Masks off the pointer index bits so secondary-pointer events match ACTION_POINTER_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				singleFingerTouch = true;
				startStroke(x, y);
				invalidate();
				// Sent on every touch-down, before any stroke is finished.
				LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("draw"));
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				singleFingerTouch = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (singleFingerTouch && event.getPointerCount() == 1) {
					extendStroke(x, y);
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (singleFingerTouch) {
					// Only the single-finger case records a stroke; after a second finger, the
					// lift adds nothing.
					finishStroke(event.getX(), event.getY());
					invalidate();
				}
				break;
			default:
		}

		return true;
	}

	public void setBgChanged(boolean b) {
		bgChanged = b;
	}

	public void setEraser(boolean eraser) {
		this.eraser = eraser;
		updatePaint(eraser);
	}

	public void setPenColor(int penColor) {
		this.penColor = penColor;
		updatePaint(this.eraser);
	}

	public void setPenThickness(int penThickness) {
		this.penThickness = penThickness;
		updatePaint(this.eraser);
	}

	private void updatePaint(boolean eraser) {
		penPaint = new SPaint();
		penPaint.setAntiAlias(true);
		penPaint.setDither(true);
		penPaint.setColor(penColor);
		penPaint.setStyle(Paint.Style.STROKE);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		if (eraser) {
			// Eraser strokes are three times the pen thickness and clear pixels rather than paint
			// them.
			penPaint.setStrokeWidth(penThickness * 3);
			penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			penPaint.setStrokeWidth(penThickness);
			penPaint.setXfermode(null);
		}
	}

	public boolean isDrawn() {
		return drawn;
	}

	public void setBackgroundBitmap(Bitmap bg) {
		if (bg == null) return;
		setImageBitmap(bg);
		hasBackgroundBitmap = true;
	}

	public boolean hasContent() {
		return strokes.size() > 0 || hasBackgroundBitmap;
	}

	public void clearDrawing() {
		setImageBitmap(null);
		hasBackgroundBitmap = false;
		strokes.clear();
		redoStrokes.clear();
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("noundo"));
		// Clearing counts as a change, so isDrawn reports true afterwards.
		drawn = true;
		// Replays the stored size, which re-saves width and height or, if bgChanged is set, just
		// clears that flag.
		onSizeChanged(width, height, width, height);
		invalidate();
	}
}
