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

/**
 * Base activity that wires a VoiceRecognizer to the activity lifecycle and turns its callbacks
 * into overridable hooks. Type 1 is handled as dictation: results build up until the commit word
 * is heard. Every other type is handled as commands, each judged on its own.
 */
public class VoiceRecognizerFragmentActivity extends FragmentActivity {
    /** recognize type, 0 by default */
    protected int mRecType = VoiceRecognizer.REC_TYPE_COMMAND;
    private VoiceRecognizer mVoiceRecognizer = null;
    private GestureDetector mGestureDetector = null;
    /**
     * True only while a touch sequence whose down event the detector consumed is in progress.
     * Moves from an unconsumed sequence are not forwarded.
     */
    private boolean mHasDownEvent = false;
    /**
     * The return value of the last command hook. It is set when the result message is handled and
     * read when the later end message is handled.
     */
    private boolean mHandled = false;
    /**
     * Dictation text built up across sessions, or the last command result.
     */
    private String mRecognizeResult = "";
    /**
     * Stays true until the first onWindowFocusChanged. This lets the first start wait for focus
     * rather than for onResume.
     */
    private boolean mFirstGotFocus = true;
    /** auto recognize */
    protected boolean mAutoRecognize = true;
    /** whether wait for the commit word, only for dictation */
    boolean mWaitForCommit = false;
    /** whether commited */
    boolean mCommited = false;
    /** commit word */
    protected String mCommit = "确定";
    /** preset content */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The recognizer gets whatever mRecType holds at this point. A later change has to go
        // through setType so the recognizer and the local routing stay in step.
        mVoiceRecognizer = new VoiceRecognizer(mRecType, mMyVoiceRecognizerListener);
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Only the command for the current locale is registered. onRecognizeResult still treats
        // both "退出" and "exit" as the exit command.
        if ("zh".equals(language))
            mVoiceRecognizer.addRecognizeCommand(VoiceRecognizer.CMD_EXIT_ZH);
        else
            mVoiceRecognizer.addRecognizeCommand(VoiceRecognizer.CMD_EXIT_EN);
        mGestureDetector = new GestureDetector(this, new MyGestureDetector());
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

        @Override
        public boolean onSlideLeft(boolean fromPhone) {
            return onSlideLeftEvent();
        }

        @Override
        public boolean onSlideRight(boolean fromPhone) {
            return onSlideRightEvent();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            mHasDownEvent = true;
        // action 20 is passed to the gesture detector even without a preceding down event
        if (mHasDownEvent || event.getAction() == 20)
            ret = mGestureDetector.onTouchEvent(event);
        // If the detector declines the down event, drop the sequence so the following moves are
        // ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !ret)
            mHasDownEvent = false;
        // Up or cancel ends the sequence, so the next gesture has to begin with a fresh down.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            mHasDownEvent = false;
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("sn", "onPause ...");
        // In auto mode recognition is torn down on every pause and rebuilt in onResume. Pending
        // start and register messages are removed first, so a queued one cannot restart
        // recognition after the pause.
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
        // In manual mode pauses leave recognition to the subclass. Teardown happens only here.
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
        // The first resume is skipped because the first start comes from onWindowFocusChanged.
        // Register is queued before start, and the handler runs them in that order.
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
        // This is cleared on any focus change, gained or lost, so this path starts recognition at
        // most once.
        mFirstGotFocus = false;
    }

    /**
     * Every recognizer event is funnelled through here, so the subclass hooks run on this
     * handler's thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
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
                case MSG_RST:
                    Bundle b = (Bundle) msg.obj;
                    // The hook's answer is kept for onRecognizeEnd. It only counts if this result
                    // is handled before the end message.
                    mHandled = onRecognizeResult(b.getString("result"), b.getFloat("score"));
                    break;
                case MSG_END:
                    onRecognizeEnd((String) msg.obj);
                    break;
                case MSG_UPDATE_VOLUME:
                    onRecognizeUpdateVolume(msg.arg1);
                    break;
                case MSG_CANCEL:
                    onRecognizeCanceld();
                    break;
                case MSG_PREEMPTED:
                    onRecognizePreempted();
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
                case MSG_WINDOW_FOCUS_CHANGED:
                    Log.d("sn", "MSG_WINDOW_FOCUS_CHANGED ...");
                    mVoiceRecognizer.register();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every method except onWakeup only posts a message. onWakeup calls its hook directly on the
     * calling thread.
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
            // The subclass decision is made later on the handler thread, so it cannot be returned
            // here. This always returns false.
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
     * Routes a result by type. Dictation always returns true, but its end is decided by mCommited,
     * not by the value returned here.
     */
    private final boolean onRecognizeResult(String result, float score) {
        Log.d("sn", "onRecognizeResult " + result + " " + score);
        if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
            String commit = mCommit + "。";
            // The commit word counts only after a session has ended without a commit. It matches
            // with or without a trailing "。". For example, with mCommit "确定" both "确定" and "确定。"
            // commit, and the word is not appended to the text.
            if (mWaitForCommit && (commit.equals(result) || mCommit.equals(result))) {
                Log.d("sn", "commit ...");
                mCommited = true;
            } else {
                // Any other speech cancels the wait for commit and is appended. The hook gets the
                // whole text so far, not just the new piece.
                mWaitForCommit = false;
                mRecognizeResult += result;
                onDictationResult(mRecognizeResult);
            }
        } else {
            mRecognizeResult = result;
        }

