/*
 * Collects a four-digit passcode in one of three modes chosen by the caller's "mode" extra. Save
 * takes a new code twice and stores it, while Release and Confirm check the entry against the
 * stored code and report the outcome through the activity result. The stored code, the wrong-entry
 * count and the time of the last wrong entry all live in the system row behind
 * DBContens.SystemColumns.CONTENT_URI. onCreate reads them once, and the text watcher writes them
 * back after each four-character entry. Past DISP_WARNING_ERROR_COUNT wrong entries, the screen
 * blocks input with a dialog until a waiting period, which grows with the count, has passed since
 * the last error time.
 */
package jp.co.sollevel.miraitb;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.listener.DisableLongCliskListener;
import jp.co.sollevel.miraitb.listener.LimitCopyPasteOnCreateContextMenuListener;

public class Passcode extends BaseActivity {

	private static final String TAG = Passcode.class.getSimpleName();
	// Activityに渡されるパラメータ用
	public static final String PARAM_MODE = "mode";
	/**
	 * Names must match the mode extra exactly, because onCreate turns that string into a value
	 * with Mode.valueOf.
	 */
	enum Mode {Save, Confirm, Release};
	private View mView = null;
	private EditText mPasscodeEditText = null;
	private TextView mErrorCountTextView = null;
	/**
	 * Loaded once in onCreate; falls back to the application default when the stored value is
	 * missing or empty.
	 */
	private String mSavedPasscode = null;
	/**
	 * Save mode only: the first of the two entries, kept until the second entry is compared
	 * against it.
	 */
	private String mFirstInputPasscode = null;
	private Mode mMode = Mode.Confirm;
	/**
	 * Save mode step: 0 while waiting for the first entry, 1 while waiting for the repeat; a
	 * mismatch sets it back to 0.
	 */
	private int mCheckCounter = 0;
	/**
	 * Wrong entries since the last success, read in getData and written back on every change; it
	 * picks the waiting period in isPassed and displayWaitDialog.
	 */
	private int mPasscodeErrorCount;
	/**
	 * Time of the latest wrong entry in getNow's "yyyy/MM/dd HH:mm:ss" form, or null when the
	 * database row has none.
	 */
	private String mPasscodeErrorDatetime;
	/**
	 * In Confirm mode an entry equal to this string is tested before the stored passcode and
	 * returns the Debug settings mode instead.
	 */
	private String DEBUG_MODE = "*00#";

