/*
 * Adds to CommandJobs the jobs for views. start builds a plain activity with Robolectric as host,
 * sets a recording view as its content and draws it once, after which a ready hook is expected.
 * Touches go to the view's dispatchTouchEvent. The lifecycle test detaches and reattaches the
 * view, toggles the screen state and builds a second view with auto start turned off.
 */
package com.solvodor.glass.voicerecognizer.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The jobs of the views, which start recognizing at their first draw. Each is shown as the content
 * of a plain activity.
 */
public abstract class ViewJobs extends CommandJobs {
	private Activity mHost;

	/** A recording subclass of the view under test. */
	protected abstract View create(Context context);

	/** Makes the view the host's content and draws it once. */
	private View show(View view) {
		mHost.setContentView(view);
		// A 1×1 bitmap gives the smallest canvas; only the call to draw matters here, not what
		// gets painted.
		view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		return view;
	}

	@Override
	protected void start() {
		mHost = Robolectric.buildActivity(Activity.class).setup().get();
		mClient = show(create(mHost));
		expect("ready");
	}

	@Override
	protected void touch(MotionEvent event) {
		((View) mClient).dispatchTouchEvent(event);
	}

	@Test
	public void autoStartAndLifecycle() throws Exception {
		start();
		View view = (View) mClient;
		((ViewGroup) view.getParent()).removeView(view);
		mService.hear("拍照", 1f);
		// Once the view is removed from its parent, a heard command gives only recordingStop.
		expect("recordingStop");
		show(view);
		expect("ready");
		call("onScreenStateChanged", 0);
		mService.hear("拍照", 1f);
		// Screen state 0 silences the view: even a heard command gives no hook.
		expect();
		call("onScreenStateChanged", 1);
		// Screen state 1 brings ready back.
		expect("ready");
		mClient = create(mHost);
		// Turned off before the first draw, so showing this second view must not start it.
		call("setAutoRecognize", false);
		show((View) mClient);
		mService.hear("拍照", 1f);
		// A heard command then gives only recordingStop, with no ready and no command hook.
		expect("recordingStop");
	}

	@Test
	public void initCommitStateEndsDictationAtFirstEnd() throws Exception {
		start();
		call("setType", VoiceRecognizer.REC_TYPE_DICTATION);
		call("initCommitState");
		mService.hear("今天", 1f);
		// After initCommitState the first result ends dictation at once, with that text and a null
		// error.
		expect("dictation 今天", "dictationEnd 今天 null");
	}
}
