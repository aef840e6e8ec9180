package jp.co.sollevel.miraitb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.tools.PreferenceUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

/**
 * 絵キー(フリック)パスワードの入力画面
 * LOGIN_URL付きで呼ばれた場合はログイン(絵キーからパスワードに戻して返す)、
 * それ以外は絵キーパスワードの登録(ログイン済みのパスワードを分割して絵キーに対応付ける)を行う
 */
public class FlickLoginActivity extends BaseActivity {

	private static final String EXTRA_LOGIN_URL = "LOGIN_URL";
	private static final String EXTRA_USERNAME = "USERNAME";
	private static final String EXTRA_PASSWORD = "PASSWORD";

	/** 登録できる絵キーの最小個数 */
	private static final int MIN_KEY_COUNT = 4;

	/** 絵キーの種類(メインキー1～12の順) */
	private static final String[] KEY_GROUPS = { "aml", "caf", "cmp", "fod", "frt", "msc",
			"ntr", "sea", "spc", "spt", "vcl", "wth" };
	private static final int[] MAIN_KEY_IMAGES = { R.drawable.flick_aml, R.drawable.flick_caf,
			R.drawable.flick_cmp, R.drawable.flick_fod, R.drawable.flick_frt, R.drawable.flick_msc,
			R.drawable.flick_ntr, R.drawable.flick_sea, R.drawable.flick_spc, R.drawable.flick_spt,
			R.drawable.flick_vcl, R.drawable.flick_wth };
	/** 各種類の絵キー1～4 */
	private static final int[][] SUB_KEY_IMAGES = {
			{ R.drawable.flick_aml1, R.drawable.flick_aml2, R.drawable.flick_aml3, R.drawable.flick_aml4 },
			{ R.drawable.flick_caf1, R.drawable.flick_caf2, R.drawable.flick_caf3, R.drawable.flick_caf4 },
			{ R.drawable.flick_cmp1, R.drawable.flick_cmp2, R.drawable.flick_cmp3, R.drawable.flick_cmp4 },
			{ R.drawable.flick_fod1, R.drawable.flick_fod2, R.drawable.flick_fod3, R.drawable.flick_fod4 },
			{ R.drawable.flick_frt1, R.drawable.flick_frt2, R.drawable.flick_frt3, R.drawable.flick_frt4 },
			{ R.drawable.flick_msc1, R.drawable.flick_msc2, R.drawable.flick_msc3, R.drawable.flick_msc4 },
			{ R.drawable.flick_ntr1, R.drawable.flick_ntr2, R.drawable.flick_ntr3, R.drawable.flick_ntr4 },
			{ R.drawable.flick_sea1, R.drawable.flick_sea2, R.drawable.flick_sea3, R.drawable.flick_sea4 },
			{ R.drawable.flick_spc1, R.drawable.flick_spc2, R.drawable.flick_spc3, R.drawable.flick_spc4 },
			{ R.drawable.flick_spt1, R.drawable.flick_spt2, R.drawable.flick_spt3, R.drawable.flick_spt4 },
			{ R.drawable.flick_vcl1, R.drawable.flick_vcl2, R.drawable.flick_vcl3, R.drawable.flick_vcl4 },
			{ R.drawable.flick_wth1, R.drawable.flick_wth2, R.drawable.flick_wth3, R.drawable.flick_wth4 } };
	private static final int[] MAIN_KEY_IDS = { R.id.main_key1, R.id.main_key2, R.id.main_key3,
			R.id.main_key4, R.id.main_key5, R.id.main_key6, R.id.main_key7, R.id.main_key8,
			R.id.main_key9, R.id.main_key10, R.id.main_key11, R.id.main_key12 };
	private static final int[] SUB_KEY_IDS = { R.id.sub_key1, R.id.sub_key2, R.id.sub_key3,
			R.id.sub_key4 };

	/** ログイン先URL(登録時はnull) */
	private String mLoginUrl;
	private String mUsername;
	/** 登録時に分割するパスワード */
	private String mPassword;

	/** 入力中の絵キー */
	private final List<String> mInputKeys = new ArrayList<String>();
	/** 登録時、1回目に入力した絵キー(確認入力の比較用) */
	private List<String> mFirstKeys = null;
	/** 選択中の種類(未選択は-1) */
	private int mGroup = -1;

