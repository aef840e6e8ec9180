/*
 * Decides whether a long press is consumed. onLongClick returns prohibitedLongClick(), and a true
 * result tells Android the long click was handled, so default long-press behaviour such as text
 * selection does not start.
 */
package jp.co.sollevel.miraitb.listener;

import android.os.Build;
import android.view.View;

import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.ModelChecker;
import jp.co.sollevel.miraitb.app.WhiteListManager;

public class DisableLongCliskListener implements View.OnLongClickListener, Constants {

	/**
	 * Lower-cases the manufacturer and requires an exact match, so "Samsung" matches but a longer
	 * string containing it would not.
	 */
	private static boolean isSamsungOrKyocera(){
		if (Build.MANUFACTURER.toLowerCase().equals("samsung") || Build.MANUFACTURER.toLowerCase().equals("kyocera")){
			return true;
		}
		return false;
	}
	
	/**
	 * The manufacturer and isSharp terms count only together with isApiUpper14; the three model
	 * checks and isApiUpper21 each suffice alone.
	 */
	public static boolean prohibitedLongClick(){
		// 対象製造社はSAMSUNG & KYOCERAかつAndroid4.0以上
		boolean isProhibit = (WhiteListManager.isApiUpper14() && isSamsungOrKyocera()) 
					|| (WhiteListManager.isApiUpper14() && ModelChecker.isSharp())
					|| ModelChecker.isHTC_HTL22()
					|| ModelChecker.isHuawei_HW03E()
					|| ModelChecker.isSharp_WX04SH()
					|| WhiteListManager.isApiUpper21();
		return isProhibit;
	}
	
	@Override
	public boolean onLongClick(View v) {
		return prohibitedLongClick();
	}

}
