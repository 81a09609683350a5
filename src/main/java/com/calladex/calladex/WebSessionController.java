/*
 * Builds the web-service URLs the app requests, and keeps the session and device state those URLs
 * need in static fields that any class in the package can read and overwrite. constructHTTPQuery
 * maps each Http_Query_Types value to a URL string. It joins the current prefix fields with the
 * current values of sessionID, uDid, userID, times, platform, model and xlarge. Because these are
 * read at call time, a query built before login or before device setup carries whatever those
 * fields held then. Parameter values are concatenated as they are, with no URL encoding.
 */
package com.calladex.calladex;

/**
 * Class to provide functions and variable to webconnection 
 * 
 * 
 */
public class WebSessionController {
	
	public static final String kDefaultSOCKETNAME = "mtell.tvservice.example";
	public static final String kDefaultWEBPREFIX = "http://" + kDefaultSOCKETNAME + "/";
	
	static final int ADS_NONE = 0;
	/**
	 * The ad flags are distinct powers of two, so they can be OR-combined into one int such as
	 * adsDisplay; for example, ADS_VIDEO | ADS_PREROLL = 2 | 8 = 10, and ADS_NONE = 0 means no bit
	 * is set.
	 */
	static final int ADS_LAUNCH = 1 ; static final int ADS_VIDEO = 2;
	static final int ADS_TVLISTS = 4 ;  static final int ADS_PREROLL = 8;
	
	/**
	 * INDEX, LOGIN and SUBMIT have no case in constructHTTPQuery, so they fall to its default
	 * branch.
	 */
	public enum Http_Query_Types{
		HTTP_QUERY_CHECK_VERSION,
		HTTP_QUERY_INDEX,
		HTTP_QUERY_LOGIN,
		HTTP_QUERY_LOGOUT,
		HTTP_QUERY_VOTE_CHANNEL,
		HTTP_QUERY_USER_BEHAVIOUR,
		HTTP_QUERY_SEARCH,
		HTTP_QUERY_MANAGE_FAVS,
		HTTP_QUERY_PROFILE,
		HTTP_QUERY_HELP,
		HTTP_QUERY_NEWS,
		HTTP_QUERY_FILTER,
		HTTP_QUERY_TOPTV,
		HTTP_QUERY_SMALL_FAVS,
		HTTP_QUERY_CONTACT,
		HTTP_QUERY_INTERNAL,
		HTTP_QUERY_TVLIST,
		HTTP_QUERY_TVLIST_BY_AZ,
		HTTP_QUERY_TVLIST_BY_TOPTV,
		HTTP_QUERY_TVLIST_BY_COUNTRY,
		HTTP_QUERY_TVLIST_BY_LANGUAGE,
		HTTP_QUERY_TVLIST_BY_FAVS,
		HTTP_QUERY_TVLIST_BY_CATEGORY,
		HTTP_QUERY_TAGS,
		HTTP_QUERY_CHANNEL_STATE,
		HTTP_QUERY_MONITOR,
		HTTP_QUERY_INTERNAL_DATA_ZAPPING,
		HTTP_QUERY_CHANNEL_ACTION,
		HTTP_QUERY_POST_COMMENT,
		HTTP_QUERY_CONTACT_FORM,
		HTTP_QUERY_MUSIC_AD,
		HTTP_QUERY_SHARE,
		HTTP_QUERY_UPDATE_LOCATION,
		HTTP_QUERY_PROFILE_CHANGES,
		HTTP_QUERY_RECOVER_PASSWORD,
		HTTP_QUERY_SUBMIT_SIGNUP,
		HTTP_QUERY_SUBMIT,
		HTTP_QUERY_TVLIST_BY_NEW,
		HTTP_QUERY_TVLIST_BY_ERROR,
		HTTP_QUERY_TVLIST_BY_INACTIVE,
		HTTP_QUERY_INFO_TABLET,
		HTTP_QUERY_COMMENTS,
		HTTP_QUERY_CONNECTED_USERS,
		HTTP_QUERY_SOCIAL_COMMENT,
		HTTP_QUERY_GETFRIENDS,
		HTTP_QUERY_GET_FB_FRIENDS,
		HTTP_QUERY_GET_TW_FOLLOWERS,
		HTTP_QUERY_FINDFRIENDS,
		HTTP_QUERY_PRIVATE_CHAT,
		HTTP_QUERY_SOCIAL_LOGINS,
		HTTP_QUERY_SET_C2DM_TOKEN,
		HTTP_QUERY_DELETE_C2DM_TOKEN,
		HTTP_QUERY_TUTORIAL_TIPS,
		
	};
	
	
	/**
	 * These start as null, and concatenating a null String in Java yields the text "null", so a
	 * query built before sessionID is set ends in "sid=null".
	 */
	static String userName            = null;
	static String sessionTimeStamp = null;
	static String	email                   = null;
	static String  userID                = null;
	static String	userPassword     =null;
	static String sessionID			 =null;
	static String uDid			 =null;
	static String model 	     = null;
	static String platform		= null;
	static boolean xlarge =  false;
	
