/*
 * Base activity that drives a voice recognition service for a subclass. Listener callbacks from
 * the service become handler messages and are replayed on the activity's thread. There, command or
 * dictation logic decides whether to restart, end or stop a session, and then calls overridable
 * hooks. When mAutoRecognize is set, the lifecycle methods register and start the recognizer on
 * first window focus and on later resumes, and undo this on pause. Touch events feed a gesture
 * detector whose callbacks map to more hooks, and the request and set methods pass straight
 * through to the shared VoiceRecognizer.
 */
package com.solvodor.glass.voicerecognizer.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.GestureDetector;

import java.util.ArrayList;
import java.util.Locale;

public class VoiceRecognizerActivity extends Activity {
	/**
	 * Read once in onCreate to build the recognizer, so a subclass must set it before calling
	 * super.onCreate. After that, use setType, which updates both this copy and the client.
	 */
	protected int mRecType = VoiceRecognizer.REC_TYPE_COMMAND;
	
	private VoiceRecognizer mVoiceRecognizer = null;
	private GestureDetector mGestureDetector = null;
	private boolean mHasDownEvent = false;
	/**
	 * Last return value of the command or exit hook; for dictation it is always true.
	 * onRecognizeEnd uses it to choose between restarting and ending a command session.
	 */
	private boolean mHandled = false;
	/**
	 * Command mode keeps only the latest result. Dictation appends each result, and the text is
	 * reset to mContent after the dictation ends.
	 */
	private String mRecognizeResult = "";
	/**
	 * True until the first onWindowFocusChanged call. This gives the first automatic start to the
	 * focus change and every later one to onResume.
	 */
	private boolean mFirstGotFocus = true;
	protected boolean mAutoRecognize = true;
	/**
	 * Set after a dictation session ends without a commit or an error, so the next result is
	 * checked against the commit word; mCommited records that the word was heard.
	 */
	boolean mWaitForCommit = false;
	boolean mCommited = false;
	/**
	 * Commit word for dictation; a non-null commit passed to setDictationInfo replaces it.
	 */
	protected String mCommit = "确定";
	protected String mContent = "";
	
	private final int MSG_START_REC = 0;
	private final int MSG_STOP_REC = 1;
	private final int MSG_READY_FOR_SPEAKING = 2;
	private final int MSG_RECORDING_STOP = 3;
	private final int MSG_UPDATE_VOLUME = 4;
	private final int MSG_RST = 5;
	private final int MSG_END = 6;
	private final int MSG_CANCEL = 7;
	
	private final int MSG_WINDOW_FOCUS_CHANGED = 8;
	
	private final int MSG_TTS_BEAGIN = 9;
	private final int MSG_TTS_END = 10;
	private final int MSG_TTS_CANCELED = 11;
	
	private final int MSG_PREEMPTED = 12;
	
