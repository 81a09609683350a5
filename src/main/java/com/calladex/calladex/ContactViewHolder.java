/*
 * Holds the name, info text and friend icon views of one contact row, filled once by
 * ContactListTextViewListAdapter.createHolder.
 */
package com.calladex.calladex;

import android.widget.ImageView;
import android.widget.TextView;

public class ContactViewHolder extends TextViewListAdapter.ViewHolder {
	TextView mName;
	TextView mInfo;
	ImageView mFriend;
	
	public ContactViewHolder( TextView name, TextView info, ImageView isFriend  )
	{
		mName = name;
		mInfo = info;
		mFriend = isFriend;
	}
	
}
