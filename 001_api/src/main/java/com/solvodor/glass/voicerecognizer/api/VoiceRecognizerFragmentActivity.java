/*
 * Base activity that connects a voice recognizer service to overridable hooks for command
 * recognition and for dictation. Binder listener callbacks post messages to mHandler, which runs
 * the matching hook on the activity's thread or starts and stops the recognizer. Results and
 * session ends pass through onRecognizeResult and onRecognizeEnd. These share mRecognizeResult,
 * mHandled, mWaitForCommit and mCommited to decide whether to restart listening or to finish. With
 * mAutoRecognize set, the first window focus or a later resume posts a register and then a start,
 * and onPause stops and unregisters. mRecType is read when onCreate builds the VoiceRecognizer, so
 * a subclass that assigns the field directly must do so before super.onCreate.
 */
package com.solvodor.glass.voicerecognizer.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.GestureDetector;

import java.util.ArrayList;
import java.util.Locale;

public class VoiceRecognizerFragmentActivity extends FragmentActivity {

	/**
	 * Package-private log tag, shared with other classes in this package.
	 */
	static final String TAG = "sn";
	/**
	 * mRecType is compared only against TYPE_DICTATION and TYPE_COMMON_ONESHOT; any other value
	 * takes the command path.
	 */
	private static final int TYPE_COMMON = 0;	// 命令识别
	private static final int TYPE_DICTATION = 1;	// 听写
	private static final int TYPE_COMMON_ONESHOT = 3;	// 单次命令识别

	protected int mRecType = TYPE_COMMON;

	private VoiceRecognizer mVoiceRecognizer = null;

	private GestureDetector mGestureDetector = null;
	/**
	 * True from an ACTION_DOWN that the gesture detector accepted until the next up or cancel;
	 * gates which touch events reach the detector.
	 */
	private boolean mHasDownEvent = false;
	/**
	 * Return value of the last onRecognizeResult; in command mode, onRecognizeEnd reads it to
	 * choose between stopping and restarting.
	 */
	private boolean mHandled = false;
	/**
	 * In dictation this accumulates every segment of the session; in command mode it holds only
	 * the latest result.
	 */
	private String mRecognizeResult = "";
	/**
	 * Stays true until the first onWindowFocusChanged, so the first start comes from gaining focus
	 * and later starts come from onResume.
	 */
	private boolean mFirstGotFocus = true;

