/*
 * Hands the given action back to the caller as this activity's OK result, then finishes the
 * activity so the caller receives it.
 */
package jp.co.sollevel.miraitb.tools;

import android.app.Activity;
import android.content.Intent;

public class ActivityUtil {
	public static void startActionAfterFinish(Activity activity, String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
