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
import android.widget.GestureDetector;
import android.widget.GlassFrameLayout;

import java.util.ArrayList;
import java.util.Locale;

public class VoiceRecognizerView extends GlassFrameLayout {
    protected int mRecType = VoiceRecognizer.REC_TYPE_COMMAND;
    private VoiceRecognizer mVoiceRecognizer = null;
    private GestureDetector mGestureDetector = null;
    private MyGestureDetector mSimpleGesture;
    private boolean mHasDownEvent = false;

    private boolean mAutoRecognize = true;
    private boolean mFirstDraw = false;

    private boolean mHandled = false;
    private String mRecognizeResult = "";
    private boolean mWaitForCommit = false;
    private boolean mCommited = false;
    protected String mCommit = "确定";
    private String mContent = "";

    /**
     * One handler dispatches all of these, so the what codes must stay distinct.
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
     * Handler() binds to the looper of the thread that constructs the view. Every listener
     * callback except onWakeup is posted here, so the overridable hooks and all result/commit
     * state changes run on that one thread, in arrival order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_START_REC:
                    mVoiceRecognizer.startRecognize();
                    break;

                case MSG_READY_FOR_SPEAKING:
                    onRecognizeReadyForSpeaking();
                    break;

                case MSG_CANCEL:
                    onRecognizeCanceld();
                    break;

                case MSG_RECORDING_STOP:
                    onRecognizeRecordingStop();
                    break;

                case MSG_UPDATE_VOLUME:
                    onRecognizeUpdateVolume(msg.arg1);
                    break;

                case MSG_PREEMPTED:
                    onRecognizePreempted();
                    break;

                case MSG_STOP_REC:
                    mVoiceRecognizer.stopRecognize();
                    break;

                case MSG_RST: {
                    Bundle b = (Bundle)msg.obj;
                    mHandled = onRecognizeResult(b.getString("result"),
                                b.getFloat("score"));
                } break;

                case MSG_FIRST_DRAW:
                    mVoiceRecognizer.register();
                    break;

                case MSG_END:
                    onRecognizeEnd((String)msg.obj);
                    break;

                case MSG_TTS_BEAGIN:
                    onTTSPlayBegin((String)msg.obj);
                    break;

                case MSG_TTS_END:
                    onTTSPlayEnd((String)msg.obj);
                    break;

                case MSG_TTS_CANCELED:
                    onTTSPlayCanceled((String)msg.obj);
                    break;
            }
        }
    };

    private VoiceRecognizerListener mMyVoiceRecognizerListener = new VoiceRecognizerListener() {
        @Override
        public void onWakeup() throws RemoteException {
            // Called directly on the recognizer's calling thread, not through mHandler, unlike
            // every other hook.
            onRecognizeWakeup();
        }

        @Override
        public void onReadyForSpeaking() throws RemoteException {
            mHandler.sendEmptyMessage(MSG_READY_FOR_SPEAKING);
        }

        @Override
        public boolean onResult(String result, float score) throws RemoteException {
            // These keys must match the ones read back in the MSG_RST case.
            Bundle b = new Bundle();
            b.putString("result", result);
            b.putFloat("score", score);

            mHandler.obtainMessage(MSG_RST, b).sendToTarget();
            // The handled verdict is computed later on the handler thread, so the listener can
            // only answer false here.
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

    public VoiceRecognizerView(Context context) {
        this(context, null, 0);
    }

    public VoiceRecognizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceRecognizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs from the constructor before mVoiceRecognizer exists and before any subclass field
        // initializers have run, so an override should only set mRecType. The value left here is
        // the type the recognizer is built with.
        initRecType();

        mVoiceRecognizer = new VoiceRecognizer(mRecType, mMyVoiceRecognizerListener);

        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Only the exit word for the current language is registered, although results for either
        // word are treated as exit.
        if ("zh".equals(language)) {
            mVoiceRecognizer.addRecognizeCommand(VoiceRecognizer.CMD_EXIT_ZH);
        } else {
            mVoiceRecognizer.addRecognizeCommand(VoiceRecognizer.CMD_EXIT_EN);
        }

        mSimpleGesture = new MyGestureDetector();
        mGestureDetector = new GestureDetector(context, mSimpleGesture);
        setSimpleGesture(mSimpleGesture);
    }

    protected void initRecType() {
    }

    protected String getString(int stringId) {
        return getContext().getString(stringId);
    }

    public void onScreenStateChanged(int screenState) {
        Log.d("sn", "onScreenStateChanged " + (screenState == SCREEN_STATE_OFF ? "OFF" : "ON") + " visibility:" + getVisibility());
        // Only a visible view reacts, and values other than 0 and 1 are ignored.
        if (VISIBLE == getVisibility()) {
            if (SCREEN_STATE_OFF == screenState) {
                requestUnRegister();
            } else if (SCREEN_STATE_ON == screenState) {
                requestStartRecognize();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees a touch stream only if it accepted that stream's ACTION_DOWN.
        // Action 20 is the only event passed without one.
        boolean ret = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
            mHasDownEvent = true;

        // action 20 is a glass-specific event passed to the gesture detector without a preceding down
        if (mHasDownEvent || event.getAction() == 20) {
            ret = mGestureDetector.onTouchEvent(event);
        }

        // A rejected down leaves the rest of the stream ignored until the next down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!ret) {
                mHasDownEvent = false;
            }
        }

        // UP and CANCEL close the stream, so the next one must start with a fresh down.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mHasDownEvent = false;
        }

        return ret;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // One-shot per attach: mFirstDraw is armed in onAttachedToWindow. Both messages go to the
        // same handler in order, so register runs before startRecognize.
        if (mFirstDraw) {
            if (mAutoRecognize) {
                Log.d("VoiceRecognizerActivity", "dispatchDraw ..." + mFirstDraw);
                mFirstDraw = false;
                mHandler.sendEmptyMessage(MSG_FIRST_DRAW);
                mHandler.sendEmptyMessage(MSG_START_REC);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoRecognize)
            mFirstDraw = true;
        Log.d("sn+++", "onAttachedToWindow ...");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAutoRecognize) {
            // Dropping queued first-draw and start messages keeps a pending one from restarting
            // recognition after detach. It is guarded by mAutoRecognize, as in onAttachedToWindow.
            mHandler.removeMessages(MSG_START_REC);
            mHandler.removeMessages(MSG_FIRST_DRAW);
            mVoiceRecognizer.stopRecognize();
            mVoiceRecognizer.unRegister();
        }
    }

    private boolean onRecognizeResult(String result, float score) {
        if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
            String commit = mCommit + "。";
            // The commit word counts with or without a trailing Chinese full stop, but only after
            // an end has armed mWaitForCommit. Before that it is appended as ordinary text.
            if (mWaitForCommit && (commit.equals(result) || mCommit.equals(result))) {
                Log.d("sn", "commit ...");
                mCommited = true;
            } else {
                mWaitForCommit = false;
                // Results accumulate across restarts: "今天" then "下雨" gives
                // onDictationResult("今天下雨"). Any non-commit result also disarms the commit wait
                // until the next end.
                mRecognizeResult += result;
                onDictationResult(mRecognizeResult);
            }
            // Dictation always reports handled; mHandled is only read on the command path.
            return true;
        }

        mRecognizeResult = result;
        // Both exit words match whatever the locale, so a command spelled "exit" or "退出" never
        // reaches onCommandResult.
        if (result != null && (VoiceRecognizer.CMD_EXIT_ZH.equals(result) ||
                VoiceRecognizer.CMD_EXIT_EN.equals(result))) {
            return onExit(score);
        } else {
            return onCommandResult(result, score);
        }
    }

    private void onRecognizeEnd(String error) {
        // Null and empty both mean no error.
        boolean hasError = (null != error && !"".equals(error));
        if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
            // A dictation session keeps restarting until the commit word has been heard. mCommited
            // is set in onRecognizeResult or initCommitState and cleared when the dictation ends,
            // so the next dictation waits for its own commit.
            if (!mCommited) {
                mWaitForCommit = true;
                mHandler.sendEmptyMessage(MSG_START_REC);
            } else {
                mCommited = false;
                mWaitForCommit = false;
                onDictationEnd(mRecognizeResult, error);
                // mContent becomes the starting text of the next dictation.
                mRecognizeResult = mContent;
            }
        } else {
            // The handled flag from the last result decides the outcome. If it is set or there is
            // an error, the interaction ends and the recognizer stops. Otherwise the text is
            // dropped and listening restarts. mHandled is cleared so the next round starts
            // unhandled.
            if (mHandled || hasError) {
                onCommandEnd(mRecognizeResult, error);
                mRecognizeResult = "";
                mHandled = false;
                mHandler.sendEmptyMessage(MSG_STOP_REC);
            } else {
                // keep waiting for result
                mRecognizeResult = "";
                mHandler.sendEmptyMessage(MSG_START_REC);
            }
        }
    }


    //Overridable callbacks

    /**
     * Recognizer woke up
     */
    protected void onRecognizeWakeup() {
    }

