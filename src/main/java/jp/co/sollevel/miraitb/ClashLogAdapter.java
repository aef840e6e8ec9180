/*
 * Fills each row of a list from ClashLogEntry objects, reusing the bookmark row layout: the crash
 * datetime goes in the title slot, the log contents in the URL slot using BookmarkAdapter's URL
 * colour, and the send value picks the row icon. The constructor hands the same list to the
 * ArrayAdapter superclass and keeps it in items, so getView reads entries by position from that
 * list.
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

/**
 * クラッシュログ一覧ADAPTER
 */
public class ClashLogAdapter extends ArrayAdapter<ClashLogEntry> {

    private ArrayList<ClashLogEntry> items;
    private LayoutInflater inflater;

    public ClashLogAdapter(Context context, int textViewResourceId, ArrayList<ClashLogEntry> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Inflates only when no recycled row is supplied; a recycled row still shows the
            // previous entry, so each field is set again below.
            v = inflater.inflate(R.layout.bookmark, null);
        }
        ClashLogEntry clashLogEntry = items.get(position);
        if (clashLogEntry != null) {
            ImageView imageView = (ImageView) v.findViewById(R.id.bookmark_Image);
            TextView titleText = (TextView) v.findViewById(R.id.bookmark_Title);
            TextView urlText = (TextView) v.findViewById(R.id.bookmark_Url);
            // The null checks let the layout lack any of the three views without failing.
            if (titleText != null) {
                titleText.setText(clashLogEntry.getClashDatetime());
                titleText.setTextColor(Color.WHITE);
                titleText.setTextSize(16);
            }
            if (urlText != null) {
                urlText.setText(clashLogEntry.getContents());
                urlText.setTextColor(Color.argb(BookmarkAdapter.URL_COLOR_ALPHA, BookmarkAdapter.URL_COLOR_LEVEL, BookmarkAdapter.URL_COLOR_LEVEL, BookmarkAdapter.URL_COLOR_LEVEL));
            }
            if (imageView != null) {
                int send = clashLogEntry.getSend();

                // A send value of 0 clears the icon, 1 shows send_ok and 2 shows send_cancel; any
                // other value leaves whatever image the view already holds.
                if (send == 0) {
                    imageView.setImageDrawable(null);
                } else if (send == 1){
                    imageView.setImageResource(R.drawable.send_ok);
                } else if (send == 2){
                    imageView.setImageResource(R.drawable.send_cancel);
                }
            }
        }
        return v;
    }
}
