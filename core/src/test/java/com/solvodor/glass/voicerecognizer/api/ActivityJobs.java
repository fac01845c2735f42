/*
 * Adds to CommandJobs the jobs for activities that start recognizing on their own. launch sets
 * sAuto, builds and sets up the activity with Robolectric, gives it window focus and stores it in
 * mClient. Both start and the lifecycle test go through launch. Touches go to the activity's
 * dispatchTouchEvent.
 */
package com.solvodor.glass.voicerecognizer.api;

import android.app.Activity;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The jobs of the activities that start recognizing by themselves. Their recording subclass takes
 * mAutoRecognize from sAuto.
 */
public abstract class ActivityJobs extends CommandJobs {
	/**
	 * Static because each Recording reads it in an instance initializer during construction, so it
	 * must be set before every build.
	 */
	static boolean sAuto;

	/** The recording subclass of the activity under test. */
	protected abstract Class<? extends Activity> type();

	private ActivityController<? extends Activity> launch(boolean auto) {
		sAuto = auto;
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type()).setup();
		// Sent after setup, so every launched activity has focus before the first expect.
		controller.windowFocusChanged(true);
		mClient = controller.get();
		return controller;
	}

	@Override
	protected void start() {
		launch(true);
		expect("ready");
	}

	@Override
	protected void touch(MotionEvent event) {
		((Activity) mClient).dispatchTouchEvent(event);
	}

	@Test
	public void autoStartAndLifecycle() throws Exception {
		ActivityController<? extends Activity> auto = launch(true);
		expect("ready");
		auto.pause();
		mService.hear("拍照", 1f);
		// While paused, a heard command gives only recordingStop, with no command hook.
		expect("recordingStop");
		auto.resume();
		expect("ready");
		auto.pause().stop().destroy();
		expect("recordingStop");
		ActivityController<? extends Activity> manual = launch(false);
		// With auto start off, launching alone gives no hook.
		expect();
		call("requestStartRecognize");
		manual.pause();
		// The ready from the start request still shows up here, though the activity was paused in
		// between.
		expect("ready");
		manual.stop().destroy();
		mService.hear("拍照", 1f);
		expect("recordingStop");
	}

	@Test
	public void dictationEndsOnError() throws Exception {
		start();
		call("setType", VoiceRecognizer.REC_TYPE_DICTATION);
		mService.hear("今天", 0.9f);
		expect("dictation 今天", "ready");
		// An empty error only resumes listening, giving ready. A named error ends dictation with
		// the text so far, here 今天, and that error.
		mService.fail("");
		expect("ready");
		mService.fail("network");
		expect("dictationEnd 今天 network");
	}
}
