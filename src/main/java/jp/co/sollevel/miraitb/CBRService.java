package jp.co.sollevel.miraitb;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * CBRServiceクラス
 * 起動されるとアプリのタスクを前面に戻す
 */
public class CBRService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// BizReisenを前面に移動
		Intent i = new Intent(this, BizReisen.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
