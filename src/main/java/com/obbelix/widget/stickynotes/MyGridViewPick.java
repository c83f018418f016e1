/*
 * A GridView turned by -90 degrees and sized exactly from the static getters of
 * ActivityWidgetPick, painted over a translucent grey fill, with a vertical overscroll allowance
 * that shrinks once touch input stops. All three constructors end in init, which stores the screen
 * width, grid height and side margin used by both the pivot and onMeasure. overScrollBy shares
 * scrollStartTime across calls, so the fade is timed from the most recent touch-driven call.
 */
package com.obbelix.widget.stickynotes;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.GridView;

public class MyGridViewPick extends GridView {
	private int overScrollRange;
	private long scrollStartTime;
	private int animDuration;
	private TimeInterpolator interpolator;
	private Paint paint;
	private int sideMargin;
	private int screenWidth;
	private int gridHeight;
	
	public MyGridViewPick(Context context) {
	    this(context, null);
	}

	public MyGridViewPick(Context context, AttributeSet attrs) {
	    // The view itself is built on a ThemedContextWrapper around the caller's context; init
	    // receives the caller's context unchanged.
	    super(new ThemedContextWrapper(context), attrs);
        init(context, attrs, 0);
    }

	public MyGridViewPick(Context context, AttributeSet attrs, int defStyle) {
	    super(new ThemedContextWrapper(context), attrs, defStyle);
	    init(context, attrs, defStyle);
    }
	
	public void init(Context context, AttributeSet attrs, int defStyle) {
		paint = new Paint();
		paint.setColor(Color.parseColor("#f2999999"));
		paint.setStyle(Paint.Style.FILL);
		
		screenWidth = ActivityWidgetPick.getScreenWidth();
		gridHeight = ActivityWidgetPick.getGridHeight();
		sideMargin = ActivityWidgetPick.getSideMargin();
		
		// Both pivot coordinates equal half the measured width, e.g. screenWidth 720 with
		// sideMargin 32 gives 360 - 16 = 344 for each.
		setPivotX(screenWidth/2 - sideMargin/2);
		setPivotY(screenWidth/2 - sideMargin/2);
		setRotation(-90);
		
		final int SCROLL_DAMPING = 3;
		int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		// The allowance at the moment of release is a third of the display height in pixels, e.g.
		// 2400 / 3 = 800.
		overScrollRange = screenHeight / SCROLL_DAMPING;
		
		animDuration = getContext().getResources().getInteger( android.R.integer.config_mediumAnimTime );
		interpolator = new DecelerateInterpolator();
	}
	
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		
		int newOverScrollRange = overScrollRange;
		
        // Touch resets the start time. Flings get an allowance that falls from full to 0 within
        // animDuration; the time ratio is capped at 1, so pct stays at 1 and the allowance at 0.
        if(isTouchEvent) {
        	scrollStartTime = AnimationUtils.currentAnimationTimeMillis();
        }else {
	        long delta = AnimationUtils.currentAnimationTimeMillis() - scrollStartTime;
	        // Example: 100 ms into a 400 ms fade, the ratio 0.25 becomes 1-(0.75)^2 = 0.4375
	        // through the decelerating curve, so an 800 px allowance drops to (int)(800 - 350) =
	        // 450.
	        float pct = interpolator.getInterpolation(Math.min((float)delta/(float)animDuration, 1f));
	        float pct2 = pct > 1 ? 1 : pct;
	        
	        int oscroll = (int) (newOverScrollRange - pct2 * newOverScrollRange);
	        int tmpscroll = (oscroll >= 0 ? oscroll : 0);
	        newOverScrollRange = tmpscroll <= overScrollRange ? tmpscroll : maxOverScrollY;
        }
        
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, newOverScrollRange, isTouchEvent);
    }
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Filling the view's whole bounds before super.dispatchDraw puts the grey backdrop under
		// all child cells.
		Rect rect = new Rect(0, 0, getWidth(), getHeight());
				
		canvas.drawRect(rect, paint);
		
		super.dispatchDraw(canvas);
	}
	
	@Override
	public int getSolidColor(){
		// Opaque black is given as the solid colour the framework relies on for fading edges.
		return Color.parseColor("#000000");
	}
	
	@Override    
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// The parent's specs are discarded: height is forced to gridHeight and width to
		// screenWidth - sideMargin, both EXACTLY, measured before rotation.
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(gridHeight, View.MeasureSpec.EXACTLY);
		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth - sideMargin, View.MeasureSpec.EXACTLY);
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