    /**
     * State ready for speaking
     */
    protected void onRecognizeReadyForSpeaking() {
    }

    /**
     * Recording stopped
     */
    protected void onRecognizeRecordingStop() {
    }

    /**
     * Update speaker volume
     * @param volume speaker volume
     */
    protected void onRecognizeUpdateVolume(int volume) {
    }

    /**
     * Cancelled from remote
     */
    protected boolean onRecognizeCanceld() {
        return false;
    }

    /**
     * Recognizer was preempted
     */
    protected void onRecognizePreempted() {
    }

    /**
     * TTS play begin
     * @param tts TTS play context
     */
    protected void onTTSPlayBegin(String tts) {
    }

    /**
     * TTS play end
     * @param tts TTS play context
     */
    protected void onTTSPlayEnd(String tts) {
    }

    /**
     * TTS playing canceled
     * @param tts TTS play context
     */
    protected void onTTSPlayCanceled(String tts) {
    }

    /**
     * Base class override, callback for exit command result from remote
     * @param score Recognized score
     * @return true: consumed the message.false: not consumed
     */
    protected boolean onExit(float score) {
        return false;
    }

    /**
     * Base class override, callback for recognize COMMAND result from remote
     * @param result TERMINAL recognized result
     * @return true: consumed the message.false: not consumed
     */
    protected boolean onCommandResult(String result, float score) {
        return false;
    }

