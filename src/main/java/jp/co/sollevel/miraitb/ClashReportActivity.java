/*
 * Shows one crash report. The report id arrives as the "ID" intent extra. setContents looks up
 * that row in tbl_clash_report through ClashLogDataBaseHelper. It then copies the username, the
 * occurrence time, the send time, the log text and a send status into the clash_report layout.
 * onCreate must set the content view before calling setContents, since the TextView lookups need
 * the inflated layout.
 */
package jp.co.sollevel.miraitb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import jp.co.sollevel.miraitb.base.BaseActivity;

/**
 * クラッシュレポートActivity
 */
public class ClashReportActivity extends BaseActivity {

    /**
     * 画面内容を設定
     */
    private void setContents() {

        TextView username = (TextView) findViewById(R.id.username);
        TextView occurTime = (TextView) findViewById(R.id.ocuur_time);
        TextView sendTime = (TextView) findViewById(R.id.send_time);
        TextView status = (TextView) findViewById(R.id.status);
        TextView logContents = (TextView) findViewById(R.id.log_contents);

        ClashLogDataBaseHelper helper = new ClashLogDataBaseHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();

        // The extra must be a String, or this cast throws.
        String id = (String) getIntent().getExtras().get("ID");

        // The id is bound as a parameter, and since id is the primary key at most one row matches.
        Cursor cursor = db.query(
                "tbl_clash_report",
                new String[]{"username","datetime","sendtime","log","send"},
                "id = ? ",
                new String[]{String.valueOf(id)},
                null,
                null,
                "id DESC",
                null);

        // If no row matches, the views keep their layout defaults.
        if(cursor.moveToFirst()){
            // Indexes 0 to 4 follow the column order in the projection array above, so reordering
            // that array means changing these.
            String username_Text = cursor.getString(0);
            String occurTime_Text = cursor.getString(1);
            String sendTime_Text = cursor.getString(2);
            String logContents_Text = cursor.getString(3);
            int sendFlg = cursor.getInt(4);

            username.setText(username_Text);
            occurTime.setText(occurTime_Text);
            sendTime.setText(sendTime_Text);
            logContents.setText(logContents_Text);

            String statusText;
            // This uses the same coding as the list icons: 1 is shown as sent and 2 as cancelled
            // by the user, and anything else, including 0, is shown as unsent.
            if(sendFlg == 1){
                statusText = "送信済み";
            }
            else if(sendFlg == 2){
                statusText = "ユーザーキャンセル";
            }else{
                statusText = "未送信";
            }
            status.setText(statusText);
        }

        if(cursor != null){
            cursor.close();
        }
        db.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clash_report);

        setContents();
    }

}
