/*
 * Wraps a voice recognition system service, found by name through ServiceManager, around one
 * RecognizeClient. That client holds this app's type, listener, commands and display settings. It
 * is built once in the constructor, and the setters change only this local object, which is handed
 * to the service in register and session calls. Each remote call catches RemoteException, prints
 * its trace, and returns false or null where a value is expected. Enable flags and timeouts go to
 * the service as string parameters.
 */
package com.solvodor.glass.voicerecognizer.api;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.android.internal.voicerecognizer.IVoiceRecognizerManager;
import com.android.internal.voicerecognizer.RecognizeClient;

import java.util.ArrayList;

public class VoiceRecognizer {
	private final String TAG = "VoiceRecognizer";
	
	private RecognizeClient mClient = null;
	private IVoiceRecognizerManager mVoiceRecognizer = null;
	
	/**
	 * Exit words that VoiceRecognizerActivity adds according to locale and routes to its exit
	 * hook.
	 */
	public static final String CMD_EXIT_ZH = "退出";
	public static final String CMD_EXIT_EN = "exit";
	
	/**
	 * The only type values setType accepts.
	 */
	public static final int REC_TYPE_COMMAND = 0;
	public static final int REC_TYPE_DICTATION = 1;
	public static final int REC_TYPE_DIAL = 2;
	public static final int REC_TYPE_GRAMMAR = 3;
	
	/**
	 * The client id comes from the current time in milliseconds. The listener is passed through
	 * VoiceRecognizerListener.asInterface before the client stores it, so the service can call
	 * back.
	 */
	public VoiceRecognizer(int recType, VoiceRecognizerListener listener) {
		mClient = new RecognizeClient(System.currentTimeMillis(), UserHandle.myUserId(),
				recType, VoiceRecognizerListener.asInterface(listener));
		mVoiceRecognizer = IVoiceRecognizerManager.Stub.asInterface(ServiceManager.getService("voicerecog"));
	}
	
	public void register() {
		try {
			mVoiceRecognizer.registerClient(mClient);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}
	
	public void unRegister() {
		try {
			mVoiceRecognizer.unRegisterClient(mClient);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}
	
	public void startRecognize() {
		try {
			mVoiceRecognizer.startRecognize(mClient);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void startRecognizeForce() {
		try {
			mVoiceRecognizer.startRecognizeForce(mClient);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void stopRecognize() {
		try {
			mVoiceRecognizer.stopRecognize(mClient);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void stopRecognizeImmediate() {
		try {
			mVoiceRecognizer.stopRecognizeImmediate(mClient);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults to a playback that can be preempted.
	 */
	public void playTTS(String tts) {
		playTTS(tts, true);
	}
	public void playTTS(String tts, boolean canBePreempted) {
		try {
			mVoiceRecognizer.playTTS(tts, canBePreempted);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void stopTTS() {
		try {
			mVoiceRecognizer.stopTTS();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public boolean setParameter(String key, String value) {
        try {
        	return mVoiceRecognizer.setParameter(key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
     }

    public String getParameter(String key) {
        try {
            return mVoiceRecognizer.getParameter(key);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
     }
    
    /**
     * Only the exact string true counts as enabled; null, any other value or a remote failure
     * gives false.
     */
    public boolean isRecognizerEnabled() {
		try {
			String res = mVoiceRecognizer.getParameter("recognize");
			return "true".equals(res);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Packs both flags into one number: enable sets bit 4 (16) and showUI sets bit 0 (1). For
     * example, enable and showUI both true give 17, sent as the string 17; both false give 0.
     */
    private boolean setEnableParameter(String key, boolean enable, boolean showUI) {
    	try {
        	int value = (enable ? (1 << 4) : 0) | (showUI ? 1 : 0);
        	return mVoiceRecognizer.setParameter(key, "" + value);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 
     * @detail enable/disable recognizer service.
     * @param enable
     * @param showUI - true means showing warning of enable/disable.
     * @return true on success, false otherwise
     */
    public boolean enableRecognize(boolean enable, boolean showUI) {
    	return setEnableParameter("recognize", enable, showUI);
    }
    
    /**
     * 
     * @detail enable/disable tts service.
     * @param enable
     * @param showUI - true means showing warning of enable/disable.
     * @return true on success, false otherwise
     */
    public boolean enableTTS(boolean enable, boolean showUI) {
    	return setEnableParameter("tts", enable, showUI);
    }
    
    /**
     * 
     * @detail enable/disable client recognizer.
     * @param enable
     * @param showUI - true means showing warning of enable/disable.
     * @return true on success, false otherwise
     */
    public boolean enableClientRecognize(boolean enable, boolean showUI) {
    	return setEnableParameter("client_recog", enable, showUI);
    }
    
    /**
     * Sends both times as one comma-separated value; for example, 3000 and 800 become 3000,800.
     */
    public boolean setVADTimeout(int frontTime, int backTime) {
    	try {
        	return mVoiceRecognizer.setParameter("vad_timeout", "" + frontTime + "," + backTime);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setRecognizeTimeout(int timeout) {
    	try {
        	return mVoiceRecognizer.setParameter("recognize_timeout", "" + timeout);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

	public void setAppName(String appName) {
		mClient.setAppName(appName);
	}
	
	public void setRecognizeCommands(ArrayList<String> cmds) {
		mClient.setCommands(cmds);
	}
	
	public void addRecognizeCommand(String cmd) {
		mClient.addCommand(cmd);
	}
	
	public void addRecognizeCommands(ArrayList<String> cmds) {
		mClient.addCommands(cmds);
	}
	
	public void setRecognizeDisplayCommands(ArrayList<String> cmds) {
		mClient.setDisplayCommands(cmds);
	}
	
	public void addRecognizeDisplayCommand(String cmd) {
		mClient.addDisplayCommand(cmd);
	}
	
	public void addRecognizeDisplayCommands(ArrayList<String> cmds) {
		mClient.addDisplayCommands(cmds);
	}
	
	public void setRecognizeDisplayStr(String str) {
		mClient.setDisplayStr(str);
	}
	
	/**
	 * Sets the application's own icon.
	 */
	@Deprecated
	public void setAppIcon(int icon) {
		mClient.setIcon(icon);
	}
	
	/**
	 * showing the message of recognizing.
	 * @param showWidget - true/false
	 */
	public void setShowWidget(boolean showWidget) {
		mClient.setShowWidget(showWidget);
	}
	
	/**
	 * 
	 * @detail use timeout if eq true.
	 * @param useTimeout - true/false
	 */
	public void setUseTimeout(boolean useTimeout) {
		mClient.setUseTimeout(useTimeout);
	}
	
	/**
	 * Validates before touching the client, so an invalid type throws IllegalArgumentException and
	 * leaves the client type unchanged.
	 */
	public void setType(int type) {
		switch (type) {
		case REC_TYPE_COMMAND:
		case REC_TYPE_DICTATION:
		case REC_TYPE_DIAL:
		case REC_TYPE_GRAMMAR:
			break;
		default:
			throw new IllegalArgumentException("Argument \"type\" error!");
		}
		mClient.setType(type);
	}
	
	/**
	 * Read from the client, not cached here.
	 */
	public int getType() {
		return mClient.getType();
	}
	
	/**
	 * Each value is stored on the client as given, including nulls.
	 */
	public void setDictationInfo(String title, String subTitle, String commit, boolean customLayout) {
		mClient.setTitle(title);
		mClient.setSubTitle(subTitle);
		mClient.setCommit(commit);
		mClient.setCustomLayout(customLayout);
	}
	
	public void setGrammar(String grammar) {
		mClient.setGrammar(grammar);
	}
}
