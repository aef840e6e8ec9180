/*
 * Context-menu callback that adds no items, leaving the view's context menu empty.
 */
package jp.co.sollevel.miraitb.listener;

import android.view.ContextMenu;
import android.view.View;

public class LimitCopyPasteOnCreateContextMenuListener implements View.OnCreateContextMenuListener {

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// メニュー項目は追加しない
	}

}
