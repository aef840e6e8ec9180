package jp.co.mivarix.proxy.http;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.mivarix.proxy.exception.HandleException;

/**
 * Http メッセージ・ヘルパのインターフェース
 * 
 */
public interface IHttpMessageHelper {

    /**
     * コンテント・エンコーディングのタイプ
     * 
     */
    public enum CONTENTCODING {
        /**
         * none is lowercase unlike the other constants. Enum.valueOf is case-sensitive, so name
         * lookups must match each constant exactly as spelled.
         */
        none, GZIP, DELFLATE, COMPRESS, IDENTITY
    }

    /**
     * ヘッダに値を追加する
     * 
     * @param name
     * @param value
     * @throws HandleException
     */
    void addHeader(String name, String value) throws HandleException;

    /**
     * ヘッダの内容をログに出力する
     */
    void dump();

    /**
     * ヘッダに Content-Type が含まれていた場合にキャラクタ・セットを返す
     * 
     * @return
     */
    String getCharacterSet();

    /**
     * コンテントエンコードのタイプを取得する
     * 
     * @return
     */
    CONTENTCODING getContentEncoding();

    /**
     * ヘッダの Content-Length プロパティからコンテント長を取得する
     * 
     * @return
     */
    int getContentLength();

    /**
     * コンテントタイプを取得する
     * 
     * @return
     */
    String getContentType();

    /**
     * Cookie の情報を取得する
     * 
     * @return
     * @throws HandleException
     */
    ArrayList<String> getCookies() throws HandleException;

    /**
     * ヘッダ値を取得する
     * 
     * @param name
     * @return
     */
    String getHeader(String name);

    /**
     * 全ヘッダの key を返す
     * 
     * @return
     */
    Collection<String> getHeaderNames();

    /**
     * 同一 key のヘッダ値をすべて取得する
     * 
     * @param name
     * @return
     */
    List<String> getHeaders(String name);

    /**
     * IHttpMessage を取得する
     * 
     * @return
     */
    IHttpMessage getHttpMessageSource();

    /**
     * メッセージ長を取得する（実データとして送信されるボディの長さ）
     * 
     * @return
     */
    long getLength();

    /**
     * リクエスト・メソッドを取得する
     * 
     * @return
     * @throws HandleException
     */
    HttpMessageHelper.HttpMethod getMethod() throws HandleException;

    /**
     * ステータスライン
     * GET/POST など
     * 
     * @return
     */
    String getProtocolLine();

    /**
     * リクエスト先となる URL を取得する
     * 
     * @return
     * @throws HandleException
     */
    String getRequestUrl() throws HandleException;

    /**
     * ステータスコードを返す
     * 
     * @return
     */
    int getStatus();

    /**
     * Transfer-Encoding プロパティを取得する
     * 
     * @return
     */
    String getTransferEncoding();

    /**
     * チャンクモードかどうかを判定する
     * 
     * @return
     */
    boolean isChunkMode();

    /**
     * 値が設定されている key のヘッダをすべて削除する
     * 
     * @param name
     * @throws HandleException
     */
    void removeHeader(String name) throws HandleException;

    /**
     * ベーシック認証情報を設定する
     * 
     * @param userName
     * @param password
     * @throws HandleException
     */
    void setBasicCredencials(String userName, String password) throws HandleException;

    /**
     * ヘッダに値をセットする すでに設定されている key のヘッダは置き換えられる
     * key を持つヘッダが存在しない場合は、追加される
     * 
     * @param name
     * @param value
     * @throws HandleException
     */
    void setHeader(String name, String value) throws HandleException;

    /**
     * IHttpMessage を設定する update を呼ぶこと
     * 
     * @param httpMessage
     * @throws HandleException
     * @see update
     */
    void setHttpMessageSource(IHttpMessage httpMessage) throws HandleException;

    /**
     * リクエストメソッドの設定をする
     * 
     * @param method
     * @throws HandleException
     */
    void setMethod(HttpMessageHelper.HttpMethod method) throws HandleException;

    /**
     * ステータス・ラインを設定する
     * 
     * @throws HandleException
     */
    void setProtocolLine(String protocolLine) throws HandleException;

    /**
     * ヘッダ順序を保ったまま、値を更新する
     * 
     * @throws HandleException
     */
    void update() throws HandleException;

}
