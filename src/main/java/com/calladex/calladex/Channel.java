/*
 * Holds one channel's stream URL, id, name, favourite flag, status and two info-page URLs, plus a
 * query-string tail cut from the small info URL. The constructor and setSmallInfoUrl derive that
 * tail. setParameters can overwrite it freely.
 */
package com.calladex.calladex;

public class Channel 
{
	private int channelID;
	private String videoURL;
	private String smallInfoURL;
	private String largeInfoURL;
	private String channelName;
	private String getParameters;
	private boolean channelIsFav;
	private String channelStatus;
	
	//Constructor, the GET parameters are taken from the small info URL starting at "&tag1"
	Channel(String sVideoURL, int sChannelID, String sSmallInfoURL, String sLargeInfoURL, String cName, boolean isFav) {
		videoURL = sVideoURL;
		channelID = sChannelID;
		smallInfoURL = sSmallInfoURL;
		largeInfoURL = sLargeInfoURL;
		channelName = cName;
		// Keeps everything from the first "&tag1" to the end, e.g. "info_small?id=4&tag1=a&tag2=b"
		// gives "&tag1=a&tag2=b"; if "&tag1" is absent, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		getParameters = sSmallInfoURL.substring(sSmallInfoURL.indexOf("&tag1",0), 
													  sSmallInfoURL.length());
		channelIsFav = isFav;
	
	}
	
	/**
	 * Leaves every field at its default, so getParameters() returns null until a setter fills it.
	 */
	Channel() {	}
	
	public String getVideoUrl() {
		return videoURL;
	}
	
	public void setVideoUrl(String sVideoURL) {
		videoURL = sVideoURL;
	}
	
	public int getID() {
		return channelID;
	}
	
	public void setID(int sChannelID) {
		channelID = sChannelID;
	}
	
	public String getSmallInfoUrl() {
		return smallInfoURL;
	}
	
	public String getSmallInfoUrl2() {
		// String.replace rewrites every occurrence, not just the first.
		return smallInfoURL.replace("info_small", "info_small2");
	}
	
	public void setSmallInfoUrl(String sSmallInfoURL) {
		smallInfoURL = sSmallInfoURL;
		// Recomputed here so the tail always follows the current small info URL, with the same
		// exception when "&tag1" is missing.
		getParameters = sSmallInfoURL.substring(sSmallInfoURL.indexOf("&tag1",0), 
												sSmallInfoURL.length());
	}
	
	public String getLargeInfoUrl() {
		return largeInfoURL;
	}
	
	public void setLargeInfoUrl(String sLargeInfoURL) {
		largeInfoURL = sLargeInfoURL;
	}
	
	public String getName() {
		return channelName;
	}
	
	public String getParameters() {
		return getParameters;
	}
	
	public void setName(String sChannelName) {
		channelName = sChannelName;
	}

	public boolean isFav() {
		return channelIsFav;
	}
	
	public void setIsFav(boolean sIsFav) {
		channelIsFav = sIsFav;
	}
	
	public String getStatus() {
		return channelStatus;
	}
	
	public void setStatus(String newChannelStatus) {
    	channelStatus = newChannelStatus;
	}
	
	public void setParameters(String newGetParameters) {
		getParameters = newGetParameters;
	}

}