        if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
            return true;
        } else {
            // The exit words are checked first, so onCommandResult never sees them.
            if (result != null && (VoiceRecognizer.CMD_EXIT_ZH.equals(result) ||
                    VoiceRecognizer.CMD_EXIT_EN.equals(result)))
                return onExit(score);
            else
                return onCommandResult(result, score);
        }
    }

    private final void onRecognizeEnd(String error) {
        // Null and "" both count as a normal end.
        boolean hasError = error != null && !"".equals(error);
        Log.d("VoiceRecognizerActivity", "onRecognizeEnd ..." + mCommited + " " + hasError);

        if (mRecType == VoiceRecognizer.REC_TYPE_DICTATION) {
            // Dictation ends only on a commit or an error. Afterwards the text restarts from the
            // preset content, not from an empty string.
            if (mCommited || hasError) {
                mCommited = false;
                mWaitForCommit = false;
                onDictationEnd(mRecognizeResult, error);
                mRecognizeResult = mContent;
            } else {
                // Without a commit, listen again and treat the next utterance as a possible commit
                // word.
                mWaitForCommit = true;
                mHandler.sendEmptyMessage(MSG_START_REC);
            }
        } else {
            // A handled command or an error ends the session and stops recognition. Otherwise the
            // result is dropped and recognition restarts.
            if (mHandled || hasError) {
                onCommandEnd(mRecognizeResult, error);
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
     * just overwrite this function, it will be called when the recognizer
     * wakes up
     */
    protected void onRecognizeWakeup() {
    }

    /**
     * just overwrite this function, it will be called when the recognizer is
     * ready for speaking
     */
    protected void onRecognizeReadyForSpeaking() {
    }

    /**
     * just overwrite this function, it will be called when recording stops
     */
    protected void onRecognizeRecordingStop() {
    }

    /**
     * just overwrite this function, it will be called when the volume is
     * updated
     */
    protected void onRecognizeUpdateVolume(int volume) {
    }

    /**
     * just overwrite this function, it will be called when recognizing is
     * canceled
     */
    protected boolean onRecognizeCanceld() {
        return false;
    }

    /**
     * just overwrite this function, it will be called when recognizing is
     * preempted
     */
    protected void onRecognizePreempted() {
    }

    /**
     * just overwrite this function, it will be called when tts play begins
     * 
     * @param tts
     *            tts info
     */
    protected void onTTSPlayBegin(String tts) {
    }

    /**
     * just overwrite this function, it will be called when tts play ends
     * 
     * @param tts
     *            tts info
     */
    protected void onTTSPlayEnd(String tts) {
    }

    /**
     * just overwrite this function, it will be called when tts play is
     * canceled
     * 
     * @param tts
     *            tts info
     */
    protected void onTTSPlayCanceled(String tts) {
    }

    /**
     * just overwrite this function, it is called when result of 退出 or exit is
     * got.
     * 
     * @param score
     *            recognize score of this command
     * @return true if the command is handled, which ends recognizing
     */
    protected boolean onExit(float score) {
        return false;
    }

    /**
     * just overwrite this function, it is called when command result is got.
     * 
     * @param result
     *            recognize result of this command
     * @param score
     *            recognize score of this command
     * @return true if the command is handled, which ends recognizing;
     *         false to recognize again
     */
    protected boolean onCommandResult(String result, float score) {
        return false;
    }

    /**
     * it will be called when command recognizing ends, after a handled result
     * or an error
     * 
     * @param result
     *            last command result
     * @param error
     *            error message, null or empty for normal end
     */
    protected void onCommandEnd(String result, String error) {
    }

    /**
     * just overwrite this function, it is called when dictation result is got.
     * 
     * @param result
     *            result
     */
    protected void onDictationResult(String result) {
    }

    /**
     * it will be called when dictation is committed or ends with an error
     * 
     * @param result
     *            result
     * @param error
     *            error message, null or empty for normal end
     */
    protected void onDictationEnd(String result, String error) {
    }

    /**
     * clear all of dictation result, restart recognize.
     */
    protected void clearDictationResult() {
        // The text is cleared before the restart so the next result starts a fresh dictation.
        mRecognizeResult = "";
        mVoiceRecognizer.stopRecognize();
        mVoiceRecognizer.startRecognize();
    }

    /**
     * if you want to recognize manually and not auto, you can call this to
     * register.
     */
    protected void requestRegister() {
        mVoiceRecognizer.register();
    }

    /**
     * if you want to recognize manually, you can call this to unregister.
     */
    protected void requestUnRegister() {
        mVoiceRecognizer.unRegister();
    }

    /**
     * if you want to recognize manually, you can call this if you call
     * stopRecognize.
     */
    protected void requestStartRecognize() {
        // Type 3 starts without registering first.
        if (mRecType != VoiceRecognizer.REC_TYPE_GRAMMAR)
            mVoiceRecognizer.register();
        mVoiceRecognizer.startRecognize();
    }

    /**
     * if you want to recognize manually, you can call this if you call
     * stopRecognize.
     */
    protected void requestStartRecognizeForce() {
        mVoiceRecognizer.register();
        mVoiceRecognizer.startRecognizeForce();
    }

    /**
     * if you want to stop recognize manually, you can call this if you
     * call startRecognize.
     */
    protected void requestStopRecognize() {
        // Removing the queued start keeps an already posted restart from undoing this stop. A
        // later end event can still post a new one.
        mHandler.removeMessages(MSG_START_REC);
        mVoiceRecognizer.stopRecognize();
    }

    /** stop recognizing immediately */
    protected void requestStopRecognizeImmediate() {
        mHandler.removeMessages(MSG_START_REC);
        mVoiceRecognizer.stopRecognizeImmediate();
    }

    /** play given text */
    protected void requestPlayTTS(String tts) {
        mVoiceRecognizer.playTTS(tts);
    }

    /**
     * play given text, <b>canBePreempted</b> tells whether this play may be
     * preempted
     **/
    protected void requestPlayTTS(String tts, boolean canBePreempted) {
        mVoiceRecognizer.playTTS(tts, canBePreempted);
    }

    /**
     * stop playing tts
     */
    protected void requestStopTTS() {
        mVoiceRecognizer.stopTTS();
    }

    /**
     * set a recognizer parameter
     * 
     * @param key
     *            parameter key
     * @param value
     *            parameter value
     */
    protected boolean requestSetParameter(String key, String value) {
        return mVoiceRecognizer.setParameter(key, value);
    }

    /**
     * enable or disable recognizing
     */
    protected boolean requestEnableRecognize(boolean enable, boolean showUI) {
        return mVoiceRecognizer.enableRecognize(enable, showUI);
    }

    /**
     * enable or disable tts
     */
    protected boolean requestEnableTTS(boolean enable, boolean showUI) {
        return mVoiceRecognizer.enableTTS(enable, showUI);
    }

    /**
     * use for client to enable/disable recognize
     * 
     * @param enable
     *            enable or not enable
     * @param showUI
     *            whether to show UI
     */
    protected boolean requestEnableClientRecognize(boolean enable, boolean showUI) {
        return mVoiceRecognizer.enableClientRecognize(enable, showUI);
    }

    /** refer requestSetParameter */
    protected String requestGetParameter(String key) {
        return mVoiceRecognizer.getParameter(key);
    }

    /** refer requestEnableRecognize and requestEnableTTS */
    protected boolean isRecognizerEnabled() {
        return mVoiceRecognizer.isRecognizerEnabled();
    }

    /**
     * Tell the recognizer's VAD timeout.
     * 
     * @param frontTime
     *            front timeout
     * @param backTime
     *            back timeout
     */
    protected boolean setRecognizerVADTimeout(int frontTime, int backTime) {
        return mVoiceRecognizer.setVADTimeout(frontTime, backTime);
    }

    /** onTapEvent, override it */
    protected boolean onTapEvent() {
        return true;
    }

    /** onSlideDonwEvent, override it */
    protected boolean onSlideDonwEvent() {
        return true;
    }

    /** onLongPressEvent, override it */
    protected boolean onLongPressEvent() {
        return true;
    }

    /** onSlideLeftEvent, override it */
    protected boolean onSlideLeftEvent() {
        return true;
    }

    /** onSlideRightEvent, override it */
    protected boolean onSlideRightEvent() {
        return true;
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

    /** recognize description content. */
    protected void setRecognizeDisplayStr(String str) {
        mVoiceRecognizer.setRecognizeDisplayStr(str);
    }

    @Deprecated
    protected void setAppIcon(int icon) {
        mVoiceRecognizer.setAppIcon(icon);
    }

    protected void setShowWidget(boolean showWidget) {
        mVoiceRecognizer.setShowWidget(showWidget);
    }

    protected void setUseTimeout(boolean useTimeout) {
        mVoiceRecognizer.setUseTimeout(useTimeout);
    }

    protected void setType(int type) {
        // mRecType is updated along with the recognizer because onRecognizeResult and
        // onRecognizeEnd branch on it.
        mRecType = type;
        mVoiceRecognizer.setType(type);
    }

    protected int getType() {
        return mRecType;
    }

    public void setDictationInfo(String title, String subTitle, String commit, boolean customLayout) {
        // A null commit keeps the current local commit word, but null is still passed on to the
        // recognizer.
        if (commit != null)
            mCommit = commit;
        mVoiceRecognizer.setDictationInfo(title, subTitle, commit, customLayout);
    }

    public void setGrammar(String grammar) {
        mVoiceRecognizer.setGrammar(grammar);
    }
}
