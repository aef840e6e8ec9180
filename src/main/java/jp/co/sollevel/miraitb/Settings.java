/*
 * Holds two shared constants: a short string code and a count of two.
 */
package jp.co.sollevel.miraitb;

public interface Settings {

	public static final String CHECK_URL_PATTERN = "c1";

	public static final int DISP_WARNING_ERROR_COUNT = 2;

}