	private TextView mMessageView;
	private TextView mPassView;
	private ImageButton[] mSubKeys = new ImageButton[SUB_KEY_IDS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Intent intent = getIntent();
		mLoginUrl = intent.getStringExtra(EXTRA_LOGIN_URL);
		if (mLoginUrl != null) {
			mUsername = intent.getStringExtra(EXTRA_USERNAME);
		} else {
			// 登録はログイン成功後に行うため、ログインに使ったパスワードを使う
			mUsername = mApp.getC1Username();
			mPassword = BizReisen.getPassword();
			if (mPassword == null) {
				finish();
				return;
			}
		}

		mMessageView = (TextView) findViewById(R.id.text);
		mPassView = (TextView) findViewById(R.id.pass);
		((TextView) findViewById(R.id.username)).setText(mUsername);
		mMessageView.setText(mLoginUrl != null ? R.string.login : R.string.flick_init_password);

		for (int i = 0; i < MAIN_KEY_IDS.length; i++) {
			final int group = i;
			ImageButton mainKey = (ImageButton) findViewById(MAIN_KEY_IDS[i]);
			mainKey.setImageResource(MAIN_KEY_IMAGES[i]);
			mainKey.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectGroup(group);
				}
			});
		}
		for (int i = 0; i < SUB_KEY_IDS.length; i++) {
			final int number = i + 1;
			mSubKeys[i] = (ImageButton) findViewById(SUB_KEY_IDS[i]);
			mSubKeys[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputKey(KEY_GROUPS[mGroup] + number);
				}
			});
		}
		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearInput();
			}
		});
		findViewById(R.id.enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enter();
			}
		});
		clearInput();
	}

	/**
	 * 種類を選び、その絵キー1～4をサブキーに表示する
	 */
	private void selectGroup(int group) {
		mGroup = group;
		for (int i = 0; i < mSubKeys.length; i++) {
			mSubKeys[i].setImageResource(SUB_KEY_IMAGES[group][i]);
			mSubKeys[i].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 絵キーを1つ入力する(同じ絵キーは1回だけ)
	 */
	private void inputKey(String key) {
		if (!mInputKeys.contains(key)) {
			mInputKeys.add(key);
			showInputCount();
		}
	}

	private void clearInput() {
		mInputKeys.clear();
		mGroup = -1;
		for (ImageButton subKey : mSubKeys) {
			subKey.setVisibility(View.INVISIBLE);
		}
		showInputCount();
	}

	private void showInputCount() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mInputKeys.size(); i++) {
			sb.append("●");
		}
		mPassView.setText(sb.toString());
	}

	private void enter() {
		if (mInputKeys.isEmpty()) {
			return;
		}
		if (mLoginUrl != null) {
			// ログイン:絵キーをパスワードに戻して返す
			Intent data = new Intent();
			data.putExtra(EXTRA_USERNAME, mUsername);
			data.putExtra(EXTRA_PASSWORD, FlickKeyManager.getInstance().getPassword(mInputKeys));
			data.putExtra(EXTRA_LOGIN_URL, mLoginUrl);
			setResult(RESULT_OK, data);
			finish();
		} else if (mFirstKeys == null) {
			// 登録の1回目
			if (mInputKeys.size() < MIN_KEY_COUNT) {
				Toast.makeText(this, R.string.error_length_insufficient, Toast.LENGTH_SHORT).show();
				clearInput();
				return;
			}
			mFirstKeys = new ArrayList<String>(mInputKeys);
			mMessageView.setText(R.string.flick_confirm_password);
			clearInput();
		} else if (!mFirstKeys.equals(mInputKeys)) {
			// 確認入力が一致しない場合は最初からやり直す
			Toast.makeText(this, R.string.error_password_missmatch, Toast.LENGTH_SHORT).show();
			mFirstKeys = null;
			mMessageView.setText(R.string.flick_init_password);
			clearInput();
		} else {
			saveKeyMapping();
			Toast.makeText(this, R.string.save_password, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * パスワードを絵キーの数に分割し、絵キーとの対応表を保存する
	 */
	private void saveKeyMapping() {
		List<String> parts = StringUtil.splitPassword(mPassword, mFirstKeys.size());
		HashMap<String, String> preferences = new HashMap<String, String>();
		preferences.put(getString(R.string.pref_key_flick_password_mapping),
				StringUtil.createMappingString(mFirstKeys, parts));
		PreferenceUtil.savePreference(this, preferences);
		FlickKeyManager.getInstance().loadKeyMapping(this);
	}
}
