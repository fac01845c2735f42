/*
 * Extends RecognizerJobs with tests of command and dictation results, exit words, touch gestures,
 * type and timeout settings, and forced start and stop. Each test calls start first, drives the
 * service through hear and fail or the client through call, and checks the logged hooks with
 * expect. sHandled sets what the command and exit hooks answer, which decides whether a result
 * ends recognition or listening resumes. Subclasses supply touch and may override
 * grammarSkipsRegister.
 */
package com.solvodor.glass.voicerecognizer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the activities and views that recognize commands and dictation, on top of those of
 * RecognizerJobs.
 */
public abstract class CommandJobs extends RecognizerJobs {
	/** Whether type 3 starts without registering, as the class under test says. */
	protected boolean grammarSkipsRegister() {
		return true;
	}

	/** Hands the touch event to the client as the device does. */
	protected abstract void touch(MotionEvent event);

	/**
	 * Sends a down, then an up duration ms later, both sharing the down time and offset by dx, dy
	 * from (200, 200). No move events are sent, so these two points alone make the gesture.
	 */
	private void gesture(long duration, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200f, 200f, 0));
		touch(MotionEvent.obtain(down, down + duration, MotionEvent.ACTION_UP, 200f + dx, 200f + dy, 0));
	}

	@Test
	public void commandRecognition() throws Exception {
		start();
		sHandled = false;
		mService.hear("拍照", 0.5f);
		// With sHandled false the result is declined and listening resumes with ready; 0.5f prints
		// as 0.5.
		expect("command 拍照 0.5", "ready");
		sHandled = true;
		mService.hear("拍照", 0.9f);
		// Accepted this time, so commandEnd follows with the result and a null error.
		expect("command 拍照 0.9", "commandEnd 拍照 null");
		call("requestStartRecognize");
		mService.fail("");
		// Two readies: one for the start request and one as listening resumes after the empty
		// error.
		expect("ready", "ready");
		mService.fail("timeout");
		// A named error ends the command with an empty result, so the hook reads "commandEnd", two
		// spaces, then "timeout".
		expect("commandEnd  timeout");
	}

	@Test
	public void exitCommand() throws Exception {
		start();
		mService.hear("exit", 0.8f);
		// An exit word goes to onExit instead of onCommandResult; sHandled is true, so commandEnd
		// follows with the word heard.
		expect("exit 0.8", "commandEnd exit null");
		call("requestStartRecognize");
		mService.hear("退出", 0.7f);
		expect("ready", "exit 0.7", "commandEnd 退出 null");
	}

	@Test
	public void dictationWithCommitWord() throws Exception {
		start();
		call("setType", VoiceRecognizer.REC_TYPE_DICTATION);
		call("setDictationInfo", "标题", "内容", "好了", false);
		// The expectations below show what follows: "好了。" still ends dictation and is left out of
		// the text, while after the restart at the end a bare "好了" is kept as text.
		call("setDictationInfo", "标题", "内容", null, false);
		mService.hear("今天", 0.9f);
		expect("dictation 今天", "ready");
		call("clearDictationResult");
		mService.hear("明天", 0.9f);
		// Clearing drops the text so far and, as the expected hooks show, stops and restarts
		// recording, so the next result starts fresh.
		expect("recordingStop", "ready", "dictation 明天", "ready");
		mService.hear("下雨", 0.9f);
		// Results append with no separator: 明天 then 下雨 gives 明天下雨. The next word, 确定, is likewise
		// just added as text.
		expect("dictation 明天下雨", "ready");
		mService.hear("确定", 0.9f);
		expect("dictation 明天下雨确定", "ready");
		mService.hear("好了。", 0.9f);
		expect("dictationEnd 明天下雨确定 null");
		call("requestStartRecognize");
		mService.hear("好了", 0.9f);
		expect("ready", "dictation 好了", "ready");
	}

	@Test
	public void gestures() throws Exception {
		start();
		gesture(10, 0, 0);
		// Held 10 ms past the long-press timeout without moving, so it counts as a long press, not
		// a tap.
		gesture(ViewConfiguration.getLongPressTimeout() + 10, 0, 0);
		// Moves 200 down and none across, so it is a downward slide.
		gesture(10, 0, 200);
		long time = SystemClock.uptimeMillis();
		// A lone up with no down before it; the expected list gives it no hook.
		touch(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 200f, 200f, 0));
		List<String> hooks = new ArrayList<String>(Arrays.asList("tap", "longPress", "slideDown"));
		// find searches the whole class chain, so the sideways slides are checked only where the
		// client or a superclass declares onSlideLeftEvent.
		if (find("onSlideLeftEvent", 0) != null) {
			gesture(10, -200, 0);
			gesture(10, 200, 0);
			hooks.add("slideLeft");
			hooks.add("slideRight");
		}
		// Compared in order, so the gestures must log their hooks in the order they were sent.
		expect(hooks.toArray(new String[0]));
	}

	@Override
	@Test
	public void manualControl() throws Exception {
		super.manualControl();
		sHandled = false;
		mService.hear("拍照", 1f);
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Two main-looper tasks are run by hand so that the command hook fires before the stop
		// request is made.
		shadowOf(Looper.getMainLooper()).runOneTask();
		call("requestStopRecognize");
		// Only the declined command, printed with 1f as 1.0: neither the stop nor a resumed listen
		// adds a hook.
		expect("command 拍照 1.0");
		call("setType", VoiceRecognizer.REC_TYPE_GRAMMAR);
		call("requestUnRegister");
		call("requestStartRecognize");
		// Unregistered and set to the grammar type, a start request gives ready only where
		// grammarSkipsRegister is false.
		if (grammarSkipsRegister()) {
			expect();
		} else {
			expect("ready");
		}
	}

	@Override
	@Test
	public void settings() throws Exception {
		super.settings();
		assertEquals(true, call("isRecognizerEnabled"));
		call("requestEnableRecognize", false, false);
		assertEquals(false, call("isRecognizerEnabled"));
		// assertNotEquals with false passes on true or on null, so a request that returns nothing
		// still passes.
		assertNotEquals(false, call("requestEnableTTS", true, false));
		assertEquals(true, call("requestEnableClientRecognize", false, false));
		// The service holds parameters as strings, so the flag is read back as "false".
		assertEquals("false", mService.getParameter("client_recog"));
		call("requestSetParameter", "mode", "car");
		assertEquals("car", call("requestGetParameter", "mode"));
		// Checked only where the client declares a method of that name and argument count; the two
		// values reach the service joined by a comma.
		if (find("setRecognizerVADTimeout", 2) != null) {
			assertEquals(true, call("setRecognizerVADTimeout", 3000, 800));
			assertEquals("3000,800", mService.getParameter("vad_timeout"));
		}
		if (find("setRecognizeTimeout", 1) != null) {
			assertEquals(true, call("setRecognizeTimeout", 5000));
			assertEquals("5000", mService.getParameter("recognize_timeout"));
		}
		call("setType", VoiceRecognizer.REC_TYPE_DICTATION);
		assertEquals(VoiceRecognizer.REC_TYPE_DICTATION, call("getType"));
		// An unknown type such as 7 throws. call rethrows the cause, so assertThrows sees
		// IllegalArgumentException rather than InvocationTargetException.
		assertThrows(IllegalArgumentException.class, () -> call("setType", 7));
	}

	@Override
	@Test
	public void statusCallbacks() throws Exception {
		super.statusCallbacks();
		call("requestStartRecognizeForce");
		call("requestStopRecognize");
		call("requestStartRecognizeForce");
		call("requestStopRecognizeImmediate");
		// A plain stop after a forced start gives recordingStop, while the immediate stop gives
		// canceld instead.
		expect("ready", "recordingStop", "ready", "canceld");
	}
}
