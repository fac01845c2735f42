/*
 * Stands in for the glass device's firmware: its touchpad gesture detector, which turns a
 * down/up stream into a tap, a long press or a slide and hands it to a SimpleOnGestureListener.
 * Every gesture is taken as made on the glass itself (fromPhone false).
 */
package android.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class GestureDetector {
	private final SimpleOnGestureListener mListener;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private long mDownTime;

	public GestureDetector(Context context, SimpleOnGestureListener listener) {
		mListener = listener;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mDownTime = event.getEventTime();
			return true;
		case MotionEvent.ACTION_MOVE:
			return true;
		case MotionEvent.ACTION_UP:
			return onUp(event.getX() - mDownX, event.getY() - mDownY, event.getEventTime() - mDownTime);
		default:
			return false;
		}
	}

	private boolean onUp(float dx, float dy, long held) {
		if (dx * dx + dy * dy <= mTouchSlop * mTouchSlop) {
			if (held >= ViewConfiguration.getLongPressTimeout()) {
				return mListener.onLongPress(false);
			}
			return mListener.onTap(false);
		}
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx < 0 ? mListener.onSlideLeft(false) : mListener.onSlideRight(false);
		}
		return dy > 0 && mListener.onSlideDown(false);
	}

	public static class SimpleOnGestureListener {
		public boolean onTap(boolean fromPhone) {
			return false;
		}

		public boolean onSlideDown(boolean fromPhone) {
			return false;
		}

		public boolean onLongPress(boolean fromPhone) {
			return false;
		}

		public boolean onSlideLeft(boolean fromPhone) {
			return false;
		}

		public boolean onSlideRight(boolean fromPhone) {
			return false;
		}
	}
}
