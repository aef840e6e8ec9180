package jp.co.velnelix.CloudAV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 検査対象のApk(パッケージのAPKファイルとそのSHA1ハッシュ)
 */
public class Apk {
	private String path;
	private String packageName;
	private String hash;

	/**
	 * コンストラクタ
	 * @param apkPath APKファイルのパス(null可)
	 * @param packageName パッケージ名
	 */
	public Apk(String apkPath, String packageName) {
		this(apkPath, packageName, null);
	}

	/**
	 * コンストラクタ
	 * @param apkPath APKファイルのパス(null可)
	 * @param packageName パッケージ名
	 * @param hash 既知のapkhash(nullならファイルから求める)
	 */
	public Apk(String apkPath, String packageName, String hash) {
		this.path = apkPath;
		this.packageName = packageName;
		this.hash = hash;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * apkhash(APKファイルのSHA1、16進小文字)を返す。与えられたハッシュがあればそれを返す。
	 * @return apkhash。パスもハッシュもなければnull
	 */
	public String getHash() throws IOException {
		if (hash == null && path != null) {
			hash = DigestUtil.sha1Hex(readAll(new FileInputStream(path)));
		}
		return hash;
	}

	/**
	 * 指定した名前のエントリがあるか
	 */
	public boolean contains(String entry) throws IOException {
		ZipFile zip = new ZipFile(path);
		try {
			return zip.getEntry(entry) != null;
		} finally {
			zip.close();
		}
	}

	/**
	 * エントリの内容を返す
	 * @return エントリのデータ。なければnull
	 */
	public byte[] getEntry(String entry) throws IOException {
		ZipFile zip = new ZipFile(path);
		try {
			ZipEntry e = zip.getEntry(entry);
			if (e == null) {
				return null;
			}
			return readAll(zip.getInputStream(e));
		} finally {
			zip.close();
		}
	}

	/** ストリームを最後まで読んで閉じる */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * 名前が正規表現に一致する最初のエントリ名を返す
	 * @return エントリ名。なければnull
	 */
	public String findFileOneByName(String regex) throws IOException {
		ZipFile zip = new ZipFile(path);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.matches(regex)) {
					return name;
				}
			}
			return null;
		} finally {
			zip.close();
		}
	}

	/**
	 * X.509証明書を含む署名ブロック(META-INF/*.RSA, *.DSA, *.EC)のエントリ名を返す
	 */
	public ArrayList<String> findX509Files() throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		ZipFile zip = new ZipFile(path);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.matches("META-INF/[^/]*\\.(RSA|DSA|EC)")) {
					list.add(name);
				}
			}
		} finally {
			zip.close();
		}
		return list;
	}

	/**
	 * 署名ブロックに含まれる最初のX.509証明書(DER)を返す
	 * @return 証明書のデータ。なければnull
	 */
	public byte[] extractX509Data(String entry) throws IOException {
		byte[] data = getEntry(entry);
		if (data == null) {
			return null;
		}
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Iterator<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(data)).iterator();
			return certs.hasNext() ? certs.next().getEncoded() : null;
		} catch (CertificateException e) {
			throw new IOException(e);
		}
	}

	/**
	 * ELFファイル(先頭が\x7fELFのエントリ)の名前を返す
	 */
	public ArrayList<String> findELFFiles() throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		ZipFile zip = new ZipFile(path);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				if (e.isDirectory()) {
					continue;
				}
				byte[] magic = new byte[4];
				int n = 0;
				InputStream in = zip.getInputStream(e);
				try {
					int len;
					while (n < 4 && (len = in.read(magic, n, 4 - n)) != -1) {
						n += len;
					}
				} finally {
					in.close();
				}
				if (n == 4 && magic[0] == 0x7f && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F') {
					list.add(e.getName());
				}
			}
		} finally {
			zip.close();
		}
		return list;
	}
}
