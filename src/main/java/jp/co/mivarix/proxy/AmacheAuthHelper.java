/*
 * Collects proxy and amache connection settings through chained with* calls on an instance from
 * build(), then runs one authentication round trip in executeAuth. executeAuth starts an
 * AsyncHttpTask and polls the volatile taskCompleted flag until the background thread finishes.
 * The task sends a GET through the amache host as a proxy, with both proxy and amache credentials
 * registered. On a 200 response it copies the code, key and IV headers into the session from
 * AmacheSessionHelper. withAmacheAddress must be called before executeAuth, and the socket factory
 * from withCustomSSLSocketFactory is what the https scheme uses.
 */
package jp.co.mivarix.proxy;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.webView.AmacheSessionHelper;
import jp.co.sollevel.miraitb.AmacheComponent;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * amache 認証を行うクラス
 * amache と接続するための情報を行う
 * 
 */
public class AmacheAuthHelper {

    /**
     * インスタンス
     * 
     * @return
     */
    public static AmacheAuthHelper build() throws HandleException {
        // The constructor is private, so this is the only way to get an instance; each call
        // returns a fresh helper with default headers.
        return new AmacheAuthHelper();
    }

    /**
     * These two defaults are the proxy credentials sent unless withCredentials replaces them.
     */
    private static final String defaultProxyId = "amache";
    private static final String defaultProxyPass = "PROXY_PASSWORD";
    /** amache認証のポート */
    private static final int AUTHPORT = 443;

    /**
     * デフォルトのプロクシ認証ID
     */
    private String proxyId;

    /**
     * デフォルトのプロクシ認証パスワード
     */
    private String proxyPass;

    /**
     * amache 認証用ID
     */
    private String amacheId;

    /**
     * amache 認証用パスワード
     */
    private String amachePass;

    /**
     * 指定された場合に amache 認証英に設定されるドメイン
     */
    private String domain;

    /**
     * amache ホスト情報
     */
    private HttpHost amache;

    /**
     * ヘッダ情報
     */
    private List<Header> headers;

    /**
     * カスタムSSLスキーム
     */
    private SSLSocketFactory sf;

    /**
     * 非同期処理のタスク完了を表すフラグ
     */
    private volatile boolean taskCompleted;

    /**
     * 認証処理中の非同期タスクで発生した例外
     */
    private volatile HandleException asyncTaskExcpetion;

    /**
     * ベースコンストラクタ
     */
    private AmacheAuthHelper() {
        // Every field starts from a known state, so a helper that only had withAmacheAddress
        // called can already run executeAuth.
        proxyId = defaultProxyId;
        proxyPass = defaultProxyPass;
        amacheId = null;
        amachePass = null;
        headers = new ArrayList<Header>();
        amache = null;
        sf = null;
        domain = null;
        taskCompleted = false;
        asyncTaskExcpetion = null;

        // デフォルトヘッダの設定
        headers.add(new BasicHeader("Accept-Charset", "utf-8;q=1.0, ISO-8859-1;q=0.5"));
        // These headers stay in the list for the helper's lifetime and are sent on every
        // executeAuth call, along with anything withHeader adds.
        headers.add(new BasicHeader("Accept-Language", "ja"));
    }

    /**
     * カスタムスキームを生成する
     * amache との https 通信で使用する
     * 
     * @return
     * @throws HandleException
     */
    private Scheme createCustomSSLScheme() throws HandleException {
        try {
            // Registering this scheme makes https connections on the amache port use sf; any
            // failure, such as amache still being null, is logged and wrapped in HandleException.
            Scheme ret = new Scheme("https", sf, amache.getPort());
            return ret;
        } catch (Exception e) {
            Log.error("error on createNoSecuritySSLScheme.", e);
            throw new HandleException(e);
        }
    }

    /**
     * ヘッダの内容を出力する
     */
    private void dump(Header[] headers) {
        // レスポンスヘッダをダンプ
        Log.debug("executeAuth response headers.");
        for (Header h : headers) {
            // The name match ignores case, so a header such as x-amache-key is masked as well.
            if ("X-AMACHE-KEY".equalsIgnoreCase(h.getName())) {
                // 暗号鍵はログに出力しない
                Log.debug(h.getName() + ": ****");
            } else {
                Log.debug(h.getName() + ": " + h.getValue());
            }
        }
        Log.debug("-----------------------------");
    }