	protected boolean mAutoRecognize = true;
	/**
	 * Set after a dictation segment ends without a commit; only then can a result equal to mCommit
	 * count as the commit.
	 */
	private boolean mWaitForCommit = false;
	private boolean mCommited = false;
	/**
	 * Matched both bare and with a trailing "。", so mCommit "OK" accepts "OK" and "OK。".
	 */
	protected String mCommit = "确定";	// 听写的提交指令词
	/**
	 * Value that mRecognizeResult is reset to after each dictation session, so the next session's
	 * text starts from it.
	 */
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
	 * Created without an explicit Looper, so it uses the looper of the thread that constructs the
	 * activity; binder callbacks posted here run their hooks on that thread.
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
				onRecognizeReadyForSpeaking();
				break;
			case MSG_RECORDING_STOP:
				onRecognizeRecordingStop();
				break;
			case MSG_UPDATE_VOLUME:
				onRecognizeUpdateVolume(msg.arg1);
				break;
			case MSG_RST:
				Bundle b = (Bundle) msg.obj;
				// Saved so that the MSG_END for the same session can see whether the subclass
				// consumed the result.
				mHandled = onRecognizeResult(b.getString("result"), b.getFloat("score"));
				break;
			case MSG_END:
				onRecognizeEnd((String) msg.obj);
				break;
			case MSG_CANCEL:
				onRecognizeCanceld();
				break;
			case MSG_WINDOW_FOCUS_CHANGED:
				Log.d(TAG, "MSG_WINDOW_FOCUS_CHANGED ...");
				// Always posted just before MSG_START_REC, so queue order makes register run
				// before start.
				mVoiceRecognizer.register();
				break;
			case MSG_TTS_BEAGIN:
				onTTSPlayBegin((String) msg.obj);
				break;
			case MSG_TTS_END:
				onTTSPlayEnd((String) msg.obj);
				break;
			case MSG_TTS_CANCELED:
				onTTSPlayCanceled((String) msg.obj);
				break;
			case MSG_PREEMPTED:
				onRecognizePreempted();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Binder callbacks may arrive off the activity's thread, so each one only posts a message;
	 * onWakeup is the exception and calls its hook directly on the calling thread.
	 */
	private VoiceRecognizerListener mMyVoiceRecognizerListener = new VoiceRecognizerListener() {
		@Override
		public void onWakeup() throws RemoteException {
			VoiceRecognizerFragmentActivity.this.onRecognizeWakeup();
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
			// Returns false at once, because the subclass's decision is only known later on the
			// handler thread.
			return false;
		}
		@Override
		public boolean onEnd(String error) throws RemoteException {
			mHandler.obtainMessage(MSG_END, error).sendToTarget();
			return false;
		}
		@Override
		public void onUpdateVolume(int volume) throws RemoteException {
			// The volume travels in arg1; arg2 is unused.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mVoiceRecognizer = new VoiceRecognizer(mRecType, mMyVoiceRecognizerListener);

		// 设置默认的命令词
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// The exit command is chosen by locale: "zh" gets CMD_EXIT_ZH and anything else gets
		// CMD_EXIT_EN. onRecognizeResult still matches either word.
		if ("zh".equals(language))
			mVoiceRecognizer.addRecognizeCommand(VoiceRecognizer.CMD_EXIT_ZH);
		else
			mVoiceRecognizer.addRecognizeCommand(VoiceRecognizer.CMD_EXIT_EN);

		mGestureDetector = new GestureDetector(this, new MyGestureDetector());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
			mHasDownEvent = true;

		// Events reach the detector only after an accepted down, or when the action value is 20,
		// whether or not a down was seen.
		if (mHasDownEvent || event.getAction() == 20)
			ret = mGestureDetector.onTouchEvent(event);

		// 按下事件未被处理时,不再把后续事件交给手势检测
		if (event.getAction() == MotionEvent.ACTION_DOWN && !ret)
			mHasDownEvent = false;

		if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
			mHasDownEvent = false;

		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause ...");

		// Only auto mode tears down here; without auto mode the stop and unregister happen in
		// onDestroy.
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
		Log.d(TAG, "onResume " + mAutoRecognize + " " + mFirstGotFocus);

		// On launch this is skipped because mFirstGotFocus is still true, and onWindowFocusChanged
		// does the start. After a pause, resume restarts recognition.
		if (mAutoRecognize && !mFirstGotFocus) {
			mHandler.sendEmptyMessage(MSG_WINDOW_FOCUS_CHANGED);
			mHandler.sendEmptyMessage(MSG_START_REC);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "onWindowFocusChanged " + hasFocus);

		if (hasFocus && mAutoRecognize && mFirstGotFocus) {
			mHandler.sendEmptyMessage(MSG_WINDOW_FOCUS_CHANGED);
			mHandler.sendEmptyMessage(MSG_START_REC);
		}
		// Cleared on any focus change, including a loss of focus, so a later gain of focus never
		// starts recognition again.
		mFirstGotFocus = false;
	}

	/**
	 * In dictation it always returns true and gets the commit decision through mCommited. In
	 * command mode it returns what onExit or onCommandResult returns.
	 */
	private final boolean onRecognizeResult(String result, float score) {
		Log.d(TAG, "onRecognizeResult " + result + " " + score);

		if (TYPE_DICTATION == mRecType) {
			String commit = mCommit + "。";
			// Example: "hello" arrives with mWaitForCommit false, so it is appended. The session
			// ends and mWaitForCommit becomes true. Then "确定" arrives and sets mCommited, and the
			// next end reports "hello".
			if (mWaitForCommit && (commit.equals(result) || mCommit.equals(result))) {
				Log.d(TAG, "commit ...");
				// 收到commit指令，听写结束,等待返回识别结果
				mCommited = true;
			} else {
				// 收到正常的结果，则需要把结果保存起来
				mWaitForCommit = false;
				// onDictationResult receives the whole text accumulated so far, not only this
				// segment.
				mRecognizeResult += result;
				onDictationResult(mRecognizeResult);
			}
		} else {
			mRecognizeResult = result;

			// Exit words are handled before onCommandResult, so that hook never sees them.
			if (result != null && (VoiceRecognizer.CMD_EXIT_ZH.equals(result) ||
					VoiceRecognizer.CMD_EXIT_EN.equals(result))) {
				return onExit(score);
			}

			return onCommandResult(result, score);
		}

		return true;
	}

	private final void onRecognizeEnd(String error) {
		// A null or empty error means the session succeeded.
		boolean hasError = (error != null && !"".equals(error));

		Log.d("VoiceRecognizerActivity", "onRecognizeEnd ..." + mCommited + " " + hasError);

		if (TYPE_DICTATION == mRecType) {
			if (mCommited || hasError) {
				// commit或有error回调,不再重复识别
				mCommited = false;
				mWaitForCommit = false;
				onDictationEnd(mRecognizeResult, error);
				// The mCommited and mWaitForCommit flags are cleared before the hook and the text
				// is reset after it, so the hook sees the full result.
				mRecognizeResult = mContent;
			} else {
				// 否则,继续发送语音流
				mWaitForCommit = true;
				mHandler.sendEmptyMessage(MSG_START_REC);
			}
		} else {
			// mHandled is true when the subclass's hook returned true for the last result.
			if (mHandled || hasError) {
				// 已处理或有错误,不再重复识别
				onCommandEnd(mRecognizeResult, error);
				mRecognizeResult = "";
				mHandled = false;
				mHandler.sendEmptyMessage(MSG_STOP_REC);
			} else {
				// 否则,继续发送语音流
				mRecognizeResult = "";
				mHandler.sendEmptyMessage(MSG_START_REC);
			}
		}
	}

	/**
	 * Default hooks do nothing; all but onRecognizeWakeup run on the handler's thread.
	 */
	protected void onRecognizeWakeup() {

	}

	protected void onRecognizeReadyForSpeaking() {

	}

	protected void onRecognizeRecordingStop() {

	}

	protected void onRecognizeUpdateVolume(int volume) {

	}

	/**
	 * The handler ignores this return value.
	 */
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

	/**
	 * 识别到"退出"指令回调
	 * @param score
	 * @return true,结束命令识别.
	 * 		   false,继续命令识别.
	 */
	protected boolean onExit(float score) {
		return false;
	}

	/**
	 * 命令识别结果回调
	 * @param result
	 * @param score
	 * @return <p>
	 *         true,结束命令识别.
	 *         false,不会结束命令识别.
	 *         </p>
	 */
	protected boolean onCommandResult(String result, float score) {
		return false;
	}

	/**
	 * 命令识别结束回调<br>
	 *
	 * @param result
	 * @param error
	 */
	protected void onCommandEnd(String result, String error) {

	}

	/**
	 * 听写中间结果回调.<br>
	 *
	 * @param result
	 */
	protected void onDictationResult(String result) {

	}

	/**
	 * 听写结束回调.<br>
	 * 注 ：无论成功还是失败，都会回调此函数<br>
	 *
	 * @param result
	 *            本次识别结果
	 * @param error
	 *            为null或空时表示本次会话成功，否则表示本次会话有错误
	 */
	protected void onDictationEnd(String result, String error) {

	}

	/**
	 * Drops the accumulated text and restarts right away rather than through the handler queue.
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

	protected void requestStartRecognize() {
		// One-shot mode starts without registering first.
		if (TYPE_COMMON_ONESHOT != mRecType)
			mVoiceRecognizer.register();
		mVoiceRecognizer.startRecognize();
	}

	protected void requestStartRecognizeForce() {
		mVoiceRecognizer.register();
		mVoiceRecognizer.startRecognizeForce();
	}

	protected void requestStopRecognize() {
		// Removes a restart that onRecognizeEnd may have queued, so listening does not resume
		// after this stop.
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

	protected String requestGetParameter(String key) {
		return mVoiceRecognizer.getParameter(key);
	}

	protected boolean isRecognizerEnabled() {
		return mVoiceRecognizer.isRecognizerEnabled();
	}

	protected boolean setRecognizerVADTimeout(int frontTime, int backTime) {
		return mVoiceRecognizer.setVADTimeout(frontTime, backTime);
	}

	protected boolean setRecognizeTimeout(int recognizeTimeout) {
		return mVoiceRecognizer.setRecognizeTimeout(recognizeTimeout);
	}

	/**
	 * Forwards each gesture to its hook; the hook's return value becomes the result of
	 * onTouchEvent.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onTap(boolean fromPhone) {
			return VoiceRecognizerFragmentActivity.this.onTapEvent();
		}

		@Override
		public boolean onSlideDown(boolean fromPhone) {
			return VoiceRecognizerFragmentActivity.this.onSlideDonwEvent();
		}

		@Override
		public boolean onLongPress(boolean fromPhone) {
			return VoiceRecognizerFragmentActivity.this.onLongPressEvent();
		}

		@Override
		public boolean onSlideLeft(boolean fromPhone) {
			return VoiceRecognizerFragmentActivity.this.onSlideLeftEvent();
		}

		@Override
		public boolean onSlideRight(boolean fromPhone) {
			return VoiceRecognizerFragmentActivity.this.onSlideRightEvent();
		}
	}

	/**
	 * These defaults return true, which reports every gesture as handled.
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

	protected void setAppName(String appName) {
		mVoiceRecognizer.setAppName(appName);
	}

	/**
	 * 设置命令识别的命令词列表.<br>
	 */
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

	protected void setAppIcon(int icon) {
		mVoiceRecognizer.setAppIcon(icon);
	}

	/**
	 * Whether to show status bar widget after application stop recognition.
	 * @param showWidget
	 */
	protected void setShowWidget(boolean showWidget) {
		mVoiceRecognizer.setShowWidget(showWidget);
	}

	/**
	 * Whether to use recognition timeout to start next recognition.
	 * @param useTimeout
	 * @see #setType(int)
	 */
	protected void setUseTimeout(boolean useTimeout) {
		mVoiceRecognizer.setUseTimeout(useTimeout);
	}

	protected void setType(int type) {
		// Must be called after onCreate, because it dereferences mVoiceRecognizer. It changes both
		// the local routing and the recognizer's mode.
		mRecType = type;
		mVoiceRecognizer.setType(type);
	}

	protected int getType() {
		return mRecType;
	}

	/**
	 * Dictation application information.
	 * Set the information of dictation title, subtitle and commit.
	 * @param title title of dictation.
	 * @param subTitle subtitle of dictation.
	 * @param commit the word that finishes dictation when it is recognized;
	 * ignored locally if null.
	 * @param customLayout true if the application draws its own dictation ui.
	 */
	public void setDictationInfo(String title, String subTitle,
			String commit, boolean customLayout) {
		if (commit != null)
			mCommit = commit;

		mVoiceRecognizer.setDictationInfo(title, subTitle, commit, customLayout);
	}

	/**
	 * Sets the grammar used for recognition.
	 *
	 * @param grammar
	 */
	public void setGrammar(String grammar) {
		mVoiceRecognizer.setGrammar(grammar);
	}
}
