/*
 * Appends timestamped, level-tagged lines to a text file under DIR_PATH. The file can be packed
 * into a zip and into an encrypted copy made by CryptUtil.encrypt, both in the app's files
 * directory. Lines are written only while enable is true and within one day of the time given to
 * setStartTime. setStartTime also names the log, zip and encrypted files after that start time.
 * Each logging call checks the day limit, takes the class lock, creates the directory if needed,
 * and then opens, appends to and closes the file.
 */
package jp.co.sollevel.miraitb.log;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.sollevel.miraitb.tools.CryptUtil;

public class DLog {
	private static final String ENC = "UTF-8";
	/**
	 * Public and mutable; read on every call, so changing it redirects later writes and
	 * getLogFilePath.
	 */
	public static String DIR_PATH = "/data/data/jp.co.sollevel.miraitb/log/";
	public static final String LOG_EXTENSION = ".dcnlog";		// 暗号化ログの拡張子
	public static final String V = "VERBOS";
	public static final String E = "Error";
	public static final String W = "WARN";

	/**
	 * Off by default, so nothing is written until it is set true. timeCheck turns it off again
	 * once the day has passed.
	 */
	public static Boolean enable = false;

	/**
	 * SimpleDateFormat is not thread-safe. df is used only through getLog, which each logging
	 * method calls inside the DLog.class lock.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyyMMdd_HHmmssSSS");

	/**
	 * Defaults until setStartTime replaces them with names built from the start time.
	 */
	private static String logFileName = "log.txt";

	private static String zipFileName = "log.zip";
	
	private static String aesFileName = "log_aes.zip";

	/**
	 * Zero until setStartTime runs. The one-day check then fails at once, and logging is switched
	 * off.
	 */
	private static long startTime = 0;

