/*
 * Keeps the app-wide friends, keyed by server uid, and the phone's address-book contacts, saves
 * both as serialized files in app storage, and tells observers when friends change. The single
 * instance loads both files when it is created and asks the server for friends. readAddressBook
 * reads the device contacts and posts their emails with that same friends request. Each friends
 * response, whether from the address book, Facebook or Twitter, goes through onHTTPRequestFinished
 * into examineFriendsJSONFile. That method merges the entries, matches them to contacts by email,
 * saves them and posts the full friend list as a connected-users request.
 */
package com.calladex.calladex;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.calladex.calladex.WebSessionController.Http_Query_Types;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialManager extends Observable implements HTTPRequestListener {

    private static final String CONTACTS_FILE = "addressbook";
    private static final String SOCIAL_FILE = "friends";
    
    private HashMap<String, Friend> friends; // all known friends, keyed by uid
    private ArrayList<Contact> contacts; // contacts read from the address book
    
	private static SocialManager instance = null;
	
	/**
	 * Request ids passed to executeAsynchronous and handed back to onHTTPRequestFinished, which
	 * uses them to tell the responses apart.
	 */
	private static final int REQUEST_GETFRIENDS = 1;
	private static final int REQUEST_GETFRIENDS_FB = 2;
	private static final int REQUEST_GETFRIENDS_TW = 3;
	private static final int REFRESH_CONNECTED_USERS = 4;
	
    /**
     * Set only by readAddressBook and never saved, so a new process starts with false.
     */
    private boolean hasReadAdressBook = false;
    
	/**
	 * synchronized, so two threads cannot each create an instance.
	 */
	public static synchronized SocialManager getInstance() {
		if (instance == null) {
			instance = new SocialManager();
		}
		return instance;
	}
	
	/**
	 * Pairs of contact id and email built by getAllContactsAndEmails; when the list is non-null,
	 * the next getFriends request posts it.
	 */
	ArrayList<NameValuePair> userEmails; 
	
	private SocialManager() {
		// The friends request is issued here, before the contacts are loaded from disk on the
		// lines below.
		initFriends();
		userEmails = null;
        initContactsFromDisk();
	}
	
	public void readAddressBook() {
		// Contacts must be read first so that userEmails is filled when initFriends sends its
		// request; initFriends also reloads friends from the saved file, replacing the in-memory
		// map.
		getAllContactsAndEmails();
		initFriends();
        // The request already holds the list as its params, so clearing the field only stops later
        // requests from resending it.
        userEmails = null;
        hasReadAdressBook = true;
	}
	
	public boolean getHasReadAdressBook() {
		return hasReadAdressBook;
	}

	private void initFriends() {
		loadFriendsDataFromDisk();
		
		// A missing or unreadable file leaves friends null on the first load, so an empty map is
		// used instead.
		if (friends == null)
			friends = new HashMap<String,Friend>();
		getFriends(true);
	}
	
	private void initContactsFromDisk() {
		loadContactsDataFromDisk();
		
		if (contacts == null)
			contacts = new ArrayList<Contact>();
	}
	
	/**
	 * Builds a new list holding only favorites.
	 */
	public List<Friend> getFriends() {
		List<Friend> fs = new ArrayList<Friend>();
		Collection<Friend> c = friends.values();
		Iterator<Friend> itr = c.iterator();
		while (itr.hasNext()) {
			Friend f = itr.next();
			if (f.isFavorite()) {
			    fs.add(f);			
			}
		}
		return fs;
	}

	/**
	 * Counts favorites that also matched an address-book contact;
	 * getFriendsFromSocialNetworksNumber counts the other favorites, so the two add up to
	 * getFriends().size().
	 */
	public int getFriendsFromAddresbookNumber() {
		int number = 0;
		Collection<Friend> c = friends.values();
		Iterator<Friend> itr = c.iterator();
		while (itr.hasNext()) {
			Friend f = itr.next();
			if (f.isFavorite() && f.isContact())
			    number++;			
		}
		return number;
	}
	
	public int getFriendsFromSocialNetworksNumber() {
		int number = 0;
		Collection<Friend> c = friends.values();
		Iterator<Friend> itr = c.iterator();
		while (itr.hasNext()) {
			Friend f = itr.next();
			if (f.isFavorite() && !f.isContact())
			    number++;			
		}
		return number;
	}
	
	/**
	 * Returns the field itself, not a copy; readAddressBook later replaces it with a new list.
	 */
	public List<Contact> getContacts() {
		return contacts;
	}
	
	public void getFriends(boolean forceUpdate) {
        HTTPRequest req = HTTPLibrary.getInstance().createRequest();
		req.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_GETFRIENDS)+"?addressbook=1");
		req.setMethod("POST");
		if (userEmails != null)
			req.params = userEmails;
		req.executeAsynchronous(this, REQUEST_GETFRIENDS);
	}
	
	public void getFacebookFriends() {
        HTTPRequest req = HTTPLibrary.getInstance().createRequest();
		req.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_GET_FB_FRIENDS));
		req.setMethod("GET");
		req.executeAsynchronous(this, REQUEST_GETFRIENDS_FB);
	}
	
	public void getTwitterFollowers() {
        HTTPRequest req = HTTPLibrary.getInstance().createRequest();
		req.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_GET_TW_FOLLOWERS));
		req.setMethod("GET");
		req.executeAsynchronous(this, REQUEST_GETFRIENDS_TW);
	}
	
	private void getAllContactsAndEmails() {
		Context ctx = CallaDexApplication.getInstance();
        ContentResolver cr = ctx.getContentResolver();
        // Rows come sorted by display name, so contacts keeps that order.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        
        // Both lists are rebuilt on each read, so contacts deleted from the phone drop out.
        contacts = new ArrayList<Contact>();
        userEmails = new ArrayList<NameValuePair>();
        
        if(cur.getCount() > 0){
            while(cur.moveToNext()){
               String recordID = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
               // The numeric _ID string becomes both the Contact id and the name of each email
               // pair.
               Integer mid =  new Integer(recordID);
               String fullName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
               Contact contact = new Contact(mid.intValue(), fullName);
               String phoneNumber = null;
               String hasPhone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
               // HAS_PHONE_NUMBER may come back as "1" or as "true", so both are accepted.
               if(Boolean.parseBoolean(hasPhone)||hasPhone.equals("1")){
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                    		null, 
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+recordID, 
                            null, null);
                    // Each row overwrites phoneNumber, so a contact with several numbers keeps the
                    // last one.
                    while (pCur.moveToNext()) {
                         phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    contact.setPhoneNumber(phoneNumber);
                    pCur.close();
               }

               Cursor emailCur = cr.query( 
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
                            new String[]{recordID}, null);
               while (emailCur.moveToNext()) {                            
                   String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                   contact.addEmail(email);
                   // The user's own address stays on the contact but is never added to userEmails.
                   if (!email.equals(WebSessionController.email))
                       userEmails.add(new BasicNameValuePair(mid.toString(),email));
               }
               emailCur.close();
               contacts.add(contact);
            }
            // The file is saved only when the cursor had rows; with no contacts, the previous file
            // stays.
            saveContactsToDisk();
        }
        cur.close();
	}

    /**
     * Expects an object with a "platform" string and a "results" array, and a missing one throws
     * JSONException out of the method. Each result may carry username, uid, mail, id and
     * full_name; an absent key leaves that value null.
     */
    void examineFriendsJSONFile(String jsontext) throws JSONException {
		JSONObject obj = new JSONObject(jsontext);
		String platform = obj.getString("platform");
		JSONArray results = obj.getJSONArray("results");
		for (int i = 0; i < results.length(); i++) {
		    JSONObject friend;
			friend = results.getJSONObject(i);
			String name = null;
			String uid = null;
			String mail = null;
			String socialId = null;
			String fullName = null;
			
            try {
            	name = (String) friend.get("username"); 
            } catch (JSONException e) {}

            try {
			    uid = (String) friend.get("uid");
            } catch (JSONException e) {}

            try {
                mail = (String) friend.get("mail");
			} catch (JSONException e) {}
            
            try {
                socialId = (String) friend.get("id");
            } catch (JSONException e) {}

            try {
                fullName = (String) friend.get("full_name");
            } catch (JSONException e) {}
            
            // The signed-in user's own entry is skipped.
            if (!WebSessionController.userID.equals(uid)) {
                // An entry already known by uid is updated, so a person reported by several
                // platforms stays one Friend.
                Friend f = friends.get(uid); // check if the friend is already in list
                if (f==null) {
                    f = new Friend(name, mail, uid);
                    friends.put(uid,f); // put the user in the hashmap
                }
  			
                // Twitter and Facebook entries become favorites at once; address-book entries are
                // only marked as contacts.
                if ((platform != null) && platform.equals("twitter")) {
                	f.setTwitterId(socialId);
                	f.setFavorite(true);
                }
                if ((platform != null) && platform.equals("facebook")) {
                	f.setFacebookId(socialId);
                	f.setFavorite(true);
                }
                if ((platform != null) && platform.equals("addressbook")) {
                	f.setContact(true);
                }
                
                // A server full_name always wins; otherwise the username is used only when no name
                // is set yet.
                if (fullName!=null)
                    f.setFullName(fullName);
                else // add a default fullname if the user has none
                	if (f.getFullName()==null)
                        f.setFullName(name);

                // take name, phone number and id from the matching address book contact
                if (mail != null)
                for (Contact contact : contacts) {
                    // terminate carries the inner break out, so only the first contact whose email
                    // matches overrides the name, phone and id.
                    boolean terminate = false;
                	for (String email : contact.getEmails())	
                    if (email.equals(mail)) {
                    	f.setFullName(contact.getFullName());
                    	f.setPhoneNumber(contact.getPhoneNumber());
                    	f.setId(contact.getId());
                    	contact.setIsFriend(true);
                    	terminate = true;
                    	break;
                    }
                    if (terminate) break;
                }
                // Observable keeps a single flag, so any entry that was kept triggers the
                // save-and-post block below.
                setChanged(); // mark this observable as changed for its observers
            }
		}
		
		if (hasChanged()) { 
	        saveDataToDisk();
	        
			HTTPRequest req = HTTPLibrary.getInstance().createRequest();
			req.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_CONNECTED_USERS));
			req.setMethod("POST");
			 
			// Every known friend is sent as a uid and user-name pair, not only those from this
			// response.
			ArrayList<NameValuePair> friends2send = new ArrayList<NameValuePair>();
			Iterator<Map.Entry<String, Friend>> it = friends.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Friend> e = it.next();
				Friend current_friend = e.getValue();
				friends2send.add(new BasicNameValuePair( current_friend.getUid(), current_friend.getUserName() ));
				System.out.println(e.getKey() + " " +e.getValue());
			}
			req.params = friends2send;
			req.executeAsynchronous(this, REFRESH_CONNECTED_USERS);
		}
	}    

    /**
     * For friends responses, notifyObservers reaches observers only if examineFriendsJSONFile set
     * the changed flag, and it clears that flag; a connected-users response only logs its body.
     */
    public void onHTTPRequestFinished(int requestId, HTTPRequest req) {
		switch (requestId) {
	    	case REQUEST_GETFRIENDS: 
	    	case REQUEST_GETFRIENDS_FB: 
	    	case REQUEST_GETFRIENDS_TW: {
			    String result = req.getResult();
			    try {
					examineFriendsJSONFile(result);  // examine the response from the API
				} catch (JSONException e) {
					e.printStackTrace();
				}	    	
	            break;
	    	}
	    	case REFRESH_CONNECTED_USERS: {
                Log.i("calladex", req.getResult());
		    	break;
		    }
		}
    	notifyObservers();
	}

	public void onHTTPRequestFailed(int requestId, HTTPRequest req) {
	}
	
	/**
	 * An IOException or ClassNotFoundException, such as when no file exists yet, leaves friends as
	 * it was.
	 */
	private void loadFriendsDataFromDisk() {
		FileInputStream fis = null;
		try {
            fis = CallaDexApplication.getInstance().getApplicationContext().openFileInput(SOCIAL_FILE);			
            ObjectInputStream ois = new ObjectInputStream(fis);
		    friends = ( HashMap<String,Friend> ) ois.readObject();
		    ois.close();		    
            fis.close();			
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			// Closes the file also when reading failed; closing twice does nothing
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}
	}
	
	private void loadContactsDataFromDisk() {
		FileInputStream fis = null;
		try {
            fis = CallaDexApplication.getInstance().getApplicationContext().openFileInput(CONTACTS_FILE);			
            ObjectInputStream ois = new ObjectInputStream(fis);
		    contacts = ( ArrayList<Contact> ) ois.readObject();
		    ois.close();		    
            fis.close();			
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			// Closes the file also when reading failed; closing twice does nothing
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}
	}
	
	
	/**
	 * Writes friends and contacts to separate files, each in its own try, so a failure on one does
	 * not stop the other; MODE_PRIVATE replaces the old file.
	 */
	private void saveDataToDisk() {
		FileOutputStream fos;
		try {
			fos = CallaDexApplication.getInstance().getApplicationContext().openFileOutput(SOCIAL_FILE, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(friends);
			oos.close();
			fos.close();
		} catch (IOException e) {
		}

		try {
			fos = CallaDexApplication.getInstance().getApplicationContext().openFileOutput(CONTACTS_FILE, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(contacts);
			oos.close();
			fos.close();
		} catch (IOException e) {
		}
	}

	private void saveContactsToDisk() {
		FileOutputStream fos;
		try {
			fos = CallaDexApplication.getInstance().getApplicationContext().openFileOutput(CONTACTS_FILE, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(contacts);
			oos.close();
			fos.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * uid must already be a key in friends; the change is saved at once, and observers are
	 * notified directly.
	 */
	public void addFavorite(String uid) {
	    Friend friend = friends.get(uid);
	    friend.setFavorite(true);
	    saveDataToDisk();
	    setChanged(); 
	    notifyObservers();
	}

	public void removeFavorite(String uid) {
	    Friend friend = friends.get(uid);
	    friend.setFavorite(false);
	    saveDataToDisk();
	    setChanged(); 
	    notifyObservers();
	}
}
