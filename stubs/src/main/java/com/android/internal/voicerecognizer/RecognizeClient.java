/*
 * Stands in for the glass device's firmware: the description of one client of the "voicerecog"
 * service, with the listener that the service calls back.
 */
package com.android.internal.voicerecognizer;

import java.util.ArrayList;

public class RecognizeClient {
	private final long mId;
	private final int mUserId;
	private int mType;
	private final IVoiceRecognizerListener mListener;
	private String mAppName;
	private final ArrayList<String> mCommands = new ArrayList<String>();
	private final ArrayList<String> mDisplayCommands = new ArrayList<String>();
	private String mDisplayStr;
	private int mIcon;
	private boolean mShowWidget;
	private boolean mUseTimeout;
	private String mTitle;
	private String mSubTitle;
	private String mCommit;
	private boolean mCustomLayout;
	private String mGrammar;

	public RecognizeClient(long id, int userId, int type, IVoiceRecognizerListener listener) {
		mId = id;
		mUserId = userId;
		mType = type;
		mListener = listener;
	}

	public IVoiceRecognizerListener getListener() {
		return mListener;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setAppName(String appName) {
		mAppName = appName;
	}

	public void setCommands(ArrayList<String> cmds) {
		mCommands.clear();
		mCommands.addAll(cmds);
	}

	public void addCommand(String cmd) {
		mCommands.add(cmd);
	}

	public void addCommands(ArrayList<String> cmds) {
		mCommands.addAll(cmds);
	}

	public void setDisplayCommands(ArrayList<String> cmds) {
		mDisplayCommands.clear();
		mDisplayCommands.addAll(cmds);
	}

	public void addDisplayCommand(String cmd) {
		mDisplayCommands.add(cmd);
	}

	public void addDisplayCommands(ArrayList<String> cmds) {
		mDisplayCommands.addAll(cmds);
	}

	public void setDisplayStr(String str) {
		mDisplayStr = str;
	}

	public void setIcon(int icon) {
		mIcon = icon;
	}

	public void setShowWidget(boolean showWidget) {
		mShowWidget = showWidget;
	}

	public void setUseTimeout(boolean useTimeout) {
		mUseTimeout = useTimeout;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setSubTitle(String subTitle) {
		mSubTitle = subTitle;
	}

	public void setCommit(String commit) {
		mCommit = commit;
	}

	public void setCustomLayout(boolean customLayout) {
		mCustomLayout = customLayout;
	}

	public void setGrammar(String grammar) {
		mGrammar = grammar;
	}
}
