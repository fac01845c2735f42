/*
 * Stands in for the glass device's firmware: the "voicerecog" system service. It keeps its clients,
 * lets one listen at a time, plays no sound and hears nothing by itself. What the device would do
 * on its own (hear speech, fail, wake up, measure the volume, finish speaking) is driven through
 * hear, fail, wakeUp, updateVolume and finishTTS. Every call runs on the caller's thread, at once.
 *
 * The host registers it; a Robolectric test does so with
 * ShadowServiceManager.addBinderService("voicerecog", IVoiceRecognizerManager.class, service).
 */
package com.android.internal.voicerecognizer;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;

public class VoiceRecognizerService extends IVoiceRecognizerManager.Stub {
	private final ArrayList<RecognizeClient> mClients = new ArrayList<RecognizeClient>();
	private final HashMap<String, String> mParameters = new HashMap<String, String>();
	private RecognizeClient mListening = null;
	private RecognizeClient mSpeaking = null;
	private String mPlaying = null;

	@Override
	public void registerClient(RecognizeClient client) {
		if (!mClients.contains(client)) {
			mClients.add(client);
		}
	}

	@Override
	public void unRegisterClient(RecognizeClient client) {
		mClients.remove(client);
		if (mListening == client) {
			mListening = null;
		}
	}

	@Override
	public void startRecognize(RecognizeClient client) throws RemoteException {
		if (mClients.contains(client) && (mListening == null || mListening == client)) {
			listen(client);
		}
	}

	@Override
	public void startRecognizeForce(RecognizeClient client) throws RemoteException {
		if (!mClients.contains(client)) {
			return;
		}
		RecognizeClient preempted = mListening;
		if (preempted != null && preempted != client) {
			mListening = null;
			preempted.getListener().onPreempted();
		}
		listen(client);
	}

	private void listen(RecognizeClient client) throws RemoteException {
		mListening = client;
		client.getListener().onReadyForSpeaking();
	}

	@Override
	public void stopRecognize(RecognizeClient client) throws RemoteException {
		if (mListening == client) {
			mListening = null;
			client.getListener().onRecordingStop();
		}
	}

	@Override
	public void stopRecognizeImmediate(RecognizeClient client) throws RemoteException {
		if (mListening == client) {
			mListening = null;
			client.getListener().onCanceled();
		}
	}

	@Override
	public void playTTS(String tts, boolean canBePreempted) throws RemoteException {
		stopTTS();
		if (!mClients.isEmpty()) {
			mSpeaking = mClients.get(mClients.size() - 1);
			mPlaying = tts;
			mSpeaking.getListener().onTTSPlayBegin(tts);
		}
	}

	@Override
	public void stopTTS() throws RemoteException {
		if (mPlaying != null) {
			String tts = mPlaying;
			mPlaying = null;
			mSpeaking.getListener().onTTSPlayCanceled(tts);
		}
	}

	@Override
	public boolean setParameter(String key, String value) {
		if ("recognize".equals(key) || "tts".equals(key) || "client_recog".equals(key)) {
			// The enable flag is bit 4 of the decimal number that the client sends.
			value = (Integer.parseInt(value) & (1 << 4)) != 0 ? "true" : "false";
		}
		mParameters.put(key, value);
		return true;
	}

	@Override
	public String getParameter(String key) {
		return mParameters.get(key);
	}

	/** The listening client hears text: it gets the result, stops listening and ends. */
	public void hear(String text, float score) throws RemoteException {
		RecognizeClient client = mListening;
		if (client != null) {
			client.getListener().onResult(text, score);
			mListening = null;
			client.getListener().onEnd(null);
		}
	}

	/** Recognition fails: the listening client stops and ends with the error. */
	public void fail(String error) throws RemoteException {
		RecognizeClient client = mListening;
		if (client != null) {
			mListening = null;
			client.getListener().onEnd(error);
		}
	}

	/** The wake-up word is heard: the client registered last wakes up. */
	public void wakeUp() throws RemoteException {
		if (!mClients.isEmpty()) {
			mClients.get(mClients.size() - 1).getListener().onWakeup();
		}
	}

	public void updateVolume(int volume) throws RemoteException {
		if (mListening != null) {
			mListening.getListener().onUpdateVolume(volume);
		}
	}

	/** The playing text has been spoken to its end. */
	public void finishTTS() throws RemoteException {
		if (mPlaying != null) {
			String tts = mPlaying;
			mPlaying = null;
			mSpeaking.getListener().onTTSPlayEnd(tts);
		}
	}
}
