/*
 * Before each test, setUp puts a fresh VoiceRecognizerService behind the name "voicerecog", clears
 * the hook log and sets sHandled to true. Each subclass's start puts the client under test into
 * mClient. Tests then call its protected requests by reflection through call and find, drive the
 * service, and compare the logged hooks with expect. expect idles the main looper first, so posted
 * callbacks have run. HOOKS and sHandled are static because the nested recording classes write
 * them from their own instances.
 */
package com.solvodor.glass.voicerecognizer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.internal.voicerecognizer.IVoiceRecognizerManager;
import com.android.internal.voicerecognizer.VoiceRecognizerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs that the base activities and views of 001_api and 002_api share, written once. A test
 * in each part brings up its class through a nested subclass that writes each hook it overrides to
 * HOOKS. The requests are protected and differ a little from class to class, so they are called by
 * name. These are the jobs of BaseRecognizerActivity; CommandJobs adds those of the others.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecognizerJobs {
	/** The hooks that have run since the last expect, in order. */
	static final List<String> HOOKS = new ArrayList<String>();
	/** What onCommandResult and onExit answer. */
	static boolean sHandled;
	/**
	 * Rebuilt in every setUp, so no service state carries from one test to the next.
	 */
	protected VoiceRecognizerService mService;
	/** The activity or view under test. */
	protected Object mClient;

	/** Brings the class under test up, registered and listening, into mClient. */
	protected abstract void start() throws Exception;

	/**
	 * Static so that every nested Recording can call it. What it returns is what the overriding
	 * hook hands back to the class under test.
	 */
	static boolean hook(String hook) {
		HOOKS.add(hook);
		return sHandled;
	}

	@Before
	public void setUp() {
		HOOKS.clear();
		// Both are static and would keep values from the previous test; true means results are
		// accepted unless a test says otherwise.
		sHandled = true;
		mService = new VoiceRecognizerService();
		// Added before any client exists, since start and other() only build their recognizers
		// after setUp.
		ShadowServiceManager.addBinderService("voicerecog", IVoiceRecognizerManager.class, mService);
	}

	/** Idles the main looper, then checks that just these hooks have run since the last call. */
	protected static void expect(String... hooks) {
		// Idling first runs any callbacks still queued on the main looper, so hooks that were
		// posted rather than run at once still count.
		shadowOf(Looper.getMainLooper()).idle();
		// Exact and ordered: a missing, extra or reordered hook fails, and expect() with no
		// arguments asserts that none ran.
		assertEquals(Arrays.asList(hooks), HOOKS);
		HOOKS.clear();
	}

	/** Calls the client's method of this name that takes as many arguments. */
	protected Object call(String name, Object... args) throws Exception {
		// Methods are told apart only by name and argument count, not by types. Invoke unboxes the
		// arguments, so an Integer such as 3000 fits an int parameter.
		Method method = find(name, args.length);
		if (method == null) {
			throw new NoSuchMethodException(name);
		}
		// The requests are protected, so access must be opened before they can be invoked.
		method.setAccessible(true);
		try {
			return method.invoke(mClient, args);
		} catch (InvocationTargetException e) {
			// A RuntimeException from the method is thrown as is, so tests can assert its own
			// type; checked causes stay wrapped.
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw e;
		}
	}

	protected Method find(String name, int args) {
		// Walks from the runtime class up to Object, so an override in Recording is found before
		// the superclass method. It returns null when nothing matches, and tests use that to skip
		// requests a class lacks.
		for (Class<?> c = mClient.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args) {
					return method;
				}
			}
		}
		return null;
	}

	/** Another client of the service, registered. */
	protected static VoiceRecognizer other() {
		// A second command client on the same service, used to take recognition away from the
		// client under test.
		VoiceRecognizer other = new VoiceRecognizer(VoiceRecognizer.REC_TYPE_COMMAND, new VoiceRecognizerListener());
		other.register();
		return other;
	}

	@Test
	public void manualControl() throws Exception {
		VoiceRecognizer other = other();
		start();
		call("requestUnRegister");
		mService.hear("拍照", 1f);
		mService.wakeUp();
		// While unregistered, neither a heard command nor a wakeup reaches any hook.
		expect();
		call("requestRegister");
		mService.wakeUp();
		expect("wakeup");
		other.startRecognize();
		call("requestStartRecognize");
		// While the other client is recognizing, a plain start request gives no ready.
		expect();
		call("requestStartRecognizeForce");
		// The forced start gives ready even so.
		expect("ready");
	}

	@Test
	public void textToSpeech() throws Exception {
		start();
		call("requestPlayTTS", "你好");
		mService.finishTTS();
		// After finishTTS the hooks end in ttsEnd, while requestStopTTS below gives ttsCanceled.
		expect("ttsBegin 你好", "ttsEnd 你好");
		call("requestPlayTTS", "再见");
		call("requestStopTTS");
		expect("ttsBegin 再见", "ttsCanceled 再见");
		if (find("playTTS", 1) != null) {
			call("playTTS", "一");
			call("playTTS", "二");
			call("stopTTS");
			// Where playTTS exists, a second text cancels the first before it begins, and stopTTS
			// cancels the second: four hooks in that order.
			expect("ttsBegin 一", "ttsCanceled 一", "ttsBegin 二", "ttsCanceled 二");
		}
		if (find("requestPlayTTS", 2) != null) {
			call("requestPlayTTS", "三", true);
			// The two-argument form with true is expected to log only ttsBegin by the next expect,
			// with no end or cancel.
			expect("ttsBegin 三");
		}
	}

	@Test
	public void settings() throws Exception {
		start();
		// VoiceRecognizerView of 002_api answers nothing.
		assertNotEquals(false, call("requestEnableRecognize", false, true));
		// The service holds the flag as the string "false".
		assertEquals("false", mService.getParameter("recognize"));
		assertNotEquals(false, call("requestEnableRecognize", true, false));
		assertEquals("true", mService.getParameter("recognize"));
	}

	@Test
	public void statusCallbacks() throws Exception {
		start();
		mService.wakeUp();
		mService.updateVolume(7);
		expect("wakeup", "volume 7");
		other().startRecognizeForce();
		// A forced start by another client preempts this one.
		expect("preempted");
	}
}
