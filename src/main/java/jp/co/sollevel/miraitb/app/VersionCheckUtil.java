/*
 * Decides whether a version is on an allow-list given as one comma-separated string. allowed
 * splits the list and trims each entry through removeWhitespace. It then hands each entry to
 * equals and stops at the first match. Entries may end in a wildcard, and missing trailing .0
 * parts count as equal.
 */
package jp.co.sollevel.miraitb.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sollevel.miraitb.Constants;

/**
 * バージョンチェックユーティリティ
 */
public class VersionCheckUtil implements Constants {

    /**
     * 指定のバージョンが許可されたかチェックする。
     * @param currentVersion チェックするバージョン
     * @param allowedVersions 許可されたバージョン(複数指定する場合はカンマ区切りで指定する)
     * @return 判定結果 true:許可、false:非許可
     */
    public static boolean allowed(String currentVersion, String allowedVersions) {

        /*
         * allowedVersionsがnullの場合は全部許可
         */
        if (allowedVersions == null)
            return true;

        /*
         * allowedVersionsをカンマで区切って評価
         */
        for (String allowedVersion : allowedVersions.split(",")) {

            /*
             * 前後に空白を含んでいる場合は除去
             */
            allowedVersion = removeWhitespace(allowedVersion);

            /*
             * 許可バージョンが「*」または一致すれば許可
             */
            if (allowedVersion.equals("*") || equals(currentVersion, allowedVersion))
                return true;
        }

        /*
         * カンマ区切りで評価して一つも許可がなければ非許可
         */
        return false;
    }

    /**
     * バージョンを比較する
     * @param source 比較元のバージョン
     * @param collate 比較先のバージョン(一部ワイルドカードも可)
     * @return 比較結果 true:一致、false:不一致
     */
    private static boolean equals(String source, String collate) {

        boolean retval = true;

        /*
         * バージョンチェックに使用する動作
         * 1 バージョンをすべて文字列の一致で比較
         * 2 マッチングチェックの途中でアスタリスクを見つければ終了
         * 3 比較先の文字列が比較元より短ければ比較失敗
         * 4 比較元の文字列が比較先より短ければ、比較先の残りが「.0」の繰り返しかアスタリスクのときだけ一致(4.0は4.0.0と同じ)
         */
        int minLength = collate.length();
        // Compares one character at a time, and a source longer than the pattern fails: 2.2.2
        // against 2.2 stops at index 3.
        for (int i = 0; i < source.length(); i++) {

            if (minLength <= i) {
                retval = false;
                break;
            }

            char c1 = source.charAt(i);
            char c2 = collate.charAt(i);
            // A star at any position ends the check as a match: 2.2.2 against 2.* returns here at
            // index 2.
            if (c2 == '*') {
                return true;
            }

            if (c1 != c2) {
                retval = false;
                break;
            }
        }

        // Runs only when the source is a prefix of a longer pattern; an empty source arrives here
        // with the whole pattern left over.
        if (retval && source.length() < minLength) {
            // The rest may hold only .0 repeats, optionally ending in * or .*: 4.0 against 4.0.0
            // leaves .0 and matches, against 4.0.3 leaves .3 and fails.
            retval = collate.substring(source.length()).matches("(\\.0)*(\\.?\\*)?");
        }

        return retval;
    }

    /**
     * 文字列の前後に空白を含んでいる場合は除去する
     * @return 文字列
     */
    private static String removeWhitespace(String str) {
        // Keeps the first run of non-space characters, so 2.2. 2 becomes 2.2. and no longer
        // matches 2.2.2; only the space character is stripped.
        Pattern p = Pattern.compile("[ ]*([^ ]+)[ ]*");
        Matcher m = p.matcher(str);
        if (m.find()) {
            str = m.group(1);
        }
        return str;
    }
}