	static boolean rememberCredentials = false;
	static boolean randomChannel = false;
	static boolean userIsLoggedIn = false;
	static boolean userIsDummy = false;
	
	static int adsDisplay = 0;
	
	static int times=0;
	static boolean isAppRunning=false;
	
	/**
	 * Unlike the kDefault constants these are not final, so they can be reassigned at run time,
	 * and constructHTTPQuery picks up the new host on its next call.
	 */
	public static String kSOCKETNAME = "mtell.tvservice.example";
	public static String kWEBPREFIX = "http://mtell.tvservice.example/";
	
	public static String kTellURL = "http://tell.tvservice.example/do.php";
	
	/**
	 * This is evaluated once, when the class is initialised, from kWEBPREFIX's value at that
	 * moment, so later reassignments of kWEBPREFIX do not change it.
	 */
	public static final String kIndexURL=kWEBPREFIX +"i-index.php";

	/**
	 * Returns null for VOTE_CHANNEL and USER_BEHAVIOUR, whose cases only break, and returns the
	 * bare service root for any value without a case.
	 */
	public static String constructHTTPQuery(Http_Query_Types queryType) {
		String retVal=null;
		
		switch (queryType) {
			case HTTP_QUERY_CHECK_VERSION: 
				// Only this case uses kTellURL instead of kWEBPREFIX, passing the session
				// timestamp as tst.
				retVal = (kTellURL+"?ac=sys&c=cpv&tst="+sessionTimeStamp);
				break;
			case HTTP_QUERY_LOGOUT: 
				retVal = kWEBPREFIX+"logout.php";
			break;
			case HTTP_QUERY_VOTE_CHANNEL:
			break;
			case HTTP_QUERY_USER_BEHAVIOUR:
			break;
			case HTTP_QUERY_SEARCH:
				retVal = kWEBPREFIX+"i-search.php?sid="+sessionID;
			break;
			case HTTP_QUERY_MANAGE_FAVS:
				 retVal = kWEBPREFIX+"setting-favs.php";
			break;
			case HTTP_QUERY_PROFILE: 
				retVal = kWEBPREFIX+"i-profile.php?sid="+sessionID;
			break;
			case HTTP_QUERY_HELP: 
				retVal = kWEBPREFIX+"i-tips.php";
			break;
			case HTTP_QUERY_NEWS: 
				retVal = kWEBPREFIX+"i-news.php";
			break;
			case HTTP_QUERY_FILTER: 
				retVal = kWEBPREFIX+"i-filter.php?sid="+sessionID;
			break;
			case HTTP_QUERY_TOPTV: 
			retVal = kWEBPREFIX+"i-premium.php?sid="+sessionID;
			break;
			case HTTP_QUERY_SMALL_FAVS: 
				retVal = kWEBPREFIX+"i-favs_small.php?sid="+sessionID;
			break;
			case HTTP_QUERY_CONTACT: 
				retVal = kWEBPREFIX+"i-contact.php?sid="+sessionID;
			break;
			case HTTP_QUERY_INTERNAL: 
				retVal = kWEBPREFIX+"internal-data.php";
			break;
			// This produces the same URL as HTTP_QUERY_FILTER, and CONTACT_FORM likewise matches
			// CONTACT.
			case HTTP_QUERY_TVLIST: 
				retVal = kWEBPREFIX+"i-filter.php?sid="+sessionID;
			break;
			case HTTP_QUERY_TVLIST_BY_AZ: 
				retVal = kWEBPREFIX+"i-filter.php?az=1";
			break;
			case HTTP_QUERY_TVLIST_BY_TOPTV: 
				retVal = kWEBPREFIX+"i-filter.php?toptv=1";
			break;
			case HTTP_QUERY_TVLIST_BY_COUNTRY: 
				retVal = kWEBPREFIX+"i-filter.php?country=1";
			break;
			case HTTP_QUERY_TVLIST_BY_LANGUAGE: 
				retVal = kWEBPREFIX+"i-filter.php?language=1";
			break;
			case HTTP_QUERY_TVLIST_BY_FAVS: 
				retVal = kWEBPREFIX+"i-filter.php?favs=1";
			break;
			case HTTP_QUERY_TVLIST_BY_CATEGORY: 
				retVal = kWEBPREFIX+"i-filter.php?category=1";
			break;
			case HTTP_QUERY_TAGS: 
				retVal = kWEBPREFIX+"i-tags.php?sid="+sessionID;
			break;
			case HTTP_QUERY_CHANNEL_STATE: 
				retVal = kWEBPREFIX+"channel_state.php";
			break;
			case HTTP_QUERY_MONITOR: 
				retVal = kWEBPREFIX+"monitor.php";
			break;
			case HTTP_QUERY_INTERNAL_DATA_ZAPPING: 
				retVal = kWEBPREFIX+"internal-data.php?zapping=1";
			break;
			case HTTP_QUERY_CHANNEL_ACTION: 
				retVal = kWEBPREFIX+"channel_action.php";
			break;
			case HTTP_QUERY_POST_COMMENT: 
				// The string ends with an empty cid parameter, so text the caller appends becomes
				// the cid value.
				retVal = kWEBPREFIX+"i-post_comment.php?sid="+sessionID+"&large=1&cid=";
			break;
			case HTTP_QUERY_CONTACT_FORM: 
				retVal = kWEBPREFIX+"i-contact.php?sid="+sessionID;
			break;
			case HTTP_QUERY_MUSIC_AD: 
				retVal = kWEBPREFIX+"i-music_ad.php";
			break;
			case HTTP_QUERY_SHARE: 
				retVal = kWEBPREFIX+"i-share.php";
			break;
			case HTTP_QUERY_UPDATE_LOCATION: 
				retVal = kWEBPREFIX+"set-location.php";
			break;
			case HTTP_QUERY_PROFILE_CHANGES: 
				retVal = kWEBPREFIX+"profile_changes.php";
			break;
			case HTTP_QUERY_RECOVER_PASSWORD: 
				retVal = kWEBPREFIX+"request_reset_password.php";
			break;
			case HTTP_QUERY_SUBMIT_SIGNUP: 
				retVal = kWEBPREFIX+"i-submitsignup.php";
			break;
			case HTTP_QUERY_TVLIST_BY_NEW: 
				retVal = kWEBPREFIX+"i-filter.php?admin_new=1";
			break;
			case HTTP_QUERY_TVLIST_BY_ERROR: 
				retVal = kWEBPREFIX+"i-filter.php?admin_error=1";
			break;
			case HTTP_QUERY_TVLIST_BY_INACTIVE: 
				retVal = kWEBPREFIX+"i-filter.php?admin_inactive=1";
			break;
			case HTTP_QUERY_INFO_TABLET: 
				retVal = kWEBPREFIX+"i-info_landscape.php";
			break;
			case HTTP_QUERY_COMMENTS: 
				retVal = kWEBPREFIX+"i-comments.php";
			break;
			case HTTP_QUERY_CONNECTED_USERS: 
				retVal = kWEBPREFIX+"i-connected_users.php";
			break;
			case HTTP_QUERY_SOCIAL_COMMENT: 
				retVal = kWEBPREFIX+"social-comment.php";
			break;
			case HTTP_QUERY_GETFRIENDS: 
				retVal = kWEBPREFIX+"getpossiblefriends.php";
			break;
			case HTTP_QUERY_GET_FB_FRIENDS: 
				retVal = kWEBPREFIX+"get_fb_friends.php";
			break;
			case HTTP_QUERY_GET_TW_FOLLOWERS: 
				retVal = kWEBPREFIX+"twitter_utils/get_followers.php";
			break;
			case HTTP_QUERY_FINDFRIENDS: 
				retVal = kWEBPREFIX+"i-find_friends.php";
			break;
			case HTTP_QUERY_PRIVATE_CHAT: 
				retVal = kWEBPREFIX+"i-chat.php";
			break;
			case HTTP_QUERY_SOCIAL_LOGINS: 
				retVal = kWEBPREFIX+"i-find_friends.php?logins=1";
			break;
			case HTTP_QUERY_SET_C2DM_TOKEN: 
				retVal = kWEBPREFIX+"set-token.php?udid="+uDid+"&uid="+userID+"&pid=4";
			break;
			case HTTP_QUERY_DELETE_C2DM_TOKEN: 
				retVal = kWEBPREFIX+"delete-token.php?udid="+uDid;
			break;
			case HTTP_QUERY_TUTORIAL_TIPS: 
				// For example, with times=3, xlarge false, and platform and model still null, the
				// query part is times_ran=3&platform=null&model=null&size=normal.
				String size = (xlarge==true)?"xlarge":"normal";
				retVal = kWEBPREFIX+"i-tutorial.php?times_ran="+times+"&platform="+platform+"&model="+model+"&size="+size;
			break;
			default: 
				retVal = "http://tvservice.example"; 
			
		}
	
	return retVal;
	}
	
};
