package jp.co.sollevel.miraitb;

/**
 * amache 通信の定数
 */
public class AmacheComponent {

	/** IVの数 */
	public static final int AES_IV_COUNT = 4;

	/** チャンクサイズの基数 */
	public static final int CHUNK_SIZE_RADIX = 16;

	/** 読込バッファサイズ */
	public static final int READ_BUFFER_SIZE = 1024;

}
