/*
 * Adapts VoiceRecognizer callbacks into command and dictation hooks for an Activity, and keeps
 * restarting recognition until a result is handled or a dictation is committed. Listener callbacks
 * post messages to mHandler. Its handleMessage runs onRecognizeResult and onRecognizeEnd, which
 * share mRecognizeResult, mHandled, mWaitForCommit and mCommited to decide whether to report to
 * the subclass or post MSG_START_REC again. With mAutoRecognize set, window focus and onResume
 * register and start recognition, and onPause stops and unregisters; otherwise that cleanup waits
 * for onDestroy. Touch events reach a GestureDetector whose gestures call overridable on*Event
 * hooks.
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

public class MyVoiceRecognizerActivity extends Activity {
    /**
     * Selects command or dictation handling in onRecognizeResult and onRecognizeEnd and is also
     * handed to the recognizer in onCreate; setType keeps the two in step.
     */
    protected int mRecType = VoiceRecognizer.REC_TYPE_COMMAND;
    private VoiceRecognizer mVoiceRecognizer = null;
    private GestureDetector mGestureDetector = null;
    /**
     * True from a down event the detector accepted until the matching up or cancel; decides which
     * touch events reach the detector.
     */
    private boolean mHasDownEvent = false;
    /**
     * Return value of the last onRecognizeResult. In command mode, onRecognizeEnd stops
     * recognition when it is true and restarts it otherwise.
     */
    private boolean mHandled = false;
    /**
     * In command mode, the latest result. In dictation mode, every piece appended since the last
     * finished dictation, reset to mContent after each one.
     */
    private String mRecognizeResult = "";
    /**
     * Stays true until the first onWindowFocusChanged, so the first onResume, which comes before
     * the window has focus, does not start recognition.
     */
    private boolean mFirstGotFocus = true;

    protected boolean mAutoRecognize  = true;
    /**
     * mWaitForCommit is set when a dictation session ends without a commit or an error, so the
     * next session's first result is checked against the commit word; mCommited records a match
     * for onRecognizeEnd.
     */
    boolean mWaitForCommit = false;
    boolean mCommited = false;
    /**
     * setDictationInfo replaces this only with a non-null value.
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
    private final int MSG_PLAYTTS = 13;
    private final int MSG_STOPTTS = 14;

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

    public void playTTS(String tts) {
        mHandler.obtainMessage(MSG_PLAYTTS, tts).sendToTarget();
    }

    public void stopTTS() {
        mHandler.obtainMessage(MSG_STOPTTS).sendToTarget();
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

    protected void onCommandEnd(String result, String err) {

    }

    protected void onDictationResult(String result) {

    }

    protected void onDictationEnd(String result, String err) {

    }

    /**
     * Stops and restarts recognition directly on the caller's thread, not through mHandler.
     */
    protected void clearDictationResult() {
        mRecognizeResult = "";
        mVoiceRecognizer.stopRecognize();
        mVoiceRecognizer.startRecognize();
    }

    /**
     * Runs on mHandler, and its return becomes mHandled. Dictation always returns true, because
     * the decision to finish comes from mCommited in onRecognizeEnd.
     */
    private final boolean onRecognizeResult(String result, float score) {
        Log.d("sn", "onRecognizeResult " + result + " " + score);
        if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
            // Accepts the commit word either bare or followed by '。'. With the default, a result
            // of "确定。" while mWaitForCommit is true sets mCommited and is not appended.
            String commit = mCommit + "。";
            if (mWaitForCommit && (commit.equals(result) || mCommit.equals(result))) {
                Log.d("sn", "commit ...");
                mCommited = true;
            } else {
                // Any other result disarms the commit check and is appended, so the commit word
                // counts only as the first result after an uncommitted end. For example, buffer
                // "ab" plus result "c" reports "abc".
                mWaitForCommit = false;
                mRecognizeResult += result;
                onDictationResult(mRecognizeResult);
            }
            return true;
        } else {
            // The result replaces the previous one rather than appending. The exit check tolerates
            // null, so a null result goes on to onCommandResult.
            mRecognizeResult = result;
            if (result != null && (VoiceRecognizer.CMD_EXIT_ZH.equals(result) ||
                    VoiceRecognizer.CMD_EXIT_EN.equals(result))) {
                return onExit(score);
            } else {
                return onCommandResult(result, score);
            }
        }
    }

    private final void onRecognizeEnd(String err) {
        // A null or an empty error string both count as a normal end.
        boolean hasError = err != null && !"".equals(err);
        Log.d("VoiceRecognizerActivity", "onRecognizeEnd ..." + mCommited + " " + hasError);
        if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
            // Trace: session 1 yields "hi", and an error-free end arms the commit check and
            // restarts. Session 2 yields the commit word, so this end reports "hi" to
            // onDictationEnd and reloads the buffer from mContent.
            if (mCommited || hasError) {
                mCommited = false;
                mWaitForCommit = false;
                onDictationEnd(mRecognizeResult, err);
                mRecognizeResult = mContent;
            } else {
                mWaitForCommit = true;
                mHandler.sendEmptyMessage(MSG_START_REC);
            }
        } else {
            // mHandled is current here because result and end messages pass through the same
            // handler queue in posting order. An unhandled result, or no result at all, falls to
            // the else branch and recognition restarts.
            if (mHandled || hasError) {
                onCommandEnd(mRecognizeResult, err);
                mRecognizeResult = "";
                mHandled = false;
                mHandler.sendEmptyMessage(MSG_STOP_REC);
            } else {
                mRecognizeResult = "";
                mHandler.sendEmptyMessage(MSG_START_REC);
            }
        }
    }

    /**
     * The no-argument constructor binds it to the Looper of the thread constructing the activity;
     * the result and end logic runs there in posting order.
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
                case MSG_RST: {
                    // onResult bundles the text and score under these keys.
                    Bundle b = (Bundle)msg.obj;
                    mHandled = onRecognizeResult(b.getString("result"), b.getFloat("score"));
                }
                break;
                case MSG_END:
                    onRecognizeEnd((String) msg.obj);
                    break;
                case MSG_CANCEL: {
                    onRecognizeCanceld();
                }
                break;
                // onResume and onWindowFocusChanged post this just before MSG_START_REC, so FIFO
                // order registers the recognizer before it starts.
                case MSG_WINDOW_FOCUS_CHANGED: {
                    Log.d("sn", "MSG_WINDOW_FOCUS_CHANGED ...");
                    mVoiceRecognizer.register();
                }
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
                case MSG_PLAYTTS: {
                    mVoiceRecognizer.playTTS((String)msg.obj);
                }
                break;
                case MSG_STOPTTS: {
                    mVoiceRecognizer.stopTTS();
                }
                break;
            }
        }
    };

    /**
     * Every callback except onWakeup posts to mHandler and returns at once; the boolean ones
     * return false without waiting for the hooks.
     */
    public VoiceRecognizerListener mMyVoiceRecognizerListener = new VoiceRecognizerListener() {
        public void onWakeup() throws RemoteException {
            onRecognizeWakeup();
        }

        public void onReadyForSpeaking() throws RemoteException {
            mHandler.sendEmptyMessage(MSG_READY_FOR_SPEAKING);
        }

        public boolean onResult(String result, float score) throws RemoteException {
            Bundle b = new Bundle();
            b.putString("result", result);
            b.putFloat("score", score);
            mHandler.obtainMessage(MSG_RST, b).sendToTarget();
            return false;
        }

        public boolean onEnd(String error) throws RemoteException {
            mHandler.obtainMessage(MSG_END, error).sendToTarget();
            return false;
        }

        public void onUpdateVolume(int volume) throws RemoteException {
            mHandler.obtainMessage(MSG_UPDATE_VOLUME, volume, 0).sendToTarget();
        }

        public boolean onRecordingStop() throws RemoteException {
            mHandler.sendEmptyMessage(MSG_RECORDING_STOP);
            return false;
        }

        public boolean onCanceled() throws RemoteException {
            mHandler.sendEmptyMessage(MSG_CANCEL);
            return false;
        }

        public void onPreempted() throws RemoteException {
            mHandler.sendEmptyMessage(MSG_PREEMPTED);
        }

        public void onTTSPlayBegin(String tts) throws RemoteException {
            mHandler.obtainMessage(MSG_TTS_BEAGIN, tts).sendToTarget();
        }

        public void onTTSPlayEnd(String tts) throws RemoteException {
            mHandler.obtainMessage(MSG_TTS_END, tts).sendToTarget();
        }

        public void onTTSPlayCanceled(String tts) throws RemoteException {
            mHandler.obtainMessage(MSG_TTS_CANCELED, tts).sendToTarget();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVoiceRecognizer = new VoiceRecognizer(mRecType, mMyVoiceRecognizerListener);

        mGestureDetector = new GestureDetector(this, new MyGestureDetector());
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mHasDownEvent = true;
        }

        // Events reach the detector only while a gesture is tracked, or when the action code is
        // 20.
        if (mHasDownEvent || event.getAction() == 20) {
            ret = mGestureDetector.onTouchEvent(event);
        }

        // If the detector rejects the down event, tracking stops, so the moves and the up of that
        // gesture are not forwarded.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !ret) {
            mHasDownEvent = false;
        }

        // Cleared after forwarding, so the up or cancel event itself still reaches the detector.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mHasDownEvent = false;
        }
        return ret;
    }


    protected void onPause() {
        super.onPause();
        Log.d("sn", "onPause ...");
        // Removing queued starts and register messages first keeps them from running after the
        // stop and unregister below.
        if (mAutoRecognize) {
            mHandler.removeMessages(MSG_START_REC);
            mHandler.removeMessages(MSG_WINDOW_FOCUS_CHANGED);
            mVoiceRecognizer.stopRecognize();
            mVoiceRecognizer.unRegister();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // This cleanup runs here only when mAutoRecognize is false; when it is true, onPause does
        // the same steps.
        if (!mAutoRecognize) {
            mHandler.removeMessages(MSG_START_REC);
            mHandler.removeMessages(MSG_WINDOW_FOCUS_CHANGED);
            mVoiceRecognizer.stopRecognize();
            mVoiceRecognizer.unRegister();
        }
    }

    protected void onResume() {
        super.onResume();

        Log.d("sn", "onResume " + mAutoRecognize + " " + mFirstGotFocus);

        // Covers later resumes only; the very first start is left to onWindowFocusChanged.
        if (mAutoRecognize && !mFirstGotFocus) {
            mHandler.sendEmptyMessage(MSG_WINDOW_FOCUS_CHANGED);
            mHandler.sendEmptyMessage(MSG_START_REC);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus){
        Log.d("sn", "onWindowFocusChanged " + hasFocus);

        if (hasFocus && mAutoRecognize && mFirstGotFocus) {
            mHandler.sendEmptyMessage(MSG_WINDOW_FOCUS_CHANGED);
            mHandler.sendEmptyMessage(MSG_START_REC);
        }

        // Cleared even when the first call has hasFocus false; then nothing starts here, and the
        // next start comes from onResume.
        mFirstGotFocus = false;
    }

    /**
     * Ignores fromPhone and hands each gesture to an overridable on*Event hook, whose return goes
     * back to the detector.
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

    protected void requestRegister() {
        mVoiceRecognizer.register();
    }

    protected void requestUnRegister() {
        mVoiceRecognizer.unRegister();
    }

    protected void requestStartRecognize() {
        mVoiceRecognizer.register();
        mVoiceRecognizer.startRecognize();
    }

    protected void requestStartRecognizeForce() {
        mVoiceRecognizer.register();
        mVoiceRecognizer.startRecognizeForce();
    }

    protected void requestStopRecognize() {
        // Removing a restart queued by onRecognizeEnd keeps recognition from resuming right after
        // this stop.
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

    protected void requestStopTTS() {
        mVoiceRecognizer.stopTTS();
    }

    protected boolean requestSetParameter(String key, String value) {
        return mVoiceRecognizer.setParameter(key, value);
    }

    /**
     * 使能/屏蔽语音识别功能
     */
    protected boolean requestEnableRecognize(boolean enable, boolean showUI) {
        return mVoiceRecognizer.enableRecognize(enable, showUI);
    }

    /**
     * 使能/屏蔽语音合成功能
     */
    protected boolean requestEnableTTS(boolean enable, boolean showUI) {
        return mVoiceRecognizer.enableTTS(enable, showUI);
    }

    /**
     * 使能/屏蔽再客户端使用语音识别
     */
    protected boolean requestEnableClientRecognize(boolean enable, boolean showUI) {
        return mVoiceRecognizer.enableClientRecognize(enable, showUI);
    }

    protected String requestGetParameter(String key) {
        return mVoiceRecognizer.getParameter(key);
    }

    protected boolean isRecognizerEnabled() {
        return mVoiceRecognizer.isRecognizerEnabled();
    }

    protected void setAppName(String name) {
        mVoiceRecognizer.setAppName(name);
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

    @Deprecated
    protected void setAppIcon(int id) {
        mVoiceRecognizer.setAppIcon(id);
    }

    protected void setShowWidget(boolean config) {
        mVoiceRecognizer.setShowWidget(config);
    }

    protected void setUseTimeout(boolean use) {
        mVoiceRecognizer.setUseTimeout(use);
    }

    /**
     * The field and the recognizer are updated together so the result and end handling branch on
     * the same type the recognizer uses.
     */
    protected void setType(int type) {
        mRecType = type;
        mVoiceRecognizer.setType(type);
    }

    protected int getType() {
        return mRecType;
    }

    public void setDictationInfo(String title, String content, String commit, boolean customLayout) {
        // With a null commit, the local mCommit keeps its value, while null is still passed to the
        // recognizer.
        if (commit != null) {
            mCommit = commit;
        }
        mVoiceRecognizer.setDictationInfo(title, content, commit, customLayout);
    }
}
