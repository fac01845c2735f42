/*
 * A frame layout that runs a VoiceRecognizer for the life of the view and hands its events to
 * protected hooks that subclasses override. The recognizer listener posts each callback, except
 * wake-up, to mHandler, so the hooks run on the looper that built the view. On the first draw
 * after attach, if auto recognition is on, the view registers and starts listening; detaching
 * cancels queued starts, stops and unregisters. In dictation mode, results pile up until the
 * commit word is heard, and each session end without it restarts listening. In command mode, an
 * unhandled, error-free end restarts, and any other end calls onCommandEnd and stops. Touch input
 * goes through a GestureDetector whose tap, slide-down and long-press map to overridable hooks.
 */
package com.solvodor.glass.voicerecognizer.api;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GestureDetector;
import android.widget.GlassFrameLayout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 语音识别控件，内部封装了语音识别接口的调用，及手势识别，可以不包含在Activity中
 * <p> 首先调用{@link #setType}，设置语音识别类型,然后调用相应的设置函数设置相应的信息
 *
 */
public class VoiceRecognizerView extends GlassFrameLayout {
    /**
     * Read by the constructor when it builds the recognizer, so a subclass that wants another type
     * must set it in initRecType.
     */
    protected int mRecType = VoiceRecognizer.REC_TYPE_COMMAND;

    /**
     * Built once in the constructor; every request and set method forwards to it.
     */
    private VoiceRecognizer mVoiceRecognizer = null;

    private MyGestureDetector mSimpleGesture;
    private GestureDetector mGestureDetector = null;

    /**
     * True while the current gesture began with an ACTION_DOWN that the detector accepted; later
     * events of that gesture are only fed to the detector while it holds.
     */
    private boolean mHasDownEvent = false;

    private boolean mAutoRecognize = true;
    /**
     * Armed by onAttachedToWindow and cleared by the first dispatchDraw that uses it, so auto
     * start runs once per attach.
     */
    private boolean mFirstDraw = false;
    /**
     * Value returned by the last onRecognizeResult; onRecognizeEnd reads it in command mode to
     * choose between restarting and stopping.
     */
    private boolean mHandled = false;

    /**
     * In dictation this is the joined text of all results so far; in command mode it is only the
     * latest result.
     */
    private String mRecognizeResult = "";
    /**
     * Set when a dictation session ends without a commit, so that the next result matching mCommit
     * counts as a commit and is not appended.
     */
    boolean mWaitForCommit = false;
    boolean mCommited = false;
    /**
     * setDictationInfo replaces this with its non-null buttonText.
     */
    protected String mCommit = "确定";

    /**
     * After a committed dictation ends, mRecognizeResult is reset to this value.
     */
    private String mContent = "";

    /**
     * Message codes for mHandler; posting instead of calling the hooks directly moves recognizer
     * callbacks onto the handler's thread.
     */
    private final int MSG_START_REC = 0;
    private final int MSG_STOP_REC = 1;
    private final int MSG_READY_FOR_SPEAKING = 2;
    private final int MSG_RECORDING_STOP = 3;
    private final int MSG_UPDATE_VOLUME = 4;
    private final int MSG_RST = 5;
    private final int MSG_END = 6;
    private final int MSG_CANCEL = 7;
    private final int MSG_FIRST_DRAW = 8;
    private final int MSG_TTS_BEAGIN = 9;
    private final int MSG_TTS_END = 10;
    private final int MSG_TTS_CANCELED = 11;
    private final int MSG_PREEMPTED = 12;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view.
     */
    private Handler mHandler = new Handler() {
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
                // Bundle keys match those written in the listener's onResult.
                Bundle b = (Bundle) msg.obj;
                mHandled = onRecognizeResult(b.getString("result"), b.getFloat("score"));
                break;
            case MSG_END:
                onRecognizeEnd((String) msg.obj);
                break;
            case MSG_CANCEL:
                onRecognizeCanceld();
                break;
            // Posted just before MSG_START_REC by dispatchDraw, so registration always runs ahead
            // of the start in the queue.
            case MSG_FIRST_DRAW:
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

    public VoiceRecognizerView(Context context) {
        this(context, null);
    }

    public VoiceRecognizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceRecognizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initRecType();
        // Instance field initializers run before this body, so the listener and handler already
        // exist here.
        mVoiceRecognizer = new VoiceRecognizer(mRecType, mMyVoiceRecognizerListener);

        // Only one exit phrase is added, picked by UI language ("zh" gets the Chinese one), but
        // onRecognizeResult accepts either one.
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            mVoiceRecognizer.addRecognizeCommand(VoiceRecognizer.CMD_EXIT_ZH);
        } else {
            mVoiceRecognizer.addRecognizeCommand(VoiceRecognizer.CMD_EXIT_EN);
        }

        mSimpleGesture = new MyGestureDetector();
        mGestureDetector = new GestureDetector(context, mSimpleGesture);
        setSimpleGesture(mSimpleGesture);
    }

    /**
     * Hook run before the recognizer exists; override to assign mRecType.
     */
    protected void initRecType() {
    }

    protected String getString(int id){
        return getContext().getString(id);
    }

    /**
     * Does nothing while the view is not visible. Screen off only unregisters; screen on calls
     * requestStartRecognize, which registers again unless the type is grammar.
     */
    public void onScreenStateChanged(int screenState) {
        Log.d("sn", "onScreenStateChanged " + (screenState == SCREEN_STATE_OFF ? "OFF" : "ON") + " visibility:" + getVisibility());
        if (getVisibility() == View.VISIBLE) {
            if (screenState == SCREEN_STATE_OFF) {
                requestUnRegister();
            } else if (screenState == SCREEN_STATE_ON) {
                requestStartRecognize();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Trace: on ACTION_DOWN the flag is set and the event goes to the detector; if the
        // detector returns false, the flag is cleared and the gesture's later events are skipped.
        // ACTION_UP and ACTION_CANCEL are still delivered before the flag resets.
        boolean ret = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mHasDownEvent = true;
        }
        // action 20 is a device-specific down event that is passed on without a preceding ACTION_DOWN
        if (mHasDownEvent || ev.getAction() == 20) {
            ret = mGestureDetector.onTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !ret) {
            mHasDownEvent = false;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mHasDownEvent = false;
        }
        return ret;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Posting instead of starting here keeps recognizer calls out of the draw pass.
        if (mFirstDraw && mAutoRecognize) {
            Log.d("VoiceRecognizerActivity", "dispatchDraw ..." + mFirstDraw);
            mFirstDraw = false;
            mHandler.sendEmptyMessage(MSG_FIRST_DRAW);
            mHandler.sendEmptyMessage(MSG_START_REC);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoRecognize) {
            mFirstDraw = true;
        }
        Log.d("sn+++", "onAttachedToWindow ...");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops queued starts so a pending message cannot restart recognition after the view is
        // gone.
        mHandler.removeMessages(MSG_START_REC);
        mHandler.removeMessages(MSG_FIRST_DRAW);
        mVoiceRecognizer.stopRecognize();
        mVoiceRecognizer.unRegister();
    }

    /**
     * Dictation example with commit word "Send": while waiting, "Send" or "Send。" sets mCommited;
     * otherwise "hello" then "world" give "helloworld" to onDictationResult and clear the waiting
     * flag. Dictation always reports handled. Command mode routes an exact exit phrase to onExit
     * and all else to onCommandResult.
     */
    private boolean onRecognizeResult(String result, float score) {
        if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
            String commit = mCommit + "。";
            if (mWaitForCommit && (commit.equals(result) || mCommit.equals(result))) {
                Log.d("sn", "commit ...");
                mCommited = true;
            } else {
                mWaitForCommit = false;
                mRecognizeResult = mRecognizeResult + result;
                onDictationResult(mRecognizeResult);
            }
            return true;
        }
        mRecognizeResult = result;
        if (result != null && (VoiceRecognizer.CMD_EXIT_ZH.equals(result) ||
                VoiceRecognizer.CMD_EXIT_EN.equals(result))) {
            return onExit(score);
        }
        return onCommandResult(result, score);
    }

    /**
     * An error counts only when it is non-null and non-empty. In dictation an uncommitted end
     * restarts, whatever the error, and arms commit waiting; a committed end resets both flags,
     * reports the text and resets it. In command mode the handled flag or an error ends the cycle
     * with a stop.
     */
    private void onRecognizeEnd(String error) {
        boolean hasError = (error != null && !"".equals(error));
        if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
            if (!mCommited) {
                mWaitForCommit = true;
                mHandler.sendEmptyMessage(MSG_START_REC);
            } else {
                mCommited = false;
                mWaitForCommit = false;
                onDictationEnd(mRecognizeResult, error);
                mRecognizeResult = mContent;
            }
        } else {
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

    protected void onRecognizeWakeup() {
    }

    protected void onRecognizeReadyForSpeaking() {
    }

    protected void onRecognizeRecordingStop() {
    }

    protected void onRecognizeUpdateVolume(int v) {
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
     * Return true to end the cycle: onRecognizeEnd then calls onCommandEnd and posts a stop.
     * Returning false makes an error-free end clear the result and listen again.
     */
    protected boolean onCommandResult(String result, float score) {
        return false;
    }

    /**
     * Same contract as onCommandResult: its return value becomes mHandled.
     */
    protected boolean onExit(float score) {
        return false;
    }

    protected void onCommandEnd(String result, String error) {
    }

    // 这里是计算出来的结果，而非递增的结果，可根据需要进行处理
    protected void onDictationResult(String result) {
    }

    protected void onDictationEnd(String result, String error) {
    }

    /**
     * The result goes back through MyGestureDetector to the GestureDetector.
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

    /**
     * Wipes the joined dictation text and restarts the session by direct calls, not through the
     * handler.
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
     * Grammar type skips the register call before starting.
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
        // Removes a restart that onRecognizeEnd or dispatchDraw may have queued, so it cannot undo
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

    protected void requestPlayTTS(String tts, boolean preemption) {
        mVoiceRecognizer.playTTS(tts, preemption);
    }

    protected void requestStopTTS() {
        mVoiceRecognizer.stopTTS();
    }

    protected void requestSetParameter(String key, String value) {
        mVoiceRecognizer.setParameter(key, value);
    }

    protected void requestEnableRecognize(boolean enable, boolean showUI) {
        mVoiceRecognizer.enableRecognize(enable, showUI);
    }

    protected void requestEnableTTS(boolean enable, boolean showUI) {
        mVoiceRecognizer.enableTTS(enable, showUI);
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

    protected boolean setRecognizerVADTimeout(int front, int rear) {
        return mVoiceRecognizer.setVADTimeout(front, rear);
    }

    /**
     * Marks dictation as committed, so the next session end calls onDictationEnd and does not
     * restart.
     */
    protected void initCommitState() {
        mCommited = true;
        mWaitForCommit = false;
    }

    public void setAppName(String appName) {
        mVoiceRecognizer.setAppName(appName);
    }

    public void setRecognizeCommands(ArrayList<String> list) {
        mVoiceRecognizer.setRecognizeCommands(list);
    }

    public void addRecognizeCommand(String cmd) {
        mVoiceRecognizer.addRecognizeCommand(cmd);
    }

    public void addRecognizeCommands(ArrayList<String> list) {
        mVoiceRecognizer.addRecognizeCommands(list);
    }

    protected void setRecognizeDisplayCommands(ArrayList<String> list) {
        mVoiceRecognizer.setRecognizeDisplayCommands(list);
    }

    protected void addRecognizeDisplayCommand(String cmd) {
        mVoiceRecognizer.addRecognizeDisplayCommand(cmd);
    }

    protected void addRecognizeDisplayCommands(ArrayList<String> list) {
        mVoiceRecognizer.addRecognizeDisplayCommands(list);
    }

    protected void setRecognizeDisplayStr(String str) {
        mVoiceRecognizer.setRecognizeDisplayStr(str);
    }

    @Deprecated
    public void setAppIcon(int id) {
        mVoiceRecognizer.setAppIcon(id);
    }

    protected void setShowWidget(boolean show) {
        mVoiceRecognizer.setShowWidget(show);
    }

    protected void setUseTimeout(boolean use) {
        mVoiceRecognizer.setUseTimeout(use);
    }

    /**
     * Keeps the local copy in step with the recognizer; result and end handling branch on
     * mRecType.
     */
    protected void setType(int type) {
        mRecType = type;
        mVoiceRecognizer.setType(type);
    }

    protected int getType() {
        return mRecType;
    }

    /**
     * A null buttonText keeps the previous commit word, though null is still passed on to the
     * recognizer.
     */
    public void setDictationInfo(String title, String text, String buttonText, boolean needHelper) {
        if (buttonText != null) {
            mCommit = buttonText;
        }
        mVoiceRecognizer.setDictationInfo(title, text, buttonText, needHelper);
    }

    public void setGrammar(String filePath) {
        mVoiceRecognizer.setGrammar(filePath);
    }

    /**
     * Read in onAttachedToWindow and dispatchDraw, so it must be set before attach to stop the
     * automatic start.
     */
    public void setAutoRecognize(boolean auto) {
        mAutoRecognize = auto;
    }

    /**
     * Sends detector gestures to the overridable hooks; the fromPhone flag is dropped.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onTap(boolean fromPhone) {
            return onTapEvent();
        }

        @Override
        public boolean onSlideDown(boolean fromPhone) {
            return onSlideDonwEvent();
        }

        @Override
        public boolean onLongPress(boolean fromPhone) {
            return onLongPressEvent();
        }
    }

    /**
     * Every callback but onWakeup posts to mHandler; onWakeup runs its hook on the caller's
     * thread. Each boolean callback returns false.
     */
    public VoiceRecognizerListener mMyVoiceRecognizerListener = new VoiceRecognizerListener() {

        @Override
        public void onWakeup() throws RemoteException {
            onRecognizeWakeup();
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
        public void onUpdateVolume(int v) throws RemoteException {
            // The volume level travels in arg1 and comes out as msg.arg1 in handleMessage.
            mHandler.obtainMessage(MSG_UPDATE_VOLUME, v, 0).sendToTarget();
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
}
