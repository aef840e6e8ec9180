package jp.co.sollevel.miraitb;

/**
 * クラッシュログEntryクラス
 */
public class ClashLogEntry{

    /**
     * One row of tbl_clash_report. The integer id column is kept here as a String.
     */
    private String id;
    private String username;
    private String password;
    private String clashDatetime;
    private String sendDatetime;
    private String contents;
    /**
     * 0 means not sent, 1 sent and 2 cancelled by the user. It stays 0 when never set, which shows
     * as no icon and as not sent.
     */
    private int send;

    /**
     * @return clashDatetime
     */
    public String getClashDatetime() {
        return clashDatetime;
    }
    /**
     * @return contents
     */
    public String getContents() {
        return contents;
    }
    /**
     * @return id
     */
    public String getId() {
        return id;
    }
    /**
     * @return password
     */
    public String getPassword() {
        return password;
    }
    /**
     * @return send
     */
    public int getSend() {
        return send;
    }
    /**
     * @return sendDatetime
     */
    public String getSendDatetime() {
        return sendDatetime;
    }
    /**
     * @return username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param clashDatetime セットする clashDatetime
     */
    public void setClashDatetime(String clashDatetime) {
        this.clashDatetime = clashDatetime;
    }
    /**
     * @param contents セットする contents
     */
    public void setContents(String contents) {
        this.contents = contents;
    }
    /**
     * @param id セットする id
     */
    public void setId(String id) {
        this.id = id;
    }
    /**
     * @param password セットする password
     */
    public void setPassword(String password) {
        this.password = password;
    }
    /**
     * @param send セットする send
     */
    public void setSend(int send) {
        this.send = send;
    }

    /**
     * @param sendDatetime セットする sendDatetime
     */
    public void setSendDatetime(String sendDatetime) {
        this.sendDatetime = sendDatetime;
    }
    /**
     * @param username セットする username
     */
    public void setUsername(String username) {
        this.username = username;
    }

}