	/**
	 * 引数のパス上にあるログファイル(zip)を暗号化します
	 * 
	 * @param filePath
	 * @return 暗号化ファイルのパス、失敗時はnull
	 */
	public static String createEncryptedFile(Context con, String filePath) {
		
		// Reads the whole file into memory and encrypts it with the fixed IV from the hex
		// constant. The key is the 16-byte MD5 digest of aesFileName's bytes, so it changes
		// whenever setStartTime renames the files. Any exception gives null.
		String ret = null;
		
		FileOutputStream fos = null;
		BufferedOutputStream bs = null;
		
		try {
			// 暗号化対象のファイルをバイト配列に読み込む
			byte[] src = readFileToByte(filePath);
			// iv
			byte[] iv = CryptUtil.hex2bin("6dfc74b3748a613f48b1c427e619b37a");
			// 暗号キー
			byte[] key = MessageDigest.getInstance("MD5").digest(aesFileName.getBytes());
			// 暗号化
			byte[] encrypt = CryptUtil.encrypt(key, iv, src);
			
			// ファイルに書き込み
			fos = con.openFileOutput(aesFileName, Context.MODE_WORLD_READABLE);
			bs = new BufferedOutputStream(fos);
			bs.write(encrypt);
			bs.close();
			
			// 成功した暗号化ファイルパスを返す
			ret = con.getFilesDir() + "/" + aesFileName;
		} catch (Exception e) {
			// 例外発生時は作成した暗号化ファイルをnullにする
			ret = null;
		} finally {
			if (bs != null) {
				try {
					bs.close();
				} catch (Exception e) {
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Adds one entry named after the source file and copies the file in 1024-byte chunks until
	 * read returns -1. The entry is finished by ZipOutputStream.close in the caller.
	 */
	private static void createZip(final ZipOutputStream out, final File source) throws IOException {
		final byte[] buffer = new byte[1024];
		InputStream inputStream = null;
		try {
			out.putNextEntry(new ZipEntry(source.getName()));
			inputStream = new BufferedInputStream(new FileInputStream(source));
			while (true) {
				final int chunk = inputStream.read(buffer);
				if (chunk == -1)
					break;
				out.write(buffer, 0, chunk);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Writes the current log file into zipFileName, replacing any earlier file of that name.
	 * Returns its path, or null on IOException, for example when the log file is missing.
	 */
	public static String createZipFile(Context con) {
		File source = new File(getLogFilePath());
		FileOutputStream fs = null;
		ZipOutputStream zipOutputStream = null;
		String ret = null;
		try {
			fs = con
					.openFileOutput(zipFileName, Context.MODE_PRIVATE);
			zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fs));
			createZip(zipOutputStream, source);
			// 成功したジップファイルパスを返す
			ret = con.getFilesDir() + "/" + zipFileName;
		} catch (IOException e) {
			// 例外発生時は作成したジップファイルをnullにする
			ret = null;
			e.printStackTrace();
		} finally {
			// If openFileOutput threw, zipOutputStream is still null, and the exception from close
			// is swallowed here.
			try {
				zipOutputStream.close();
			} catch (Exception e) {
			}
		}
		
		return ret;
	}

	/**
	 * ERRORログ
	 * 
	 * @param log
	 */
	public static final void error(String log) {
		// timeCheck may switch enable off. The lock then makes the directory check and the append
		// one step per caller, so lines from different threads do not interleave.
		if (timeCheck()) {
			synchronized (DLog.class) {
				if (enable) {
					mkdir();
					write(getLog(E, log));
				}
			}
		}
	}

	private static String getLog(String level, String log) {
		// Line format is time, thread id, bracketed level, then text, e.g. "<time> 12 [Error]
		// message".
		StringBuilder sb = new StringBuilder();
		sb.append(now()).append(" ");
		sb.append(Thread.currentThread().getId()).append(" ");
		sb.append("[").append(level).append("] ");
		sb.append(log);

		return sb.toString();
	}

	/**
	 * log出力先のファイルパス
	 */
	public static String getLogFilePath() {
		return DIR_PATH + logFileName;
	}

	/**
	 * 通常ログ
	 * 
	 * @param log
	 */
	public static final void log(String log) {
		if (timeCheck()) {
			synchronized (DLog.class) {
				if (enable) {
					mkdir();
					write(getLog(V, log));
				}
			}
		}
	}

	/**
	 * 任意のログレベルでのログ
	 * 
	 * @param level
	 * @param log
	 */
	public static final void log(String level, String log) {
		if (timeCheck()) {
			synchronized (DLog.class) {
				if (enable) {
					mkdir();
					write(getLog(level, log));
				}
			}
		}
	}

	/**
	 * ログ用ディレクトリーの作成
	 */
	private static void mkdir() {
		File dir = new File(DIR_PATH);
		if (!dir.exists()) {
			dir.mkdir();
		}
	}

	/**
	 * ログ時刻
	 * 
	 * @return
	 */
	private static String now() {
		return df.format(new java.util.Date());
	}

	/**
	 * 引数で指定されたファイルをバイト配列に読み込みます
	 * 
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	private static byte[] readFileToByte(String filePath) throws Exception {
		// Reads one byte per call until read returns -1, so time grows with file size. An empty
		// file gives an empty array.
		byte[] temp = new byte[1];

		FileInputStream fis = new FileInputStream(filePath);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		while (fis.read(temp) > 0) {
			bos.write(temp);
		}
		bos.close();
		fis.close();

		return bos.toByteArray();
	}

	/**
	 * ログファイル名を設定（開始時刻.txt）
	 * 
	 * @param name
	 */
	private static void setLogFileName(String name) {
		// Example: a start time formatted as X gives X.txt, X_zip.zip and X.dcnlog.
		logFileName = name + ".txt";
		zipFileName = name + "_zip.zip";
		aesFileName = name + LOG_EXTENSION;
	}

	public static void setStartTime(long time) {
		startTime = time;
		setLogFileName(DATE_FORMAT.format(new Date(time)));
	}

	private static boolean timeCheck() {
		// 1000 * 24 * 60 * 60 = 86,400,000 ms, one day, which fits in an int. Past that point,
		// setting enable true again has no effect, because this check keeps failing until
		// setStartTime moves startTime.
		if((System.currentTimeMillis() - startTime) > (1000 * 24 * 60 * 60)){
			enable = false;
			return false;
		}
		
		return true;
	}

	/**
	 * WARNログ
	 * 
	 * @param log
	 */
	public static final void warn(String log) {
		if (timeCheck()) {
			synchronized (DLog.class) {
				if (enable) {
					mkdir();
					write(getLog(W, log));
				}
			}
		}
	}

	/**
	 * 実際に書き込むメソッド
	 * 
	 * @param log
	 */
	private static void write(String log) {
		BufferedWriter bw = null;

		try {
			// Opens in append mode on every call and writes the line in UTF-8 with CRLF. I/O
			// errors are printed and dropped rather than thrown to the caller.
			FileOutputStream fs = new FileOutputStream(DIR_PATH + logFileName,
					true);

			bw = new BufferedWriter(new OutputStreamWriter(fs, ENC));
			bw.append(log + "\r\n");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