    /**
     * 16進数からバイト配列に変換する
     * 
     * @param hex
     * @return
     */
    private byte[] hex2bin(String hex) {
        byte[] ret = null;

        // Null or odd-length input returns null instead of an array; for example "0aff" gives two
        // bytes, 0x0a and (byte) 0xff, which is -1, while a non-hex character makes parseInt throw
        // NumberFormatException.
        if (hex != null && hex.length() % 2 == 0) {
            int len = hex.length() / 2;
            ret = new byte[len];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16);
            }
        }

        return ret;
    }

    /**
     * レスポンスヘッダから暗号パラメータをセットアップする
     * 
     * @param response
     * @throws Exception
     */
    private void setAESParams(HttpResponse response) throws Exception {
        ISessionHandler session = AmacheSessionHelper.getSession();
        // getFirstHeader returns null when a header is absent, so a missing header causes a
        // NullPointerException here; executeAuthInner catches it and rethrows it as
        // HandleException.
        final String amacheCode = response.getFirstHeader("X-AMACHE-CODE").getValue();
        // The key is the header text encoded as UTF-8 bytes, not hex-decoded like the IVs below.
        final byte[] aesKey = response.getFirstHeader("X-AMACHE-KEY").getValue().getBytes("utf-8");
        // セッションにパラメータをセット
        session.setAmacheCode(amacheCode);
        session.setAESKey(aesKey);
        // The loop expects headers X-AMACHE-IV0 up to X-AMACHE-IV(AES_IV_COUNT-1), each
        // hex-decoded; an odd-length value is stored in the session as null.
        for (int i = 0; i < AmacheComponent.AES_IV_COUNT; i++) {
            byte[] iv = hex2bin(response.getFirstHeader("X-AMACHE-IV" + i).getValue());
            session.setAESIV(i, iv);
        }
    }

    /**
     * amache 認証を行う
     * 
     * @throws HandleException
     */
    public void executeAuth() throws HandleException {
        // Checking here lets a call without an address fail on the calling thread, before any task
        // starts.
        if (amache == null) {
            throw new HandleException("set hostName/port first.");
        }

        // 前回の呼び出しの完了フラグと例外は持ち越さない
        taskCompleted = false;
        asyncTaskExcpetion = null;

        // ドメインが指定されていたらヘッダに付加する（この呼び出しの間だけ）
        BasicHeader domainHeader = null;
        if (domain != null) {
            domainHeader = new BasicHeader("X-AMACHE-DOMAIN", domain);
            headers.add(domainHeader);
        }

        AsyncHttpTask task = new AsyncHttpTask();
        // doInBackground runs on an AsyncTask worker thread, so the HTTP call happens off the
        // caller's thread while this method waits below.
        task.execute((Void[]) null);

        // この辺り微妙に良くない
        while (!taskCompleted) {
            // 100msec 待機
            Log.debug("waitin task...");
            // The loop ends only when doInBackground's finally block sets the flag; interrupts are
            // swallowed, so the wait continues regardless.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
                // ignore
            }
        }
        headers.remove(domainHeader);

        // An exception thrown on the worker thread is carried over in this field, so the caller
        // receives it as if executeAuth had failed directly.
        if (asyncTaskExcpetion != null) {
            throw asyncTaskExcpetion;
        }

        return;
    }

    /**
     * リクエストヘッダを追加するためのビルダーメソッド
     * Content-Type や Accept などを設定する場合にセットする
     * 
     * @param key
     * @param value
     * @return
     */
    public AmacheAuthHelper withHeader(String key, String value) {
        // Headers are appended, never replaced, so calling this twice with one key sends both
        // values on every later request.
        this.headers.add(new BasicHeader(key, value));
        return this;
    }

    /**
     * amache へ接続するためのアドレス情報を設定する
     * 
     * @param hostName
     * @param port
     * @return
     */
    public AmacheAuthHelper withAmacheAddress(String hostName, int port) {
        // This host serves as both the proxy route and the scope for the proxy credentials.
        this.amache = new HttpHost(hostName, port);
        return this;
    }

    /**
     * amache で使用する認証ID/パスワードをセットする
     * 
     * @param amacheId
     * @param amachePass
     * @return
     */
    public AmacheAuthHelper withAmacheAuthCredential(String amacheId, String amachePass) {
        this.amacheId = amacheId;
        this.amachePass = amachePass;
        return this;
    }

    /**
     * Amache 認証時に設定するドメイン
     * 
     * @param domain
     * @return
     */
    public AmacheAuthHelper withAmacheDomain(String domain) {
        this.domain = domain;
        return this;
    }

    /**
     * プロクシの認証情報をセットする
     * 
     * @param id
     * @param pass
     */
    public AmacheAuthHelper withCredentials(String id, String pass) {
        // Replaces the defaults for every later executeAuth call on this helper.
        this.proxyId = id;
        this.proxyPass = pass;
        return this;
    }

    /**
     * カスタムSSLスキームのSocketFactoryを設定する
     * 
     * @param sf
     * @return
     */
    public AmacheAuthHelper withCustomSSLSocketFactory(SSLSocketFactory sf) {
        this.sf = sf;
        return this;
    }

    /**
     * 実際の認証処理実装
     * UI スレッド対策
     */
    private class AsyncHttpTask extends AsyncTask<Void, Void, Integer> {

        private int executeAuthInner() throws HandleException {
            if (amache == null) {
                throw new HandleException("set hostName/port first.");
            }

            // A new client per call means no cookies or connections carry over between
            // authentications.
            DefaultHttpClient client = new DefaultHttpClient();
            // スキームを登録
            Scheme sch = createCustomSSLScheme();
            client.getConnectionManager().getSchemeRegistry().register(sch);
            // Setting the default proxy sends the request to amache, which answers the
            // authentication itself.
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, amache);

            HttpGet request = new HttpGet("https://www.googole.com/auth.do?dev=Android");

            // The list is copied to an array at this moment, so the domain header added by
            // executeAuth is included.
            request.setHeaders(headers.toArray(new Header[0]));

            UsernamePasswordCredentials defaultProxyCredentials = new UsernamePasswordCredentials(proxyId, proxyPass);
            AuthScope proxyScope = new AuthScope(amache.getHostName(), amache.getPort());
            client.getCredentialsProvider().setCredentials(proxyScope, defaultProxyCredentials);

            // amache 認証用の資格情報を登録
            UsernamePasswordCredentials amacheCredentials = new UsernamePasswordCredentials(amacheId, amachePass);
            // These credentials are only offered to a challenge whose scope matches host
            // auth.amache on port 443.
            AuthScope amacheScope = new AuthScope("auth.amache", AUTHPORT);
            client.getCredentialsProvider().setCredentials(amacheScope, amacheCredentials);

            // リスエスト送信
            HttpResponse ares = null;
            try {
                ares = client.execute(request);
            } catch (Exception e) {
                Log.debug("Exception on auth request.", e);
                // The connection manager is shut down on failure too, before the error is
                // rethrown.
                client.getConnectionManager().shutdown();
                throw new HandleException(e);
            }
            // 使うのはステータスとヘッダだけなので、接続はここで閉じる
            client.getConnectionManager().shutdown();

            Header[] hs = ares.getAllHeaders();
            dump(hs);

            // 成功したかどうかは、レスポンスのステータスコードにより判定する
            int status = ares.getStatusLine().getStatusCode();
            // Any status other than 200, including redirects, counts as failure, and the session
            // is left untouched.
            if (status != HttpStatus.SC_OK) {
                // 失敗
                throw new HandleException("amache auth failed with status:" + status);
            }

            // 呼び出し元で使用する amache パラメータをセットアップ
            try {
                setAESParams(ares);
            } catch (Exception e) {
                Log.error("error setting AES params.", e);
                throw new HandleException(e);
            }

            return status;
        }

        /**
         * The returned status is -1 on failure and is not read by executeAuth, which relies only
         * on the flag and the stored exception.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            int ret = -1;
            try {
                ret = executeAuthInner();
            } catch (HandleException e) {
                Log.error("error on executeAuthInner", e);
                // The exception is written before the flag; both fields are volatile, so a thread
                // that sees the flag set also sees this exception.
                asyncTaskExcpetion = e;
            } finally {
                // Putting this in finally also sets the flag when an unchecked exception escapes,
                // so the waiting loop in executeAuth can end.
                taskCompleted = true;
            }

            return ret;
        }
    }
}
