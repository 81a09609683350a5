/*
 * Caches the avatar, name, full name, and Facebook and Twitter icon views of one friend row;
 * FriendListTextViewListAdapter.createHolder fills it.
 */
package com.calladex.calladex;

import android.widget.ImageView;
import android.widget.TextView;

public class FriendViewHolder extends TextViewListAdapter.ViewHolder {
	Integer mId;
	TextView mName;
	TextView mFullname;
	ImageView avatar;
	ImageView mFacebookImage;
	ImageView mTwitterImage;
	
	/**
	 * The parameter order differs from the field order: name, avatar, full name, then the two
	 * icons.
	 */
	public FriendViewHolder( TextView name,  ImageView avatar,
			TextView fullname,  ImageView facebookImage, ImageView twitterImage ) {
		mName = name;
		mFullname = fullname;
		mTwitterImage = twitterImage;
		mFacebookImage = facebookImage;
		this.avatar = avatar;
	}
}
