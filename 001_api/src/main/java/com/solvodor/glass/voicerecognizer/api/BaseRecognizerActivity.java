/*
 * Wraps a VoiceRecognizer in an Activity and turns its listener callbacks into overridable hook
 * methods. onCreate builds the recognizer from the mRecType value at that moment and passes it
 * mMyVoiceRecognizerListener. Most listener callbacks post a message to mHandler, whose
 * handleMessage then calls the matching hook or recognizer method on the handler's thread.
 * Subclasses override the empty on* hooks to react, and use the request* methods to drive
 * registration, recognition and speech output. onResult and onEnd here only log, so no recognition
 * text reaches a subclass hook.
 */
package com.solvodor.glass.voicerecognizer.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

public class BaseRecognizerActivity extends Activity {
    private VoiceRecognizer mVoiceRecognizer = null;
    /**
     * Read only in onCreate to choose the recognizer type, so a subclass must change it before
     * super.onCreate runs for the change to have any effect.
     */
    protected int mRecType = VoiceRecognizer.REC_TYPE_COMMAND;

    /**
     * Message codes for mHandler; each case in handleMessage keys on one of these, so the values
     * must stay distinct.
     */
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

    private boolean mHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVoiceRecognizer = new VoiceRecognizer(mRecType, mMyVoiceRecognizerListener);
    }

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

    /**
     * Posts to mHandler so the recognizer's playTTS runs on the handler's thread, whereas
     * requestPlayTTS calls it directly on the caller's thread.
     */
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

    private final void onRecognizeEnd(String err) {

    }

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread constructing the
     * activity, so everything posted from the listener or the public TTS methods is processed
     * there in posting order.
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
                case MSG_END:
                    onRecognizeEnd((String) msg.obj);
                    break;
                case MSG_CANCEL: {
                    onRecognizeCanceld();
                }
                break;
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
     * Callbacks from the recognizer, declared to throw RemoteException. All but onWakeup, onResult
     * and onEnd hand their work to mHandler; onWakeup calls its hook directly, so that hook runs
     * on whatever thread delivers the callback.
     */
    public VoiceRecognizerListener mMyVoiceRecognizerListener = new VoiceRecognizerListener() {
        public void onWakeup() throws RemoteException {
            onRecognizeWakeup();
        }

        public void onReadyForSpeaking() throws RemoteException {
            mHandler.sendEmptyMessage(MSG_READY_FOR_SPEAKING);
        }

        // Only logs the text and returns false; no subclass hook receives the result.
        public boolean onResult(String result, float score) throws RemoteException {
            Log.d("sn", "onResult " + result);
            return false;
        }

        public boolean onEnd(String error) throws RemoteException {
            Log.d("sn", "onEnd " + error);
            return false;
        }

        public void onUpdateVolume(int volume) throws RemoteException {
            // The volume travels in arg1, which the MSG_UPDATE_VOLUME case reads; arg2 is 0 and
            // never read.
            mHandler.obtainMessage(MSG_UPDATE_VOLUME, volume, 0).sendToTarget();
        }

        public boolean onRecordingStop() throws RemoteException {
            mHandler.sendEmptyMessage(MSG_RECORDING_STOP);
            return false;
        }

        public boolean onCanceled() throws RemoteException {
            Log.d("sn", "onCanceled");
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

    protected void requestRegister() {
        mVoiceRecognizer.register();
    }

    protected void requestUnRegister() {
        mVoiceRecognizer.unRegister();
    }

    /**
     * 使能/屏蔽语音识别功能
     */
    protected boolean requestEnableRecognize(boolean enable, boolean showUI) {
        return mVoiceRecognizer.enableRecognize(enable, showUI);
    }

    /**
     * Registers on every call before starting, so callers need not call requestRegister first;
     * both calls run on the caller's thread, not through mHandler.
     */
    protected void requestStartRecognize() {
        mVoiceRecognizer.register();
        mVoiceRecognizer.startRecognize();
    }
    /**
     * Same order as requestStartRecognize, but ends with startRecognizeForce.
     */
    protected void requestStartRecognizeForce() {
        mVoiceRecognizer.register();
        mVoiceRecognizer.startRecognizeForce();
    }

    protected void requestPlayTTS(String tts) {
        mVoiceRecognizer.playTTS(tts);
    }

    protected void requestStopTTS() {
        mVoiceRecognizer.stopTTS();
    }
}
