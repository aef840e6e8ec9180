package jp.co.sollevel.miraitb;

/**
 * ファイル選択リストの1行分のデータ
 */
public class ListItemData {

	private String filePath;

	/**
	 * @return ファイルのパス
	 */
	public String getFilePath() {
		return filePath;
	}
	/**
	 * @param filePath ファイルのパス
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
