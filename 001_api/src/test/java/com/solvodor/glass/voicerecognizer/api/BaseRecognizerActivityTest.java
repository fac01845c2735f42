/*
 * Runs the shared RecognizerJobs against BaseRecognizerActivity through Recording, a subclass
 * whose every status and speech hook logs its name and argument through hook. start builds the
 * activity with Robolectric, asks it by name to start recognizing and waits for the ready hook.
 * statusCallbacks then also drives the activity's own listener directly.
 */
package com.solvodor.glass.voicerecognizer.api;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BaseRecognizerActivityTest extends RecognizerJobs {
	public static class Recording extends BaseRecognizerActivity {
		@Override protected void onRecognizeWakeup() { hook("wakeup"); }
		@Override protected void onRecognizeReadyForSpeaking() { hook("ready"); }
		@Override protected void onRecognizeRecordingStop() { hook("recordingStop"); }
		@Override protected void onRecognizeUpdateVolume(int volume) { hook("volume " + volume); }
		/**
		 * Answers with whatever sHandled holds, which setUp resets to true before each test.
		 */
		@Override protected boolean onRecognizeCanceld() { return hook("canceld"); }
		@Override protected void onRecognizePreempted() { hook("preempted"); }
		@Override protected void onTTSPlayBegin(String tts) { hook("ttsBegin " + tts); }
		@Override protected void onTTSPlayEnd(String tts) { hook("ttsEnd " + tts); }
		@Override protected void onTTSPlayCanceled(String tts) { hook("ttsCanceled " + tts); }
	}

	@Override
	protected void start() throws Exception {
		mClient = Robolectric.buildActivity(Recording.class).setup().get();
		call("requestStartRecognize");
		expect("ready");
	}

	/** The class has no stop requests: the device stops it through its listener. */
	@Override
	@Test
	public void statusCallbacks() throws Exception {
		super.statusCallbacks();
		// super.statusCallbacks has already run start, so mClient holds the Recording built there
		// and the cast holds.
		Recording activity = (Recording) mClient;
		activity.mMyVoiceRecognizerListener.onRecordingStop();
		activity.mMyVoiceRecognizerListener.onCanceled();
		// Exact and ordered: the two listener calls must give just these two hooks.
		expect("recordingStop", "canceld");
	}
}
