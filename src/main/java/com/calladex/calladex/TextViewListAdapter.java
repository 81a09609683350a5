package com.calladex.calladex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List adapter whose rows are inflated from one layout. Subclasses find the row's views in
 * createHolder and fill them from the holder's data in bindHolder.
 */
abstract class TextViewListAdapter<T> extends ArrayAdapter<T> {

	/**
	 * The views of one row and the item it shows.
	 */
	public static class ViewHolder {
		Object data;
	}

	private final int viewId;
	private final LayoutInflater inflater;

	public TextViewListAdapter(Context context, int viewid, List<T> objects) {
		super(context, viewid, objects);
		viewId = viewid;
		inflater = LayoutInflater.from(context);
	}

	protected abstract ViewHolder createHolder(View v);

	protected abstract void bindHolder(ViewHolder holder);

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(viewId, parent, false);
			holder = createHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.data = getItem(position);
		bindHolder(holder);
		return view;
	}
}
