/*
 * Stands in for the glass device's firmware: the interface of the "voicerecog" system service, in
 * the shape of an AIDL interface.
 */
package com.android.internal.voicerecognizer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVoiceRecognizerManager extends IInterface {
	void registerClient(RecognizeClient client) throws RemoteException;

	void unRegisterClient(RecognizeClient client) throws RemoteException;

	void startRecognize(RecognizeClient client) throws RemoteException;

	void startRecognizeForce(RecognizeClient client) throws RemoteException;

	void stopRecognize(RecognizeClient client) throws RemoteException;

	void stopRecognizeImmediate(RecognizeClient client) throws RemoteException;

	void playTTS(String tts, boolean canBePreempted) throws RemoteException;

	void stopTTS() throws RemoteException;

	boolean setParameter(String key, String value) throws RemoteException;

	String getParameter(String key) throws RemoteException;

	/**
	 * No onTransact is overridden, so calls arriving through transact never reach these methods,
	 * unlike a generated AIDL Stub, which dispatches them.
	 */
	abstract class Stub extends Binder implements IVoiceRecognizerManager {
		private static final String DESCRIPTOR = IVoiceRecognizerManager.class.getCanonicalName();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IVoiceRecognizerManager asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IVoiceRecognizerManager) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
