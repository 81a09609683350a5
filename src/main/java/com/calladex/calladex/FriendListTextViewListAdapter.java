/*
 * Binds rows of a friend list, showing names, social-network icons and an avatar fetched over
 * HTTP, and opens a private chat when a row is tapped. The base adapter gets a FriendViewHolder
 * from createHolder and fills it through bindHolder. bindHolder starts a background thread that
 * calls downloadFile and posts the bitmap back to the row's avatar view. onItemClick builds the
 * chat URL from WebSessionController's query base, the signed-in user's id and the tapped friend's
 * uid and name, then starts PrivateChatViewActivity with it.
 */
package com.calladex.calladex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

class FriendListTextViewListAdapter extends TextViewListAdapter<Friend>  implements
		FriendsActivity.OnItemClick {
	/**
	 * Holds the most recently decoded image; each download thread writes it.
	 */
	Bitmap bmImg;
    private Context context;

	public FriendListTextViewListAdapter(Context context, int viewid, List<Friend> objects) {
		super(context, viewid, objects);
		this.context = context;
	}

	@Override
	protected void bindHolder(ViewHolder holder) {
		FriendViewHolder friendHolder = (FriendViewHolder)holder;
		Friend friend = (Friend)friendHolder.data;
		
		friendHolder.mName.setText(friend.getUserName());
		friendHolder.mFullname.setText(friend.getFullName());
    	
    	// A recycled row first loses the icons and avatar of the friend it showed before
    	if (friend.getFacebookId() !=null )
    	{
    		friendHolder.mFacebookImage.setBackgroundResource(R.drawable.facebook_icon);
    	}
    	else
    		friendHolder.mFacebookImage.setBackgroundResource(0);
    	
    	if (friend.getTwitterId() !=null )
    	{
    		friendHolder.mTwitterImage.setBackgroundResource(R.drawable.twitter_icon);
    	}
    	else
    		friendHolder.mTwitterImage.setBackgroundResource(0);
    	friendHolder.avatar.setImageResource(R.drawable.unknown_user);
    	
    	// Only users linked to a social network have an avatar on the image server
    	if ((friend.getFacebookId() !=null ) || (friend.getTwitterId() !=null ))
    	{
			final FriendViewHolder row = friendHolder;
			final Friend shown = friend;
			// The download runs on its own thread, and the image is set on the UI thread while
			// the row still shows this friend.
			new Thread() {
				public void run() {
					// The image is looked up on the image server by the friend's uid with a .jpg
					// extension.
					final Bitmap img = downloadFile("http://images.example/users/"+ shown.getUid()+ ".jpg");
					// A failed download leaves the default image.
					if (img!= null)
					{
						row.avatar.post(new Runnable() {
							public void run() {
								if (row.data == shown)
									row.avatar.setImageBitmap(img);
							}
						});
					}
				}
			}.start();
    	}    		

	}
	
	/**
	 * Downloads and decodes an image; returns null if reading fails.
	 */
	Bitmap downloadFile(String fileUrl) {
		URL myFileUrl = null;

		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		Bitmap result;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();

			// decodeStream returns null for data that is not a decodable image, and the caller
			// treats that like a failed download.
			bmImg = BitmapFactory.decodeStream(is);
			is.close();
			result = bmImg;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			// The connection is released whether decoding succeeded or an IOException occurred.
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}

	@Override
	protected ViewHolder createHolder(View v) {
		// The layout must provide all five view ids; the holder caches them for later bindings.
		ImageView avatar = (ImageView)v.findViewById(R.id.imageAvatar);		
		TextView name = (TextView)v.findViewById(R.id.row_name);
		TextView fullname = (TextView)v.findViewById(R.id.fullname);
		ImageView facebookImage = (ImageView)v.findViewById(R.id.facebookIcon);
		ImageView twitterImage = (ImageView)v.findViewById(R.id.twitterIcon);
		return new FriendViewHolder(name,avatar,fullname, facebookImage, twitterImage);
	}

	@Override
	public void onItemClick(int position) {
		final Friend user = this.getItem(position);
		
        Intent intent = new Intent().setClass(context, PrivateChatViewActivity.class);
        intent.putExtra("WEBVIEW_SHOWTITLE", true);
        intent.putExtra("WEBVIEW_TITLE", "Chat");
        
  	  	// Example: a friend with uid 7 and name "Ann Lee" gives ...?uid=<own
  	  	// id>&mate_uid=7&mate_name=Ann%20Lee; Uri.encode escapes the name so that spaces or an &
  	  	// cannot break the query.
  	  	String url = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_PRIVATE_CHAT) + "?uid="
              + WebSessionController.userID
              +"&mate_uid=" + user.getUid()
              +"&mate_name=" + Uri.encode(user.getUserName());
  
        intent.putExtra("WEBVIEW_URL", url);
        // Together with the title and URL extras, this is how the chat screen is configured by
        // PrivateChatViewActivity.
        intent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
        context.startActivity(intent);		
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return super.getView(position, view, parent);
	}
}