    /**
     * Base class override, callback for recognize COMMAND interacting end with
     *  remote
     */
    protected void onCommandEnd(String result, String error) {
    }

    /**
     * Base class override, callback for recognize DICTATION result from remote
     */
    protected void onDictationResult(String result) {
    }

    /**
     * Base class override, callback for recognize DICTATION interacting end
     * with remote
     */
    protected void onDictationEnd(String result, String error) {
    }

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
     * The gesture hooks default to true, so taps, slides and long presses are consumed unless a
     * subclass overrides them.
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
     *Reset state before again recognize
     */
    protected void clearDictationResult() {
        // Clears only the accumulated text; the commit flags keep their state across the restart.
        mRecognizeResult = "";
        mVoiceRecognizer.stopRecognize();
        mVoiceRecognizer.startRecognize();
    }


    /**
     * Register with the recognizer
     */
    protected void requestRegister() {
        mVoiceRecognizer.register();
    }

    /**
     * Unregister from the recognizer
     */
    protected void requestUnRegister() {
        mVoiceRecognizer.unRegister();
    }

    /**
     * Start recognizing; registers first unless the type is grammar
     */
    protected void requestStartRecognize() {
        if (mRecType != VoiceRecognizer.REC_TYPE_GRAMMAR) {
            mVoiceRecognizer.register();
        }
        mVoiceRecognizer.startRecognize();
    }

    /**
     * Register and force recognizing to start
     */
    protected void requestStartRecognizeForce() {
        mVoiceRecognizer.register();
        mVoiceRecognizer.startRecognizeForce();
    }

    /**
     * Stop recognizing and drop any pending restart
     */
    protected void requestStopRecognize() {
        // Removing queued MSG_START_REC keeps a restart posted by onRecognizeEnd from undoing this
        // stop.
        mHandler.removeMessages(MSG_START_REC);
        mVoiceRecognizer.stopRecognize();
    }

    /**
     * Stop recognize immediately, use for user stop recognize in UI or other
     * conditions
     */
    protected void requestStopRecognizeImmediate() {
        // Same as requestStopRecognize: a queued restart would otherwise resume listening.
        mHandler.removeMessages(MSG_START_REC);
        mVoiceRecognizer.stopRecognizeImmediate();
    }

    /**
     * Play TTS
     * @param tts TTS play context
     */
    protected void requestPlayTTS(String tts) {
        mVoiceRecognizer.playTTS(tts);
    }

    /**
     * Play TTS
     * @param tts TTS play context
     * @param canBePreempted indicates whether or not to canceled or preempted
     */
    protected void requestPlayTTS(String tts, boolean canBePreempted) {
        mVoiceRecognizer.playTTS(tts, canBePreempted);
    }

    /**
     * Use the request stop play TTS
     */
    protected void requestStopTTS() {
        mVoiceRecognizer.stopTTS();
    }

    /**
     * Set a recognizer parameter
     * @param key parameter key
     * @param value parameter value
     */
    protected boolean requestSetParameter(String key, String value) {
        return mVoiceRecognizer.setParameter(key, value);
    }

    /**
     * Enable or disable recognizing
     */
    protected boolean requestEnableRecognize(boolean enable, boolean showUI) {
        return mVoiceRecognizer.enableRecognize(enable, showUI);
    }

    /**
     * Enable or disable TTS
     */
    protected boolean requestEnableTTS(boolean enable, boolean showUI) {
        return mVoiceRecognizer.enableTTS(enable, showUI);
    }

    /**
     * Enable or disable client-side recognizing
     */
    protected boolean requestEnableClientRecognize(boolean enable, boolean showUI) {
        return mVoiceRecognizer.enableClientRecognize(enable, showUI);
    }

    /**
     * Get a recognizer parameter
     * @param key parameter key
     */
    protected String requestGetParameter(String key) {
        return mVoiceRecognizer.getParameter(key);
    }

