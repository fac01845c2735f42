/*
 * Runs ActivityJobs, CommandJobs and RecognizerJobs against VoiceRecognizerFragmentActivity
 * through Recording. Recording logs every hook with its arguments through hook and answers with
 * sHandled. grammarSkipsRegister stays at its default of true, so manualControl expects no hook
 * when the grammar type is started after unregistering.
 */
package com.solvodor.glass.voicerecognizer.api;

import android.app.Activity;

public class VoiceRecognizerFragmentActivityTest extends ActivityJobs {
	public static class Recording extends VoiceRecognizerFragmentActivity {
		{
			// Copied from sAuto as each instance is built, so launch(false) gives an activity that
			// waits for an explicit start request.
			mAutoRecognize = sAuto;
		}

		@Override protected void onRecognizeWakeup() { hook("wakeup"); }
		@Override protected void onRecognizeReadyForSpeaking() { hook("ready"); }
		@Override protected void onRecognizeRecordingStop() { hook("recordingStop"); }
		@Override protected void onRecognizeUpdateVolume(int volume) { hook("volume " + volume); }
		@Override protected boolean onRecognizeCanceld() { return hook("canceld"); }
		@Override protected void onRecognizePreempted() { hook("preempted"); }
		@Override protected void onTTSPlayBegin(String tts) { hook("ttsBegin " + tts); }
		@Override protected void onTTSPlayEnd(String tts) { hook("ttsEnd " + tts); }
		@Override protected void onTTSPlayCanceled(String tts) { hook("ttsCanceled " + tts); }
		@Override protected boolean onExit(float score) { return hook("exit " + score); }
		@Override protected boolean onCommandResult(String result, float score) { return hook("command " + result + " " + score); }
		@Override protected void onCommandEnd(String result, String error) { hook("commandEnd " + result + " " + error); }
		@Override protected void onDictationResult(String result) { hook("dictation " + result); }
		@Override protected void onDictationEnd(String result, String error) { hook("dictationEnd " + result + " " + error); }
		@Override protected boolean onTapEvent() { return hook("tap"); }
		@Override protected boolean onSlideDonwEvent() { return hook("slideDown"); }
		@Override protected boolean onLongPressEvent() { return hook("longPress"); }
		/**
		 * Declaring this lets CommandJobs.gestures find onSlideLeftEvent by reflection and also
		 * check the two sideways slides.
		 */
		@Override protected boolean onSlideLeftEvent() { return hook("slideLeft"); }
		@Override protected boolean onSlideRightEvent() { return hook("slideRight"); }
	}

	@Override
	protected Class<? extends Activity> type() {
		return Recording.class;
	}
}
