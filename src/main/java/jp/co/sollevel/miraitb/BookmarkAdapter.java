/*
 * Renders each BookmarkEntry as an R.layout.bookmark row with a white 16-size title, a grey URL
 * and an icon. It keeps the very list passed to the constructor and reads rows from it in getView,
 * so the entries Bookmark appends after setting the adapter are the ones drawn. An entry without
 * an id (the add row) gets the add icon; stored bookmarks get the location icon.
 */
package jp.co.sollevel.miraitb;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BookmarkAdapter extends ArrayAdapter<BookmarkEntry> {
	/** URLの文字色（アルファ値） */
	static final int URL_COLOR_ALPHA = 255;
	/** URLの文字色（グレー値） */
	static final int URL_COLOR_LEVEL = 170;

	private ArrayList<BookmarkEntry> items;
	private LayoutInflater inflater;

	/**
	 * Constructor
	 */
	public BookmarkAdapter(Context context, int textViewResourceId, ArrayList<BookmarkEntry> items) {

		super(context, textViewResourceId, items);
		this.items = items;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// Reuses a recycled row when the list provides one and inflates a new one only when
		// convertView is null.
		if (v == null) {
			v = inflater.inflate(R.layout.bookmark, null);
		}
		BookmarkEntry bookmarkentry = items.get(position);
		if (bookmarkentry != null) {
			ImageView imageview = (ImageView)v.findViewById(R.id.bookmark_Image);
			TextView titleview = (TextView)v.findViewById(R.id.bookmark_Title);
			TextView urlview = (TextView)v.findViewById(R.id.bookmark_Url);
			if (titleview != null) {
				titleview.setText(bookmarkentry.getTitle());
				titleview.setTextColor(Color.WHITE);
				titleview.setTextSize(16);
			}
			if (urlview != null) {
				urlview.setText(bookmarkentry.getUrl());
				// argb(255, 170, 170, 170) is an opaque mid grey.
				urlview.setTextColor(Color.argb(URL_COLOR_ALPHA,URL_COLOR_LEVEL,URL_COLOR_LEVEL,URL_COLOR_LEVEL));
			}
			if (imageview != null) {
				if(bookmarkentry.getId() == null) {
					imageview.setImageResource(android.R.drawable.ic_menu_add);
				}else{
					imageview.setImageResource(android.R.drawable.ic_menu_mylocation);
				}
			}
		}
		return v;
	}
}
