/*
 * Checks allowed against lists that should match and lists that should not. It covers wildcards,
 * comma lists with spaces, and the trailing .0 rule.
 */
package jp.co.sollevel.miraitb.app;

import junit.framework.TestCase;

public class VersionCheckUtilTest extends TestCase {

    public void testVersionCheck1() throws Exception {
        assertTrue(VersionCheckUtil.allowed("2.2.2", "*"));
        assertTrue(VersionCheckUtil.allowed("2.2.2", "2.*"));
        assertTrue(VersionCheckUtil.allowed("2.2.2", "2.2.*"));
        assertTrue(VersionCheckUtil.allowed("2.2.2", "2.2.2"));
        assertTrue(VersionCheckUtil.allowed("2.2.2", "1.*,2.2.2"));
        assertTrue(VersionCheckUtil.allowed("2.2.2", "1.*, 2.2.2"));
        // Spaces around each entry are dropped by removeWhitespace, so this list still yields
        // 2.2.2.
        assertTrue(VersionCheckUtil.allowed("2.2.2", " 1.* , 2.2.2    "));
        assertTrue(VersionCheckUtil.allowed("2.2.2", " 1.* , 2.2.2  , 2.2.3 "));
        // TEST 4.0は4.0.0と同じ意味で判定
        assertTrue(VersionCheckUtil.allowed("4.0", "4.0.0"));
    }

    public void testVersionCheck2() throws Exception {
        assertFalse(VersionCheckUtil.allowed("2.2.2", "2.2"));
        assertFalse(VersionCheckUtil.allowed("2.2.2", "1.2"));
        assertFalse(VersionCheckUtil.allowed("2.2.2", "3.*"));
        assertFalse(VersionCheckUtil.allowed("2.2.2", "2.2.1"));
        // The inner space cuts the entry to 2.2., which is shorter than the source and so fails.
        assertFalse(VersionCheckUtil.allowed("2.2.2", "2.2. 2"));
        assertFalse(VersionCheckUtil.allowed("2.2.2", "2.2.1,2.2.3"));
        assertFalse(VersionCheckUtil.allowed("4.0", "4.1"));
        assertFalse(VersionCheckUtil.allowed("4.0", "ABC"));
        // 比較元が短い: 4.0は4.0.3と違う、空のバージョンは一致しない
        assertFalse(VersionCheckUtil.allowed("4.0", "4.0.3"));
        // An empty source leaves the whole pattern as the rest, and 2.2.2 is not a run of .0
        // parts.
        assertFalse(VersionCheckUtil.allowed("", "2.2.2"));
    }

}
