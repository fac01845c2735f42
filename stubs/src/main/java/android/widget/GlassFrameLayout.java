/*
 * Stands in for the glass device's firmware: its frame layout, which is told the gesture listener
 * of the view it holds.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GlassFrameLayout extends FrameLayout {
	private GestureDetector.SimpleOnGestureListener mSimpleGesture;

	public GlassFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSimpleGesture(GestureDetector.SimpleOnGestureListener listener) {
		mSimpleGesture = listener;
	}
}
