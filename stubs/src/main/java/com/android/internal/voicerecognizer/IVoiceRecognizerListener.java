/*
 * Stands in for the glass device's firmware: the callback interface through which the
 * "voicerecog" service reaches a client, in the shape of an AIDL interface.
 */
package com.android.internal.voicerecognizer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVoiceRecognizerListener extends IInterface {
	void onWakeup() throws RemoteException;

	void onReadyForSpeaking() throws RemoteException;

	boolean onResult(String result, float score) throws RemoteException;

	boolean onEnd(String error) throws RemoteException;

	void onUpdateVolume(int volume) throws RemoteException;

	boolean onCanceled() throws RemoteException;

	boolean onRecordingStop() throws RemoteException;

	void onPreempted() throws RemoteException;

	void onTTSPlayBegin(String tts) throws RemoteException;

	void onTTSPlayEnd(String tts) throws RemoteException;

	void onTTSPlayCanceled(String tts) throws RemoteException;

	abstract class Stub extends Binder implements IVoiceRecognizerListener {
		private static final String DESCRIPTOR = IVoiceRecognizerListener.class.getCanonicalName();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * For a binder from another process this stub returns null, whereas a generated AIDL Stub
		 * wraps it in a proxy.
		 */
		public static IVoiceRecognizerListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IVoiceRecognizerListener) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
