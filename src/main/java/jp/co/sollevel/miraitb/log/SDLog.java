package jp.co.sollevel.miraitb.log;

/**
 * SDカードログ出力の設定
 */
public class SDLog {

	/** SDカードログ出力の有効/無効 */
	public static Boolean enable = false;
}
