/*
 * Tests VoiceRecognizer on its own, with no activity or view. setUp registers a service under
 * "voicerecog" whose setParameter also logs each key=value pair to mSent. It also builds a command
 * recognizer whose listener logs ready, each result with its score, and each end to mHeard. Each
 * test calls the recognizer, then compares these lists or its return values with what it expects.
 */
package com.solvodor.glass.voicerecognizer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.internal.voicerecognizer.IVoiceRecognizerManager;
import com.android.internal.voicerecognizer.VoiceRecognizerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognizerTest {
	/**
	 * Filled in the order setParameter receives pairs, which is what the enable test checks.
	 */
	private final List<String> mSent = new ArrayList<String>();
	private final List<String> mHeard = new ArrayList<String>();
	private VoiceRecognizerService mService;
	private VoiceRecognizer mRecognizer;

	@Before
	public void setUp() {
		mService = new VoiceRecognizerService() {
			@Override
			public boolean setParameter(String key, String value) {
				mSent.add(key + "=" + value);
				// Still passes the value on, so getParameter reads back what was sent.
				return super.setParameter(key, value);
			}
		};
		ShadowServiceManager.addBinderService("voicerecog", IVoiceRecognizerManager.class, mService);
		mRecognizer = new VoiceRecognizer(VoiceRecognizer.REC_TYPE_COMMAND, new VoiceRecognizerListener() {
			@Override
			public void onReadyForSpeaking() {
				mHeard.add("ready");
			}

			@Override
			public boolean onResult(String result, float score) {
				mHeard.add(result + " " + score);
				return false;
			}

			@Override
			public boolean onEnd(String error) {
				mHeard.add("end " + error);
				return false;
			}
		});
	}

	@Test
	public void listenerGetsCallbacksAfterRegisterAndStart() throws Exception {
		mRecognizer.register();
		mRecognizer.startRecognize();
		mService.hear("拍照", 0.5f);
		// In order: ready on start, the result with 0.5f printed as 0.5, then an end with a null
		// error.
		assertEquals(Arrays.asList("ready", "拍照 0.5", "end null"), mHeard);
	}

	@Test
	public void enableCallsSendEnableAndShowUIBits() {
		assertTrue(mRecognizer.enableRecognize(true, true));
		assertTrue(mRecognizer.isRecognizerEnabled());
		assertTrue(mRecognizer.enableTTS(true, false));
		assertTrue(mRecognizer.enableClientRecognize(false, true));
		assertTrue(mRecognizer.enableRecognize(false, false));
		assertFalse(mRecognizer.isRecognizerEnabled());
		// Flags go out as numbers, traced from the calls: enableRecognize(true, true) gives 17,
		// enableTTS(true, false) 16, enableClientRecognize(false, true) 1 and
		// enableRecognize(false, false) 0. So the second argument adds 1, and for recognize and
		// tts the first adds 16.
		assertEquals(Arrays.asList("recognize=17", "tts=16", "client_recog=1", "recognize=0"), mSent);
	}

	@Test
	public void timeoutsAreSentAsStrings() {
		assertTrue(mRecognizer.setVADTimeout(3000, 800));
		assertTrue(mRecognizer.setRecognizeTimeout(5000));
		// The two VAD timeouts are joined with a comma, 3000 and 800 becoming "3000,800".
		assertEquals("3000,800", mRecognizer.getParameter("vad_timeout"));
		assertEquals("5000", mRecognizer.getParameter("recognize_timeout"));
	}

	@Test
	public void setTypeRejectsUnknownType() {
		mRecognizer.setType(VoiceRecognizer.REC_TYPE_DICTATION);
		assertThrows(IllegalArgumentException.class, () -> mRecognizer.setType(7));
		// The rejected call leaves the type set before it in place.
		assertEquals(VoiceRecognizer.REC_TYPE_DICTATION, mRecognizer.getType());
	}
}