	/**
	 * Created on the thread that builds the activity, so every posted listener callback runs there
	 * and changes the state fields one at a time, in order.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_REC:
				mVoiceRecognizer.startRecognize();
				break;
			case MSG_STOP_REC:
				mVoiceRecognizer.stopRecognize();
				break;
			case MSG_READY_FOR_SPEAKING:
				VoiceRecognizerActivity.this.onRecognizeReadyForSpeaking();
				break;
			case MSG_RECORDING_STOP:
				VoiceRecognizerActivity.this.onRecognizeRecordingStop();
				break;
			case MSG_UPDATE_VOLUME:
				VoiceRecognizerActivity.this.onRecognizeUpdateVolume(msg.arg1);
				break;
			// The listener packs result and score into a Bundle because a message carries one
			// object.
			case MSG_RST: {
				Bundle b = (Bundle) msg.obj;
				mHandled = VoiceRecognizerActivity.this.onRecognizeResult(
						b.getString("result"), b.getFloat("score"));
			} break;
			case MSG_END:
				VoiceRecognizerActivity.this.onRecognizeEnd((String) msg.obj);
				break;
			case MSG_CANCEL: {
				VoiceRecognizerActivity.this.onRecognizeCanceld();
			} break;
			case MSG_WINDOW_FOCUS_CHANGED:
				Log.d("sn", "MSG_WINDOW_FOCUS_CHANGED ...");
				// Queued just before MSG_START_REC, so the client is registered before recognition
				// starts.
				mVoiceRecognizer.register();
				break;
			case MSG_TTS_BEAGIN:
				VoiceRecognizerActivity.this.onTTSPlayBegin((String) msg.obj);
				break;
			case MSG_TTS_END:
				VoiceRecognizerActivity.this.onTTSPlayEnd((String) msg.obj);
				break;
			case MSG_TTS_CANCELED:
				VoiceRecognizerActivity.this.onTTSPlayCanceled((String) msg.obj);
				break;
			case MSG_PREEMPTED:
			    VoiceRecognizerActivity.this.onRecognizePreempted();
			    break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener is an instance field initialised before onCreate runs, so it is ready here.
		mVoiceRecognizer = new VoiceRecognizer(mRecType, mMyVoiceRecognizerListener);
		
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Adds the exit word for the device language: the Chinese one for language code zh, the
		// English one otherwise. onRecognizeResult routes either word to onExit.
		if ("zh".equals(language)) {
			mVoiceRecognizer.addRecognizeCommand(VoiceRecognizer.CMD_EXIT_ZH);
		} else {
			mVoiceRecognizer.addRecognizeCommand(VoiceRecognizer.CMD_EXIT_EN);
		}
		
		mGestureDetector = new GestureDetector(this, new MyGestureDetector());
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		
		// A gesture sequence reaches the detector only after its down event was seen. If the
		// detector declines the down, the flag is cleared so the rest of that sequence is ignored,
		// and up or cancel always ends it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mHasDownEvent = true;
		}
		
		// action 20 is a device-specific event that is passed on without a preceding down
		if (mHasDownEvent || event.getAction() == 20) {
			ret = mGestureDetector.onTouchEvent(event);
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN && !ret) {
			mHasDownEvent = false;
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP || 
				event.getAction() == MotionEvent.ACTION_CANCEL) {
			mHasDownEvent = false;
		}
		return ret;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("sn", "onPause ...");
		// Drops pending start and register messages so a queued start cannot run after the pause.
		// In manual mode nothing is stopped here.
		if (mAutoRecognize) {
			mHandler.removeMessages(MSG_START_REC);
			mHandler.removeMessages(MSG_WINDOW_FOCUS_CHANGED);
			mVoiceRecognizer.stopRecognize();
			mVoiceRecognizer.unRegister();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Mirrors onPause for manual mode: when mAutoRecognize is false, the same cleanup happens
		// only here.
		if (!mAutoRecognize) {
			mHandler.removeMessages(MSG_START_REC);
			mHandler.removeMessages(MSG_WINDOW_FOCUS_CHANGED);
			mVoiceRecognizer.stopRecognize();
			mVoiceRecognizer.unRegister();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("sn", "onResume " + mAutoRecognize + " " + mFirstGotFocus);
		// Skipped before the first focus change, which does the first start itself; later resumes
		// restart what onPause stopped.
		if (mAutoRecognize && !mFirstGotFocus) {
			mHandler.sendEmptyMessage(MSG_WINDOW_FOCUS_CHANGED);
			mHandler.sendEmptyMessage(MSG_START_REC);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("sn", "onWindowFocusChanged " + hasFocus);
		if (hasFocus && mAutoRecognize && mFirstGotFocus) {
			mHandler.sendEmptyMessage(MSG_WINDOW_FOCUS_CHANGED);
			mHandler.sendEmptyMessage(MSG_START_REC);
		}
		// Cleared on any focus change, including a loss of focus, so a later focus gain never
		// starts again; restarts then come only from onResume.
		mFirstGotFocus = false;
	}
	
	/**
	 * In dictation while waiting for commit, a result equal to the commit word, or to that word
	 * followed by the ideographic full stop, marks the commit. Any other dictation result clears
	 * the wait, is appended to the text and is reported in full. Dictation always counts as
	 * handled.
	 */
	private final boolean onRecognizeResult(String result, float score) {
		Log.d("sn", "onRecognizeResult " + result + " " + score);
		if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
			String commit = mCommit + "。";
			if (mWaitForCommit && (commit.equals(result) || mCommit.equals(result))) {
				Log.d("sn", "commit ...");
				mCommited = true;
			} else {
				mWaitForCommit = false;
				mRecognizeResult += result;
				onDictationResult(mRecognizeResult);
			}
			return true;
		} else {
			// Command results replace rather than append. An exit word goes to onExit, other
			// results go to onCommandResult, and the caller stores the hook's return value in
			// mHandled.
			mRecognizeResult = result;
			if (result != null && (VoiceRecognizer.CMD_EXIT_ZH.equals(result) ||
					VoiceRecognizer.CMD_EXIT_EN.equals(result))) {
				return onExit(score);
			} else {
				return onCommandResult(result, score);
			}
		}
	}
	
	/**
	 * A null or empty error counts as no error. Dictation trace: the result hello is reported and
	 * the session ends without error, so mWaitForCommit is set and a new session starts. If the
	 * commit word is then heard, the next end calls onDictationEnd with hello and resets the text
	 * to mContent.
	 */
	private final void onRecognizeEnd(String error) {
		boolean hasError = (error != null && !"".equals(error));
		Log.d("VoiceRecognizerActivity", "onRecognizeEnd ..." + mCommited + " " + hasError);
		if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
			if (mCommited || hasError) {
				mCommited = false;
				mWaitForCommit = false;
				onDictationEnd(mRecognizeResult, error);
				mRecognizeResult = mContent;
			} else {
				mWaitForCommit = true;
				mHandler.sendEmptyMessage(MSG_START_REC);
			}
		} else {
			// An unhandled command without an error just restarts listening with a cleared result.
			// A handled command or an error ends the session through onCommandEnd and a stop
			// request, and clears mHandled for the next session.
			if (!mHandled && !hasError) {
				mRecognizeResult = "";
				mHandler.sendEmptyMessage(MSG_START_REC);
			} else {
				onCommandEnd(mRecognizeResult, error);
				mRecognizeResult = "";
				mHandled = false;
				mHandler.sendEmptyMessage(MSG_STOP_REC);
			}
		}
	}
	
	/**
	 * Called from the service side. Each callback only posts a message so the real handling runs
	 * on the handler thread, except onWakeup, which calls its hook directly. Every callback that
	 * returns a boolean returns false.
	 */
	public VoiceRecognizerListener mMyVoiceRecognizerListener = new VoiceRecognizerListener() {
		@Override
		public void onWakeup() throws RemoteException {
			VoiceRecognizerActivity.this.onRecognizeWakeup();
		}

		@Override
		public void onReadyForSpeaking() throws RemoteException {
			mHandler.sendEmptyMessage(MSG_READY_FOR_SPEAKING);
		}

		@Override
		public boolean onResult(String result, float score) throws RemoteException {
			Bundle b = new Bundle();
			b.putString("result", result);
			b.putFloat("score", score);
			mHandler.obtainMessage(MSG_RST, b).sendToTarget();
			return false;
		}

		@Override
		public boolean onEnd(String error) throws RemoteException {
			mHandler.obtainMessage(MSG_END, error).sendToTarget();
			return false;
		}

		@Override
		public void onUpdateVolume(int volume) throws RemoteException {
			mHandler.obtainMessage(MSG_UPDATE_VOLUME, volume, 0).sendToTarget();
		}

		@Override
		public boolean onRecordingStop() throws RemoteException {
			mHandler.sendEmptyMessage(MSG_RECORDING_STOP);
			return false;
		}

		@Override
		public boolean onCanceled() throws RemoteException {
			mHandler.sendEmptyMessage(MSG_CANCEL);
			return false;
		}
        
        @Override
        public void onPreempted() throws RemoteException {
            mHandler.sendEmptyMessage(MSG_PREEMPTED);
        }
		
		@Override
		public void onTTSPlayBegin(String tts) throws RemoteException {
			mHandler.obtainMessage(MSG_TTS_BEAGIN, tts).sendToTarget();
		}
		
		@Override
		public void onTTSPlayEnd(String tts) throws RemoteException {
			mHandler.obtainMessage(MSG_TTS_END, tts).sendToTarget();
		}
		
		@Override
		public void onTTSPlayCanceled(String tts) throws RemoteException {
			mHandler.obtainMessage(MSG_TTS_CANCELED, tts).sendToTarget();
		}
	};
	
	/**
	 * Hook with an empty body, like the other on... hooks below; subclasses override the ones they
	 * need.
	 */
	protected void onRecognizeWakeup() {
	}
	
	protected void onRecognizeReadyForSpeaking() {
	}
	
	protected void onRecognizeRecordingStop() {
	}
	
	protected void onRecognizeUpdateVolume(int volume) {
	}
	
	protected boolean onRecognizeCanceld() {
		return false;
	}
	
	protected void onRecognizePreempted() {
	}
	
	protected void onTTSPlayBegin(String tts) {
		
	}
	
	protected void onTTSPlayEnd(String tts) {
		
	}
	
	protected void onTTSPlayCanceled(String tts) {
		
	}
	
	protected boolean onExit(float score) {
		return false;
	}
	
	protected boolean onCommandResult(String result, float score) {
		return false;
	}
	
	protected void onCommandEnd(String result, String error) {
		
	}
	
	protected void onDictationResult(String result) {
		
	}
	
	protected void onDictationEnd(String result, String error) {
		
	}
	
	/**
	 * Clears the accumulated dictation text and restarts the session, so later results build fresh
	 * text.
	 */
	protected void clearDictationResult() {
		mRecognizeResult = "";
		mVoiceRecognizer.stopRecognize();
		mVoiceRecognizer.startRecognize();
	}
	
	protected void requestRegister() {
		mVoiceRecognizer.register();
	}
	
	protected void requestUnRegister() {
		mVoiceRecognizer.unRegister();
	}
	
	/**
	 * Grammar-type clients start without registering; every other type registers first.
	 */
	protected void requestStartRecognize() {
	    if (mRecType != VoiceRecognizer.REC_TYPE_GRAMMAR) {
	        mVoiceRecognizer.register();
	    }
	    mVoiceRecognizer.startRecognize();
	}
	
	protected void requestStartRecognizeForce() {
		mVoiceRecognizer.register();
		mVoiceRecognizer.startRecognizeForce();
	}
	
	protected void requestStopRecognize() {
		// Removes a start queued by onRecognizeEnd so it cannot undo this stop.
		mHandler.removeMessages(MSG_START_REC);
		mVoiceRecognizer.stopRecognize();
	}
	
	protected void requestStopRecognizeImmediate() {
		mHandler.removeMessages(MSG_START_REC);
		mVoiceRecognizer.stopRecognizeImmediate();
	}
	
	protected void requestPlayTTS(String tts) {
		mVoiceRecognizer.playTTS(tts);
	}
	
	protected void requestPlayTTS(String tts, boolean canBePreempted) {
		mVoiceRecognizer.playTTS(tts, canBePreempted);
	}
	
	protected void requestStopTTS() {
		mVoiceRecognizer.stopTTS();
	}
	
	protected boolean requestSetParameter(String key, String value) {
		return mVoiceRecognizer.setParameter(key, value);
	}
	
	protected boolean requestEnableRecognize(boolean enable, boolean showUI) {
		return mVoiceRecognizer.enableRecognize(enable, showUI);
	}
	
	protected boolean requestEnableTTS(boolean enable, boolean showUI) {
		return mVoiceRecognizer.enableTTS(enable, showUI);
	}
	
	protected boolean requestEnableClientRecognize(boolean enable, boolean showUI) {
		return mVoiceRecognizer.enableClientRecognize(enable, showUI);
	}
	
	protected String requestGetParameter(String key){
		return mVoiceRecognizer.getParameter(key);
	}
	
	protected boolean isRecognizerEnabled() {
		return mVoiceRecognizer.isRecognizerEnabled();
	}
	
	protected boolean setRecognizerVADTimeout(int frontTime, int backTime) {
		return mVoiceRecognizer.setVADTimeout(frontTime, backTime);
	}
	
	/**
	 * Each gesture hook defaults to true, so a recognized gesture counts as consumed unless a
	 * subclass says otherwise.
	 */
	protected boolean onTapEvent() {
		return true;
	}
	
	protected boolean onSlideDonwEvent() {
		return true;
	}
	
	protected boolean onLongPressEvent() {
		return true;
	}
	
	protected boolean onSlideLeftEvent() {
		return true;
	}
	
	protected boolean onSlideRightEvent() {
		return true;
	}
	
	/**
	 * Maps the device gesture callbacks onto the overridable hooks and ignores their fromPhone
	 * flag.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		public boolean onTap(boolean fromPhone) {
			return onTapEvent();
		}
		
		public boolean onSlideDown(boolean fromPhone) {
			return onSlideDonwEvent();
		}
		
		public boolean onLongPress(boolean fromPhone) {
			return onLongPressEvent();
		}
		
		public boolean onSlideLeft(boolean fromPhone) {
			return onSlideLeftEvent();
		}
		
		public boolean onSlideRight(boolean fromPhone) {
			return onSlideRightEvent();
		}
	}
	
	protected void setAppName(String appName) {
		mVoiceRecognizer.setAppName(appName);
	}
	
	protected void setRecognizeCommands(ArrayList<String> cmds) {
		mVoiceRecognizer.setRecognizeCommands(cmds);
	}
	
	protected void addRecognizeCommand(String cmd) {
		mVoiceRecognizer.addRecognizeCommand(cmd);
	}
	
	protected void addRecognizeCommands(ArrayList<String> cmds) {
		mVoiceRecognizer.addRecognizeCommands(cmds);
	}
	
	protected void setRecognizeDisplayCommands(ArrayList<String> cmds) {
		mVoiceRecognizer.setRecognizeDisplayCommands(cmds);
	}
	
	protected void addRecognizeDisplayCommand(String cmd) {
		mVoiceRecognizer.addRecognizeDisplayCommand(cmd);
	}
	
	protected void addRecognizeDisplayCommands(ArrayList<String> cmds) {
		mVoiceRecognizer.addRecognizeDisplayCommands(cmds);
	}
	
	protected void setRecognizeDisplayStr(String str) {
		mVoiceRecognizer.setRecognizeDisplayStr(str);
	}
	
	/**
	 * Sets the application's own icon.
	 */
	@Deprecated
	protected void setAppIcon(int icon) {
		mVoiceRecognizer.setAppIcon(icon);
	}
	
	/**
	 * showing the message of recognizing.
	 * @param showWidget - true/false
	 */
	protected void setShowWidget(boolean showWidget) {
		mVoiceRecognizer.setShowWidget(showWidget);
	}
	
	/**
	 * 
	 * @detail use timeout if eq true.
	 * @param useTimeout - true/false
	 */
	protected void setUseTimeout(boolean useTimeout) {
		mVoiceRecognizer.setUseTimeout(useTimeout);
	}
	
	/**
	 * Keeps the local copy, which drives result and end handling, in step with the client type.
	 * The recognizer throws for values other than its four types.
	 */
	protected void setType(int type) {
		mRecType = type;
		mVoiceRecognizer.setType(type);
	}
	
	protected int getType() {
		return mRecType;
	}
	
	/**
	 * A null commit keeps the current commit word here but is still passed on to the recognizer.
	 */
	public void setDictationInfo(String title, String subTitle, String commit, boolean customLayout) {
		if (commit != null) {
			mCommit = commit;
		}
		mVoiceRecognizer.setDictationInfo(title, subTitle, commit, customLayout);
	}
	
	public void setGrammar(String grammar) {
		mVoiceRecognizer.setGrammar(grammar);
	}
}
