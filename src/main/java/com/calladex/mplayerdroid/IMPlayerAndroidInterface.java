package com.calladex.mplayerdroid;

/**
 * What a player engine offers the app: start and stop, the file to play, GUI events and the
 * reports of what it played.
 */
public interface IMPlayerAndroidInterface {
	void callMPlayerMain(String[] parameters);
	void stopMPlayer();
	int guiSetEvent(int event);
	void mplSetFilename(String filename);
	boolean isPlaying();
	int guiIsVisible(int data);
	void glIsDisabled(int data);
	void sceneChanged();
	void setMPlayerListeners(IMPlayerAndroidInterfaceListener.IMPlayerAndroidVideoListener videoMPlayerListener,
			IMPlayerAndroidInterfaceListener.IMPlayerAndroidAudioListener audioMPlayerListener,
			IMPlayerAndroidInterfaceListener.IMPlayerAndroidMessageListener messageMPlayerListener);
	String getErrorReport();
	String getPlaybackReport();
}
