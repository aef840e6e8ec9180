/*
 * Adapts a list of ListItemData into the rows of the file selection screen, each row showing the
 * file name taken from the item's path. Tapping a row hands that item's full path back to the
 * hosting Activity as the "SELECT_URL" extra with RESULT_OK and then finishes the Activity. The
 * context passed to the constructor must therefore be an Activity.
 */
package jp.co.sollevel.miraitb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import jp.co.sollevel.miraitb.tools.StringUtil;

/**
 * ファイルリストアクビティのアダプタークラス
 *
 */
public class FileListAdapter extends ArrayAdapter<ListItemData> {

	private int textViewResourceId;

	private List<ListItemData> items;

	private LayoutInflater inflater;

	private Context context = null;

	private static DecimalFormat format = null;

	static {
		// With "#.#", at most 3 integer digits and at most 2 fraction digits, 2.0 formats as "2",
		// 1.257 as "1.26" and 1234.5 as "234.5", because higher integer digits are dropped.
		format = new DecimalFormat("#.#");
		format.setMaximumIntegerDigits(3);
		format.setMaximumFractionDigits(2);
	}

	/**
	 * このクラスのアダプタが使用するのに必要な変数の宣言をする
	 * @param context
	 * @param textViewResourceId
	 * @param list
	 */
	public FileListAdapter(Context context, int textViewResourceId, List<ListItemData> list) {
		super(context, textViewResourceId, list);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		items = list;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * FILE SELECT 画面のリストのビュー
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return View view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		if (convertView != null) {
			view = convertView;
		} else {
			// A new row is inflated only when there is no recycled view to reuse.
			view = inflater.inflate(textViewResourceId, null);
		}

		// The listener reads the row index from the TextView tag instead of capturing position, so
		// a recycled view reports the index set by its latest bind below.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// TextViewの取得
				TextView item = (TextView) v.findViewById(R.id.TextView);
				// ポジションの取得
				Integer position = (Integer) item.getTag();
				// リストデータの取得
				ListItemData data = items.get(position);

				// 選択したファイルのパスを呼び出し元へ返す
				Intent i= new Intent();
				Bundle extras = new Bundle();
				extras.putString("SELECT_URL", data.getFilePath());
				i.putExtras(extras);
				((Activity) context).setResult(Activity.RESULT_OK,i);
				((Activity) context).finish();
			}
		});

		if (items.size() >= position) {
			ListItemData item = items.get(position);
			// TextView
			TextView textView = (TextView) view.findViewById(R.id.TextView);
			if (textView != null) {
				textView.setText(StringUtil.getFilename(item.getFilePath()));
				// The click listener above uses this tag to find which item was tapped.
				textView.setTag(Integer.valueOf(position));
			}
		}
		return view;
	}

}
