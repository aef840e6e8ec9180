package jp.co.sollevel.miraitb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class BizReisen extends BaseActivity {
  private LinearLayout mLinearTitle;
  private ProgressBar mPbWebView;
  private ImageView mIvBookmark;
  private ImageView mIvReload;
  private ImageView mIvStop;
  private ImageView mIvGoForward;
  private ImageView mIvGoForwardEnable;
  private ImageView mIvGoBack;
  private ImageView mIvGoBackEnable;
  private ImageView mIvMore;
  private ImageView mIvClose;
  private WebView webview;
  private TextView mDialogText;
  private RemoveWindow mRemoveWindow = new RemoveWindow();
  // メッセージを消すまでの時間
  private int mDelayTime = 3000;
  private boolean mReady;
  private boolean mShowing;
  private List<WindowInfo> windowStateList = new ArrayList<WindowInfo>();

  private void initWidget() {
    // ブックマークを登録します。
    mIvBookmark = (ImageView) findViewById(R.id.iv_bookmark);
    mIvBookmark.setImageResource(R.drawable.icon_star);
    mIvBookmark.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        WhiteListManager whiteListManager = WhiteListManager.getInstance();
        switch (whiteListManager.getStatus()) {
          case NoConnection:
          case NotFound:
            showDialog(24);
            break;
          case Ready:
          case NowLoading:
            showDialog(25);
            break;
          default:
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean limitbook = pref.getBoolean(getString(R.string.pref_key_limit_bookmarkadd), OriginalApplication.DEFAULT_LIMIT_BOOKADD);
            Intent intent = new Intent(BizReisen.this, MyBookmark.class);
            intent.putExtra("CURRENT_TITLE", webview.getTitle());
            intent.putExtra("CURRENT_URL", webview.getUrl());
            intent.putExtra("LIMIT_BOOKSET", limitbook);
            startActivityForResult(intent, 9);
            break;
        }
      }
    });

    // ページをリロードします。
    mIvReload = (ImageView) findViewById(R.id.iv_reload);
    mIvReload.setImageResource(R.drawable.icon_circle_arrow_right);
    mIvReload.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        WhiteListManager whiteListManager = WhiteListManager.getInstance();
        switch (whiteListManager.getStatus()) {
          case NoConnection:
          case NotFound:
            showDialog(StartCheckActivityConstants.DIALOG_WHITELIST_ERROR);
            break;
          case Ready:
          case NowLoading:
            showDialog(StartCheckActivityConstants.DIALOG_WHITELIST_LOADING);
            break;
          default:
            if (mReady) {
              removeWindow();
            }
            if ("file:///android_asset/error.html".equals(webview.getUrl())) {
              goBackWebPage();
            } else {
              reloadWebPage();
            }
            break;
        }
      }
    });
    // デバッグ指定ありの場合は、クラッシュさせることが可能です。
    if (mApp.isDebuggable()) {
      mIvReload.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          mApp.clash();
          return true;
        }
      });
    }

    // ページを読み込み中止します。
    mIvStop = (ImageView) findViewById(R.id.iv_stop);
    mIvStop.setImageResource(R.drawable.icon_cancel);
    mIvStop.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        mShowing = true;
        mDialogText.setVisibility(View.VISIBLE);
        mDialogText.setText(R.string.menu_button_stop_message);
        mHandler.removeCallbacks(mRemoveWindow);
        mHandler.postDelayed(mRemoveWindow, mDelayTime);
        webview.stopLoading();
      }
    });

    // 1つ先のページを表示します。
    mIvGoForward = (ImageView) findViewById(R.id.iv_go_forward);
    mIvGoForward.setImageResource(R.drawable.icon_arrow_right);
    mIvGoForward.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        WhiteListManager whiteListManager = WhiteListManager.getInstance();
        switch (whiteListManager.getStatus()) {
          case NoConnection:
          case NotFound:
            showDialog(StartCheckActivityConstants.DIALOG_WHITELIST_ERROR);
            break;
          case Ready:
          case NowLoading:
            showDialog(StartCheckActivityConstants.DIALOG_WHITELIST_LOADING);
            break;
          default:
            if (webview.canGoForward()) {
              webview.goForward();
            }
            break;
        }
      }
    });

    // 次ページが存在しない場合のソースw
    mIvGoForwardEnable = (ImageView) findViewById(R.id.iv_go_forward_enable);
    mIvGoForwardEnable.setImageResource(R.drawable.icon_arrow_right_enable);

    // 1つ前のページを表示します。
    mIvGoBack = (ImageView) findViewById(R.id.iv_go_back);
    mIvGoBack.setImageResource(R.drawable.icon_arrow_left);
    mIvGoBack.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        WhiteListManager whiteListManager = WhiteListManager.getInstance();
        switch (whiteListManager.getStatus()) {
          case NoConnection:
          case NotFound:
            showDialog(StartCheckActivityConstants.DIALOG_WHITELIST_ERROR);
            break;
          case Ready:
          case NowLoading:
            showDialog(StartCheckActivityConstants.DIALOG_WHITELIST_LOADING);
            break;
          default:
            if (webview.canGoBack()) {
              goBackWebPage();
            }
            break;
        }
      }
    });

    // 前ページが存在しない場合のソースw
    mIvGoBackEnable = (ImageView) findViewById(R.id.iv_go_back_enable);
    mIvGoBackEnable.setImageResource(R.drawable.icon_arrow_left_enable);

    // その他のメニューを表示します。
    mIvMore = (ImageView) findViewById(R.id.iv_more);
    mIvMore.setImageResource(R.drawable.icon_settings);
    mIvMore.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        showOtherMenu();
      }
    });

    // WindowManagerで追加したビューを閉じます。
    mIvClose = (ImageView) findViewById(R.id.iv_close);
    mIvClose.setImageResource(R.drawable.icon_close);
    mIvClose.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        BizReisen.this.closePopupWindow();
      }
    });
    mIvClose.setVisibility(StartCheckActivityConstants.HIDDEN_VISIBILITY);

    // ホームページを表示します。(戻るとメニューリストに)
    ImageView IvGoHome = (ImageView) findViewById(R.id.iv_go_home);
    if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
      // メニューリストの場合はメインに戻るボタンの背景を変える
      IvGoHome.setImageResource(R.drawable.icon_menulist);
    } else {
      // メインに戻るボタンの背景
      IvGoHome.setImageResource(R.drawable.icon_home);
    }
    IvGoHome.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
          // メニューリストの場合
          controlMenulist();
        } else {
          // メニューリストでない場合
          if (0 == windowStateList.size()) {
            // 親削除した時も他にWindowが残っていない場合
            goHomePage();
          } else {
            // WindowManagerで追加したビューをすべて閉じて、HOMEを表示します。
            closeAllPopupWindow();
          }
        }
      }
    });
    IvGoHome.setVisibility(StartCheckActivityConstants.HIDDEN_VISIBILITY);

    // タイトルバーを作成します。
    final String infService = Context.LAYOUT_INFLATER_SERVICE;
    final LayoutInflater inflater = (LayoutInflater) this.getSystemService(infService);
    mLinearTitle = (LinearLayout) inflater.inflate(R.layout.title_bar, null);
    mPbWebView = (ProgressBar) mLinearTitle.findViewById(R.id.pb_webview);
    mPbWebView.setMax(StartCheckActivityConstants.PROGRESS_MAX);
  }

}// class終了
