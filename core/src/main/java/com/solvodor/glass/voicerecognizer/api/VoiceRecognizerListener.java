/*
 * Empty base implementation of the IVoiceRecognizerListener binder stub, so a subclass overrides
 * only the callbacks it needs. Every boolean callback returns false and every void callback does
 * nothing.
 */
package com.solvodor.glass.voicerecognizer.api;

import android.os.RemoteException;

import com.android.internal.voicerecognizer.IVoiceRecognizerListener;

/**
 * As a Stub subclass, an instance is a Binder object that can be passed to the recognizer service,
 * and its callbacks arrive through binder calls.
 */
public class VoiceRecognizerListener extends IVoiceRecognizerListener.Stub {

	@Override
	public void onWakeup() throws RemoteException {

	}

	@Override
	public void onReadyForSpeaking() throws RemoteException {

	}

	@Override
	public boolean onResult(String result, float score) throws RemoteException {
		return false;
	}

	@Override
	public boolean onEnd(String error) throws RemoteException {
		return false;
	}

	@Override
	public void onUpdateVolume(int volume) throws RemoteException {

	}

	@Override
	public boolean onCanceled() throws RemoteException {
		return false;
	}

	@Override
	public boolean onRecordingStop() throws RemoteException {
		return false;
	}

	@Override
	public void onPreempted() throws RemoteException {

	}

	@Override
	public void onTTSPlayBegin(String tts) throws RemoteException {

	}

	@Override
	public void onTTSPlayEnd(String tts) throws RemoteException {

	}

	@Override
	public void onTTSPlayCanceled(String tts) throws RemoteException {

	}

}
