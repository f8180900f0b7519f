/*
 * Draws a horizontal bar inside the padding: a grey background plus a filled part whose width is
 * the progress fraction, from 0 to 1. Touches become fractions by measuring the touch x position
 * against the padded width, and each fraction reaches the listener later through post. Reporting a
 * fraction does not change the drawn bar; only setProgress changes mProgress and redraws.
 */
package ralvivex.com.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ralvivex.com.R;

public class ProgressScroller extends View {
	private float mProgress;
	/**
	 * Last fraction sent to the listener, set on each dispatch from a down or a move.
	 */
	private float mPreviousSent;
	private int mColor;
	private int mBgColor;
	private Paint mPaint = new Paint();
	private OnProgressScrollListener mListener;

	public ProgressScroller(Context context) {
		super(context);
		init(context);
	}

	public ProgressScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgressScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Posting queues the callback on the view's message queue, so the listener runs after the
	 * current touch event returns, not inside it.
	 */
	private void dispatchOnProgressScroll(final float progress) {
		post(new Runnable() {
			public void run() {
				mListener.onProgressScroll(progress);
			}
		});
	}

	public float getProgress() {
		return mProgress;
	}

	public void init(Context context) {
		mBgColor = 0xffd0d0d0;
		mColor = context.getResources().getColor(R.color.action_bar);
		mProgress = 0;
	}

	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();

		if (w != 0 && h != 0) {
			int lPadding = getPaddingLeft();
			int tPadding = getPaddingTop();
			int rPadding = getPaddingRight();
			int bPadding = getPaddingBottom();

			// Example: width 220 with padding 10 on each side and progress 0.25 gives a fill 50
			// pixels wide, starting at the left padding.
			int progressWidth = (int) ((w - lPadding - rPadding) * mProgress);
			mPaint.setAntiAlias(false);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mBgColor);
			canvas.drawRect(lPadding, tPadding, w - rPadding, h - bPadding, mPaint);
			mPaint.setColor(mColor);
			canvas.drawRect(lPadding, tPadding, lPadding + progressWidth, h - bPadding, mPaint);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (mListener == null)
			handled = false;
		else {
			int lPadding = getPaddingLeft();
			int rPadding = getPaddingRight();

			int w = getWidth();
			// A down inside the bar claims the gesture, one outside goes to the default handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Example: x 60 with left padding 10 and a padded width of 200 gives 0.25; a touch
				// left of the padding gives a negative value.
				float progress = (event.getX() - lPadding) / (w - lPadding - rPadding);
				if (progress >= 0f && progress <= 1f) {
					handled = true;
					dispatchOnProgressScroll(progress);
					mPreviousSent = progress;
				} else
					handled = super.onTouchEvent(event);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float progress = (event.getX() - lPadding) / (w - lPadding - rPadding);
				// A move is consumed even when its fraction is out of range or too close to the
				// last one, so the gesture stays with this view.
				handled = true;
				// only report moves that differ noticeably from the last reported value
				if (progress >= 0f && progress <= 1f && Math.abs(progress - mPreviousSent) > 0.05f) {
					dispatchOnProgressScroll(progress);
					mPreviousSent = progress;
				}
			} else
				handled = super.onTouchEvent(event);
		}
		return handled;
	}

	public void setOnProgressScrollListener(OnProgressScrollListener listener) {
		mListener = listener;
	}

	public void setProgress(float progress) {
		// Clamps to the range 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0; the listener is not
		// called.
		mProgress = Math.max(0, Math.min(1, progress));
		invalidate();
	}

	/*
	 * Interfaces
	 */
	public interface OnProgressScrollListener {
		void onProgressScroll(float progress);
	}
}
