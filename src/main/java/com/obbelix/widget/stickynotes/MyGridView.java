/*
 * A GridView turned by -90 degrees about a pivot taken from the screen width, sized exactly from
 * ActivityLauncher's static getters and drawn over a translucent grey fill. Its vertical
 * overscroll allowance fades after touch input stops. Every constructor reaches init once the
 * superclass exists, and init stores the sizes that the pivot and onMeasure use later.
 * overScrollBy keeps scrollStartTime between calls: touch calls set it and non-touch calls measure
 * the fade from it.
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

public class MyGridView extends GridView {
	private int overScrollRange;
	private long scrollStartTime;
	private int animDuration;
	private TimeInterpolator interpolator;
	private Paint paint;
	private int sideMargin;
	private int screenWidth;
	private int gridHeight;
	
	public MyGridView(Context context) {
	    this(context, null);
	}

	public MyGridView(Context context, AttributeSet attrs) {
	    // The superclass gets the context wrapped in ThemedContextWrapper, while init is handed
	    // the unwrapped one.
	    super(new ThemedContextWrapper(context), attrs);
        init(context, attrs, 0);
    }

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
	    super(new ThemedContextWrapper(context), attrs, defStyle);
	    init(context, attrs, defStyle);
    }
	
	public void init(Context context, AttributeSet attrs, int defStyle) {
		paint = new Paint();
		paint.setColor(Color.parseColor("#f2999999"));
		paint.setStyle(Paint.Style.FILL);
		
		screenWidth = ActivityLauncher.getScreenWidth();
		gridHeight = ActivityLauncher.getGridHeight();
		sideMargin = ActivityLauncher.getSideMargin();
		
		// The pivot sits half the measured width in from both the left and top edges, e.g.
		// screenWidth 1080 and sideMargin 40 give (520, 520).
		setPivotX(screenWidth/2 - sideMargin/2);
		setPivotY(screenWidth/2 - sideMargin/2);
		setRotation(-90);
		
		final int SCROLL_DAMPING = 3;
		int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		// The full allowance is a third of the display height, e.g. 1920 / 3 = 640 px.
		overScrollRange = screenHeight / SCROLL_DAMPING;
		
		animDuration = getContext().getResources().getInteger( android.R.integer.config_mediumAnimTime );
		interpolator = new DecelerateInterpolator();
	}
	
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		
		int newOverScrollRange = overScrollRange;
		
        // A touch restarts the clock. Later non-touch scrolling shrinks the allowance from
        // overScrollRange down to 0 over animDuration along a decelerating curve, then stays 0.
        if(isTouchEvent) {
        	scrollStartTime = AnimationUtils.currentAnimationTimeMillis();
        }else {
	        long delta = AnimationUtils.currentAnimationTimeMillis() - scrollStartTime;
	        // Worked case: animDuration 400 ms and 200 ms since the last touch give a ratio of
	        // 0.5, which DecelerateInterpolator's default curve 1-(1-t)^2 turns into 0.75, so a
	        // 640 px allowance becomes 640 - 480 = 160.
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
		// The rectangle covers the view's own bounds and is filled before the children are drawn,
		// so the grey lies behind every item.
		Rect rect = new Rect(0, 0, getWidth(), getHeight());
				
		canvas.drawRect(rect, paint);
		
		super.dispatchDraw(canvas);
	}
	
	@Override
	public int getSolidColor(){
		// Opaque black is reported as the view's solid colour, which the framework uses when
		// drawing fading edges.
		return Color.parseColor("#000000");
	}
	
	@Override    
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Both incoming specs are replaced, so the parent's limits are ignored and the grid
		// measures exactly (screenWidth - sideMargin) by gridHeight before its rotation is
		// applied.
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(gridHeight, View.MeasureSpec.EXACTLY);
		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth - sideMargin, View.MeasureSpec.EXACTLY);
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