    /**
     * Recognizer IS ENBALE ?
     * @return true:Recognizer is enable
     *
     */
    protected boolean isRecognizerEnabled() {
        return mVoiceRecognizer.isRecognizerEnabled();
    }

    /**
     * Setup VAD timeout
     * @param front VAD no-voice data front timeout
     * @param back  VAD no-voice data back timeout
     */
    protected boolean setRecognizerVADTimeout(int front, int back) {
        return mVoiceRecognizer.setVADTimeout(front, back);
    }

    /**
     * Setup Recognize timeout
     * @param timeout Recognize timeout
     */
    protected boolean setRecognizeTimeout(int timeout) {
        return mVoiceRecognizer.setRecognizeTimeout(timeout);
    }

    /**
     * Initialize commit state, so DICTATION does not wait for a commit
     * command.
     */
    protected void initCommitState() {
        // With these flags the first end of a dictation goes straight to onDictationEnd instead of
        // waiting for the commit word.
        mCommited = true;
        mWaitForCommit = false;
    }

    /**
     * Setup cooperative applications of representations
     * @param name applications of representations
     */
    public void setAppName(String name) {
        mVoiceRecognizer.setAppName(name);
    }

    /**
     * Recognizer COMMAND Setting
     * @param cmds the cooperative applications of the COMMAND
     */
    public void setRecognizeCommands(ArrayList<String> cmds) {
        mVoiceRecognizer.setRecognizeCommands(cmds);
    }

    /**
     * Recognizer COMMAND Setting
     * @param cmd the recognition of the COMMAND
     */
    public void addRecognizeCommand(String cmd) {
        mVoiceRecognizer.addRecognizeCommand(cmd);
    }

    /**
     * Recognizer COMMAND Setting
     * @param cmds the cooperative applications of the COMMAND
     */
    public void addRecognizeCommands(ArrayList<String> cmds) {
        mVoiceRecognizer.addRecognizeCommands(cmds);
    }

    /**
     * Setup the cooperative applications of the COMMAND and display
     * @param cmds the cooperative applications of the COMMAND and display
     */
    protected void setRecognizeDisplayCommands(ArrayList<String> cmds) {
        mVoiceRecognizer.setRecognizeDisplayCommands(cmds);
    }

    /**
     * Setup a cooperative applications of the COMMAND and display
     * @param cmd cooperative applications of the COMMAND and display
     */
    protected void addRecognizeDisplayCommand(String cmd) {
        mVoiceRecognizer.addRecognizeDisplayCommand(cmd);
    }

    /**
     * Setup cooperative applications of the COMMAND and display
     * @param cmds cooperative applications of the COMMAND and display
     */
    protected void addRecognizeDisplayCommands(ArrayList<String> cmds) {
        mVoiceRecognizer.addRecognizeDisplayCommands(cmds);
    }

    /**
     * Setup identifying hint strings
     * @param str identifying hint string
     */
    protected void setRecognizeDisplayStr(String str) {
        mVoiceRecognizer.setRecognizeDisplayStr(str);
    }

    /**
     * Setup APP ICON
     * @param resid App icon
     */
    public void setAppIcon(int resid) {
        mVoiceRecognizer.setAppIcon(resid);
    }

    /**
     * Toggle the display mode, widget mode and tip mode
     * @param showWidget true: The widget mode
     * false: tip mode
     */
    protected void setShowWidget(boolean showWidget) {
        mVoiceRecognizer.setShowWidget(showWidget);
    }

    /**
     * Whether the recognizer uses a timeout
     * @param useTimeout true/false
     */
    protected void setUseTimeout(boolean useTimeout) {
        mVoiceRecognizer.setUseTimeout(useTimeout);
    }

    /**
     * Identification type settings
     * @param type Recognizer type
     */
    protected void setType(int type) {
        // Keeps the local type and the recognizer's type in step; onRecognizeResult and
        // onRecognizeEnd branch on mRecType.
        mRecType = type;
        mVoiceRecognizer.setType(type);
    }

    /**
     * @return Current Recognizer type
     */
    protected int getType() {
        return mRecType;
    }

    /**
     * Dictation
     * @param confirm confirm string, also used as the commit command
     */
    public void setDictationInfo(String title, String subTitle, String confirm, boolean customLayout) {
        // A null confirm keeps the previous commit word locally but is still passed on to the
        // recognizer.
        if (null != confirm)
            mCommit = confirm;

        mVoiceRecognizer.setDictationInfo(title, subTitle, confirm, customLayout);
    }

    /**
     * Set grammar for command mode of voice recognition
     */
    public void setGrammar(String grammar) {
        mVoiceRecognizer.setGrammar(grammar);
    }

    /**
     * Setting recognition to start automatically on the first draw after
     * attaching
     */
    public void setAutoRecognize(boolean autoRecognize) {
        mAutoRecognize = autoRecognize;
    }
}