	/**
	 * パスコード入力エラー時に表示するダイアログ
	 */
	private void displayErrorDialog() {
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_passcode_error, null);			    
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.passcode_warning_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// The dialog cannot be dismissed with Back, so OK is the only way out, and it ends the
		// activity with RESULT_CANCELED and the original intent.
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED, getIntent());
						finish();
					}
				});
		builder.setView(layout);
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * 一定回数以上の入力エラーが発生した場合に表示するダイアログ
	 */
	private void displayWaitDialog() {
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_passcode_wait, null);
		final TextView textView = (TextView) layout.findViewById(R.id.passcode_wait_message2);
		// The period shown must match the one isPassed adds for the same count: 3 wrong entries
		// give 2 minutes, 4 give 4 minutes, and so on up to one month at 10. Counts below 3 match
		// no case and leave the layout's own text.
		switch (mPasscodeErrorCount) {
		case 3:
			textView.setText(getString(R.string.passcode_wait_message_minutes, 2));
			break;
		case 4:
			textView.setText(getString(R.string.passcode_wait_message_minutes, 4));
			break;
		case 5:
			textView.setText(getString(R.string.passcode_wait_message_minutes, 15));
			break;
		case 6:
			textView.setText(getString(R.string.passcode_wait_message_hours, 2));
			break;
		case 7:
			textView.setText(getString(R.string.passcode_wait_message_hours, 15));
			break;
		case 8:
			textView.setText(getString(R.string.passcode_wait_message_days, 1));
			break;
		case 9:
			textView.setText(getString(R.string.passcode_wait_message_weeks, 1));
			break;
		case 10:
			textView.setText(getString(R.string.passcode_wait_message_monthes, 1));
			break;
		}
		// Every count above 10 keeps the one-month wait, the same cap isPassed applies.
		if (mPasscodeErrorCount > 10) {
			textView.setText(getString(R.string.passcode_wait_message_monthes, 1));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED, getIntent());
						finish();
					}
				});
		builder.setView(layout);
		builder.setCancelable(false);
		builder.show();
		
	}

	/**
	 * これ以上入力を間違えるとエラーダイアログが表示されることを警告するダイアログ
	 */
	private void displayWarningDialog() {
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_passcode_warning, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.passcode_warning_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Unlike the error and wait dialogs, this one can be cancelled, and OK only closes it, so
		// the user may keep typing.
		builder.setPositiveButton(R.string.dialog_ok, null);
		builder.setView(layout);
		builder.show();
	}
	
	/**
	 * 入力間違い回数などをDB から取得する
	 */
	private void getData() {
		Uri uri = Uri.parse(DBContens.SystemColumns.CONTENT_URI.toString());
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri,
				new String[] { "pass_err_cnt",
					"pass_err_date" },
					null, null, null);
		// With no cursor or no rows, the count stays 0 and the date stays null, which reads as no
		// wrong entries.
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				// Column indexes follow the projection: 0 is the count, 1 the date.
				mPasscodeErrorCount = cursor.getInt(0);
				mPasscodeErrorDatetime = cursor.getString(1);
			}
			cursor.close();
		}
	}
	
	/**
	 * 現在の日時を取得する
	 * @return 現在の日時。「年/月/日 時:分:秒」の形式で返す。
	 */
	private String getNow() {
		Calendar now = Calendar.getInstance();
        // isPassed reads this string back by fixed character positions, so the pattern cannot
        // change without changing that parser too.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(now.getTime());
	}
	
	/**
	 * DBに保存されているパスコードを取得する
	 * @return パスコード。取得できない場合はデフォルトのパスコードを返す
	 */
	private String getPasscode() {
		Uri uri = Uri.parse(DBContens.SystemColumns.CONTENT_URI.toString());
		String passcode = "";
		Cursor cursor = null;
		// Any failure here, including a null cursor, is swallowed so that passcode stays empty and
		// the default below is used.
		try {
			ContentResolver resolver = getContentResolver();
			cursor = resolver.query(uri,
					new String[] { "passed" },
					null, null, null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				passcode = cursor.getString(0);
			}
		} catch (Exception e) {
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Both a null column value and an empty string fall back to
		// OriginalApplication.DEFAULT_PASSCODE.
		if (passcode == null || "".equals(passcode)) {
			return OriginalApplication.DEFAULT_PASSCODE;
		} else {
			return passcode;
		}
	}

	/**
	 * 一定回数以上の入力間違いを行った後、一定期間が経過しているかを調べる
	 * @param str 入力を制限した日時
	 * @return 期間を経過している場合はtrue、経過していない場合はfalse
	 */
	private boolean isPassed(String str) {
		boolean passed = false;
		// No recorded error time means there is nothing to wait for.
		if (str == null) {
			passed = true;
		} else {
			Calendar now = Calendar.getInstance();
			// The current time is read before the same Calendar object is reused to build the
			// target time.
			long nowTime = now.getTimeInMillis();
	        // With lenient mode off, an out-of-range field in the stored string makes
	        // getTimeInMillis throw instead of rolling over.
	        now.setLenient(false); 
	        now.clear();
	        // Offsets follow getNow's pattern: characters 0-3 hold the year, 5-6 the month, 8-9
	        // the day, 11-12 the hour, 14-15 the minute and 17-18 the second.
	        int year = Integer.parseInt(str.substring(0, 4));
	        int month = Integer.parseInt(str.substring(5, 7));
	        int day = Integer.parseInt(str.substring(8, 10));
	        int hourOfDay = Integer.parseInt(str.substring(11, 13));
	        int minute = Integer.parseInt(str.substring(14, 16));
	        int second = Integer.parseInt(str.substring(17, 19));
	        // Calendar months start at 0, hence month - 1.
	        now.set(year, month - 1, day);
	        now.set(Calendar.HOUR_OF_DAY, hourOfDay);
	        now.set(Calendar.MINUTE, minute);
	        now.set(Calendar.SECOND, second);
	        // The error time is moved forward by the period for the current count. A count of 5
	        // adds 15 minutes, so entry is allowed again 15 minutes after the last wrong code.
	        switch (mPasscodeErrorCount) {
	        case 3:
	        	now.add(Calendar.MINUTE, 2);
	        	break;
	        case 4:
	        	now.add(Calendar.MINUTE, 4);
	        	break;
	        case 5:
	        	now.add(Calendar.MINUTE, 15);
	        	break;
	        case 6:
	        	now.add(Calendar.HOUR_OF_DAY, 2);
	        	break;
	        case 7:
	        	now.add(Calendar.HOUR_OF_DAY, 15);
	        	break;
	        case 8:
	        	now.add(Calendar.DATE, 1);
	        	break;
	        case 9:
	        	now.add(Calendar.WEEK_OF_MONTH, 1);
	        	break;
	        case 10:
	        	now.add(Calendar.MONTH, 1);
	        	break;
	        }
	        if (mPasscodeErrorCount > 10) {
	        	now.add(Calendar.MONTH, 1);
	        }
	        long targetTime;
	        targetTime = now.getTimeInMillis();
	        // Equal times count as passed.
	        if (nowTime >= targetTime) {
	        	passed = true;
	        }
		}
		return passed;
	}
	
	/**
	 * 入力エラー回数とエラーを行った日時をDBに保存する。
	 * @param count 入力エラー回数
	 */
	private void saveErrorInfo(int count) {
		Uri uri = Uri.parse(DBContens.SystemColumns.CONTENT_URI.toString());
		ContentValues values = new ContentValues();
		// A count of 0 clears the date to an empty string; any other count stamps the current
		// time, which starts the waiting period that isPassed measures.
		values.put("pass_err_date", count == 0 ? "" : getNow());
		values.put("pass_err_cnt", count);
		ContentResolver resolver = getContentResolver();
		// No selection is given, so every row behind the URI is updated.
		resolver.update(uri, values, null, null);		
	}
	
	/**
	 * パスコードをDBに保存する
	 * @param passcode 新しく登録するパスコード
	 */
	private void savePasscode(String passcode) {
		Uri uri = Uri.parse(DBContens.SystemColumns.CONTENT_URI.toString());
		ContentValues values = new ContentValues();
		values.put("passed", passcode);
		ContentResolver resolver = getContentResolver();
		// As in saveErrorInfo, no selection is passed, so every row behind the URI gets the new
		// code.
		resolver.update(uri, values, null, null);		
	}
	
	/** (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView below, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		mView = LayoutInflater.from(this).inflate(R.layout.passcode, null);
		setContentView(mView);
		Intent intent = getIntent();
		String stringMode = intent.getStringExtra(PARAM_MODE);
		// Without a mode extra the screen works in Confirm mode; a name that is not a Mode
		// constant makes Mode.valueOf throw.
		if (stringMode == null) {
			mMode = Mode.Confirm;
		} else {
			mMode = Mode.valueOf(stringMode);
		}
		// The count and date must be loaded before the warning line is set up below and before the
		// lockout check at the end of this method.
		getData();
		mSavedPasscode = getPasscode();
		mCheckCounter = 0;
		mPasscodeEditText = (EditText)mView.findViewById(R.id.passcode_field);
		mErrorCountTextView = (TextView)mView.findViewById(R.id.passcode_warning);
		// A count left from an earlier visit is shown at once; for example, 2 stored wrong entries
		// show the warning with 2.
		if (mPasscodeErrorCount == 0) {
			mErrorCountTextView.setVisibility(View.GONE);
		} else {
			String warning = getString(R.string.passcode_warning, mPasscodeErrorCount);
			mErrorCountTextView.setText(warning);
			mErrorCountTextView.setVisibility(View.VISIBLE);
		}
		if (Mode.Save == mMode) {
			mPasscodeEditText.setHint(R.string.passcode_hint1);
		}
		// Acts only when the text reaches four characters. Clearing the field inside this listener
		// calls it again with empty text, which the length check ignores.
		mPasscodeEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String inputPasscode = mPasscodeEditText.getText().toString();
				if (inputPasscode == null) {
					return;
				}
				if (inputPasscode.length() == 4) {
					if (Mode.Save == mMode) {
						// The first entry must parse as an integer; otherwise the field is cleared
						// and a centred toast asks for digits.
						if (mCheckCounter == 0) {
							try {
								Integer.parseInt(inputPasscode);
							} catch (NumberFormatException e) {
								mPasscodeEditText.setText("");
								Toast toast = Toast.makeText(Passcode.this, R.string.passcode_hint_num, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								return;
							}
							mFirstInputPasscode = inputPasscode;
							mCheckCounter++;
							mPasscodeEditText.setText("");
							mPasscodeEditText.setHint(R.string.passcode_hint2);
						} else {
							// The repeat must equal the first entry. On success the new code is
							// stored, and the count and date are reset before RESULT_OK returns
							// with the mode in the result intent.
							if (inputPasscode.equals(mFirstInputPasscode)) {
								savePasscode(inputPasscode);
								saveErrorInfo(0);
								Intent intent = new Intent();
								intent.putExtra(PARAM_MODE, mMode);
								setResult(RESULT_OK, intent);
								finish();
							} else {
								// On a mismatch both entries are discarded, and the user starts
								// again from the first one.
								mCheckCounter = 0;
								mPasscodeEditText.setText("");
								mPasscodeEditText.setHint(R.string.passcode_hint1);
							}
						}
					} else if (Mode.Release == mMode) {
						if (inputPasscode.equals(mSavedPasscode)) {
							// A correct code resets the count both in memory and in the database,
							// so the next visit shows no warning.
							mPasscodeErrorCount = 0;
							saveErrorInfo(0);
							setResult(RESULT_OK);
							finish();
						} else {
							// A wrong code raises the count, stores it with the current time and
							// updates the warning line.
							mPasscodeErrorCount++;
							saveErrorInfo(mPasscodeErrorCount);
							String warning = getString(R.string.passcode_warning, mPasscodeErrorCount);
							mErrorCountTextView.setText(warning);
							mErrorCountTextView.setVisibility(View.VISIBLE);
							// Below the threshold the field is just cleared. At the threshold the
							// warning dialog also appears. Above it, the error dialog ends the
							// activity and the field is left as it is.
							if (mPasscodeErrorCount < DISP_WARNING_ERROR_COUNT) {
								mPasscodeEditText.setText("");
							}
							if (mPasscodeErrorCount == DISP_WARNING_ERROR_COUNT) {
								displayWarningDialog();
								mPasscodeEditText.setText("");
							} else if (mPasscodeErrorCount > DISP_WARNING_ERROR_COUNT) {
								displayErrorDialog();
							}
						}
					} else if (Mode.Confirm == mMode) {
						// The DEBUG_MODE string is tested first, so it wins even when the stored
						// passcode is the same.
						if (inputPasscode.equals(DEBUG_MODE)) {
							Intent intent = new Intent();
							intent.putExtra(PARAM_MODE, SettingsActivity.Mode.Debug.toString());
							setResult(RESULT_OK, intent);
							finish();
						} else if (inputPasscode.equals(mSavedPasscode)) {
							mPasscodeErrorCount = 0;
							saveErrorInfo(0);
							Intent intent = new Intent();
							// Here the caller receives the settings mode as a string, whereas Save
							// mode puts the Mode enum itself into the extra.
							intent.putExtra(PARAM_MODE, SettingsActivity.Mode.Normal.toString());
							setResult(RESULT_OK, intent);
							finish();
						} else {
							// Wrong entries are handled the same way as in Release mode.
							mPasscodeErrorCount++;
							saveErrorInfo(mPasscodeErrorCount);
							String warning = getString(R.string.passcode_warning, mPasscodeErrorCount);
							mErrorCountTextView.setText(warning);
							mErrorCountTextView.setVisibility(View.VISIBLE);
							if (mPasscodeErrorCount < DISP_WARNING_ERROR_COUNT) {
								mPasscodeEditText.setText("");
							}
							if (mPasscodeErrorCount == DISP_WARNING_ERROR_COUNT) {
								displayWarningDialog();
								mPasscodeEditText.setText("");
							} else if (mPasscodeErrorCount > DISP_WARNING_ERROR_COUNT) {
								displayErrorDialog();
							}
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Copy and paste menus and long presses on the field are turned off by the listeners from
		// this package.
		mPasscodeEditText.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		mPasscodeEditText.setOnLongClickListener(new DisableLongCliskListener());
		// The lockout check comes last, after the field and watcher exist. While the waiting
		// period runs, the wait dialog can only be closed by finishing with RESULT_CANCELED.
		if (mPasscodeErrorCount > DISP_WARNING_ERROR_COUNT) {
			boolean passed = isPassed(mPasscodeErrorDatetime);
			if (!passed) {
				displayWaitDialog();
			}
		}

	}
	
	
    /** (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.d(TAG, "onKeyDown");
        switch (keyCode) {
            // Back records RESULT_CANCELED with the original intent, and then the base class
            // handles the key as usual.
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED, getIntent());
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


}
