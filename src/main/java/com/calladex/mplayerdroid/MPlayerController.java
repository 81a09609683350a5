package com.calladex.mplayerdroid;

import android.os.Build;
import android.util.Log;

/*
 * This class handles the interaction with a MPlayer instance
 */
//MPlayer Interface
public class MPlayerController implements IMPlayerAndroidInterface{
	static {
        	// Loaded when the class is first used, so every native method below can be resolved;
        	// if the library fails to load, the class cannot be initialised at all.
        	System.loadLibrary("MPlayerDroid");
        }
	
	//MPlayer Listeners
	static IMPlayerAndroidInterfaceListener.IMPlayerAndroidVideoListener videoListener = null;
	static IMPlayerAndroidInterfaceListener.IMPlayerAndroidAudioListener audioListener = null;
	static IMPlayerAndroidInterfaceListener.IMPlayerAndroidMessageListener messageListener = null;
	
	private Thread mplayerThread;
	
	/**
	 * Native main runs on its own thread so this call returns at once; each call replaces
	 * mplayerThread, and stopMPlayer joins only the latest thread.
	 */
	public void callMPlayerMain(String[] parameters){
		mplayerThread = new Thread(){
			public void run(){
				Log.i("callaDex","MPlayer started.");
				// Set on the new thread before main starts, so the native side has the SDK level
				// during startup.
				jniSetVersion(Build.VERSION.SDK_INT);//Make sure mplayer knows version
				jniCallMPlayerMain(parameters);
			}
		};
		mplayerThread.start();
		Log.i("callaDex","Starting MPlayer...");
	}

	/**
	 * Blocks the caller until native main returns. callMPlayerMain must have run first, or
	 * mplayerThread is null.
	 */
	public void stopMPlayer(){
		//Send stop message to mplayer
		Log.i("callaDex","Stopping MPlayer...");
		jniGuiSetEvent(1000);
		
		try{
			//Wait for MPlayer to die
			mplayerThread.join();
		}catch(InterruptedException e){
			// The wait is given up; the caller keeps its interrupt
			Thread.currentThread().interrupt();
		}
		Log.i("callaDex","MPlayer Stopped...");
	}

	public int guiSetEvent(int event){
		return jniGuiSetEvent(event);
	}

	public void mplSetFilename(String filename){
		jniMplSetFilename(filename);	
	}

	public boolean isPlaying() {
		// Any native result of 1 or more counts as playing; 0 and negatives do not.
		if(jniIsPlaying() >= 1)return true; else return false;
	}

	public int guiIsVisible(int data) {
		return jniGuiIsVisible(data);
	}

	public void glIsDisabled(int data) {
		jniGlIsDisabled(data);
	}

	public void sceneChanged() {
		jniSceneChanged();
	}
	
	/*
	 * IMPLEMENTATION OF PART OF THE THE MPLAYER NATIVE INTERFACE
	 * METHODS STARTING WITH jni ARE ONLY FOWARDING THE REQUESTS
	 */
	
    private native void jniSetVersion(int version);
	private native void jniCallMPlayerMain(String[] data);
	
	private native int jniGuiSetEvent(int event);
	private native void jniMplSetFilename(String filename);
	private native void jniGlIsDisabled(int data);
	private native int jniIsPlaying();
	private native int jniGuiIsVisible(int data);
	private native void jniSceneChanged();
	private native String jniGetErrorReport(); 
	private native String jniGetPlaybackReport(); 
	
	/*
	 * These methods are called back from the native mplayer
	 * if the corresponding listener is set and call the
	 * according listener. THIS IS WHERE THE VIDEO IS HANDED THROUGH
	 */
	
	//OpenGL ES methods
	private static int fromjniRequestGLEnvironment(){
		// These callbacks are reached only from native code; with no listener set, each returns 0.
		if(videoListener != null)return videoListener.requestGLEnvironment();return 0;
	}
	private static int fromjniNewFrameAvailable(){
		if(videoListener != null)return videoListener.newFrameAvailable();return 0;
	}
	private static int fromjniEndGLEnvironment(){
		if(videoListener != null)return videoListener.endGLEnvironment();return 0;
	}
	
	//Callback if a message is received
	private static int fromjniOnMessage(String message){
		if(messageListener != null)return messageListener.infoMessageFromMPlayer(message);return 0;
	}
	//Callback if the volume changed
	private static int fromjniOnVolumeChanged(float volume){
		if(messageListener != null)return messageListener.volumeChangedFromMPlayer(volume);return 0;
	}
	//Audio methods
	private static int fromjniRequestAudioEnvironment(int samplerate, int channels, int bits, int bufferSizeInBytes){
		if(audioListener != null)return audioListener.requestAudioEnvironment(samplerate, channels, bits,bufferSizeInBytes);
		return 0;
	}
	private static int fromjniNewBufferAvailable(byte[] buffer){
		if(audioListener != null)return audioListener.newBufferAvailable(buffer);
		// With no audio listener the whole buffer is reported as taken: a 4096-byte buffer returns
		// 4096.
		return buffer.length;
	}
	private static int fromjniPauseAudioEnvironment(int pause){
		if(audioListener != null)return audioListener.pauseAudioEnvironment(pause);
		System.out.println("audio pause");return 0;
	}
	private static int fromjniEndAudioEnvironment(){
		if(audioListener != null)return audioListener.endAudioEnvironment();
		return 0;
	}
	public static int fromjniGetAudioDelay(){
		if(audioListener != null)return audioListener.getAudioDelay();
		return 0;
	}
	//Setting playing state
	private static int fromjniSetPlayingState(int state){
		if(messageListener != null)return messageListener.setPlayingState(state);
		return 0;
	}
	//Get Render Buffer
	private static int fromjniGetRenderBufferWidth(){
		if(videoListener != null)return videoListener.getRenderBufferWidth();
		return 0;
	}
	private static int fromjniGetRenderBufferHeight(){
		if(videoListener != null)return videoListener.getRenderBufferHeight();
		return 0;
	}
	
	/**
	 * Any argument may be null; the matching callbacks then return their defaults.
	 */
	public void setMPlayerListeners(IMPlayerAndroidInterfaceListener.IMPlayerAndroidVideoListener videoMPlayerListener,IMPlayerAndroidInterfaceListener.IMPlayerAndroidAudioListener audioMPlayerListener,IMPlayerAndroidInterfaceListener.IMPlayerAndroidMessageListener messageMPlayerListener){
		videoListener = videoMPlayerListener;
		audioListener = audioMPlayerListener;
		messageListener = messageMPlayerListener;
	}
	
	public String getErrorReport(){
		return jniGetErrorReport();
	}
	
	public String getPlaybackReport(){
		return jniGetPlaybackReport();
	}
}
