/*
 * Lists the files stored in the app-private docan directory under getFilesDir(). If that directory
 * is missing or empty, the list is hidden, a no-file message is shown and onCreate returns early.
 * Otherwise each regular file becomes a ListItemData holding its path, and FileListAdapter shows
 * the entries in the order listFiles returns them. When WhiteListManager.isApiUpper14() is true,
 * the window gets FLAG_SECURE, which keeps its content out of screenshots. The lifecycle overrides
 * only call through to the superclass.
 */
package jp.co.sollevel.miraitb;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.sollevel.miraitb.app.WhiteListManager;

public class ChooseFileActivity extends Activity implements Constants{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.choose_file_layout);
        if(WhiteListManager.isApiUpper14()){
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        
        String dcFilepath = this.getApplicationContext().getFilesDir().getPath() + "/" + "docan";
        File docanFilesDir  = new File(dcFilepath);
        
        // exists() is checked first, so listFiles() is not called on a missing directory. A
        // directory holding only subdirectories passes this check yet yields an empty list below.
        if(!docanFilesDir.exists() || docanFilesDir.listFiles().length == 0){
        	ListView listView = (ListView)findViewById(R.id.filelistview);
        	listView.setVisibility(View.GONE);
        	TextView noFileView = (TextView)findViewById(R.id.no_file_textview);
        	noFileView.setVisibility(View.VISIBLE);
        	return;
        }
        
        // 高速スクロール時のキャッシュOFF
        ListView listView = (ListView)findViewById(R.id.filelistview);
        listView.setScrollingCacheEnabled(false);
        
        FileListAdapter mAdapter ;
        // リストデータ
        ArrayList<ListItemData> entries = new ArrayList<ListItemData>();
        if (docanFilesDir.exists()) {
        	File files[] = docanFilesDir.listFiles();
        	for(File f:files){
        		// Subdirectories are skipped; only regular files become rows.
        		if(f.isFile()){
        			ListItemData data = new ListItemData();
        			data.setFilePath(f.getPath());
        			entries.add(data);
        		}
        	}
        }
        mAdapter = new FileListAdapter(this, R.layout.listitem_layout, entries);
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
	}
    
    //アクティビティーが再表示されたときに呼ばれる
    @Override
    protected void onResume() {
        super.onResume();
    }

    //アクティビティが破棄されたときに呼ばれる
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // アクティビティーが非表示となったときに呼ばれる
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /*
     * 画面の向き変更検知でここの処理にこさせない
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("BizReisen", "onConfigurationChanged(S)");
        super.onConfigurationChanged(newConfig);
    }
}
