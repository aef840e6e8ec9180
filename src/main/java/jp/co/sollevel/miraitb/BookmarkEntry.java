package jp.co.sollevel.miraitb;

/**
 * ブックマークEntryクラス
 * IDがnullの場合は[ブックマークの追加]行
 */
public class BookmarkEntry {

	private String id;
	private String title;
	private String url;

	/**
	 * @return id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @return title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}
