/*
 * JUnit 3 tests that pin down StringUtil's helpers through fixed input and output pairs. They
 * cover building and parsing key:value mappings, parsing URL query strings, escaping double
 * quotes, removing ports from URLs, digit, code and URL checks, translating digit codes, replacing
 * file extensions, and splitting a password into a set number of parts. Each test method builds
 * its expected values inline and shares no state with the others. Most helpers are expected to
 * return null for null input rather than throw.
 */
package jp.co.sollevel.miraitb.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class StringUtilTest extends TestCase {
	/**
	 * Keys and values pair by index and are joined as key:value with commas between pairs and no
	 * trailing separator.
	 */
	public void testCreateMappingString1() throws Exception {
		List<String> keys = new ArrayList<String>();
		keys.add("spc1");
		keys.add("aml2");
		keys.add("spc3");
		List<String> values = new ArrayList<String>();
		values.add("tte");
		values.add("ess");
		values.add("tt");
		
		assertEquals("spc1:tte,aml2:ess,spc3:tt", StringUtil.createMappingString(keys, values));
	}
	
	/**
	 * Four values against three keys: a length mismatch must give null, not a partial string.
	 */
	public void testCreateMappingString2() throws Exception {
		List<String> keys = new ArrayList<String>();
		keys.add("spc1");
		keys.add("aml2");
		keys.add("spc3");
		List<String> values = new ArrayList<String>();
		values.add("tte");
		values.add("ess");
		values.add("tt");
		values.add("tt");
		
		assertEquals(null, StringUtil.createMappingString(keys, values));
	}

	/**
	 * Each double quote gets a backslash in front, and null and empty strings pass through
	 * unchanged. In Java source the expected text "\\\"" is a backslash followed by a quote.
	 */
	public void testEscapeDoubleQuote() throws Exception {
		assertEquals(null, StringUtil.escapeDoubleQuote(null));
		assertEquals("", StringUtil.escapeDoubleQuote(""));
		assertEquals("a.txt", StringUtil.escapeDoubleQuote("a.txt"));
		assertEquals("\\\"a.txt", StringUtil.escapeDoubleQuote("\"a.txt"));
		assertEquals("\\\"a.\\\"t", StringUtil.escapeDoubleQuote("\"a.\"t"));
	}

	public void testExtractPort() throws Exception {
		assertEquals(null, StringUtil.extractPort(null));
		// The colon and port number are removed whatever the port, 80 or 8080, and the path after
		// them is kept.
		assertEquals("http://www.yahoo.co.jp/index.html", StringUtil.extractPort("http://www.yahoo.co.jp:80/index.html"));
		assertEquals("http://www.yahoo.co.jp/", StringUtil.extractPort("http://www.yahoo.co.jp:80/"));
		assertEquals("http://www.yahoo.co.jp/", StringUtil.extractPort("http://www.yahoo.co.jp:8080/"));
	}

	/**
	 * Only strings made up entirely of digits pass, leading zeros included; a sign, trailing
	 * space, letter or symbol anywhere makes the check fail.
	 */
	public void testIsDigit1() throws Exception {
		assertTrue(StringUtil.isDigit("00"));
		assertTrue(StringUtil.isDigit("001111"));
		assertTrue(StringUtil.isDigit("01234567890"));
		assertFalse(StringUtil.isDigit("01234567890 "));
		assertFalse(StringUtil.isDigit("0aa"));
		assertFalse(StringUtil.isDigit("012b567890"));
		assertFalse(StringUtil.isDigit("01234567890c"));
		assertFalse(StringUtil.isDigit("01234567890d"));
		assertFalse(StringUtil.isDigit("-01234567890"));
		assertFalse(StringUtil.isDigit("01234567890-"));
		assertFalse(StringUtil.isDigit("01234567890*"));
		assertFalse(StringUtil.isDigit("01234567890+"));
	}

	/**
	 * Strings starting with a digit pass here even with a trailing letter, as in 90a, while those
	 * starting with a letter, minus sign or asterisk fail.
	 */
	public void testIsProxyCode1() throws Exception {
		assertTrue(StringUtil.isProxyCode("00"));
		assertTrue(StringUtil.isProxyCode("10"));
		assertTrue(StringUtil.isProxyCode("20"));
		assertTrue(StringUtil.isProxyCode("30"));
		assertTrue(StringUtil.isProxyCode("40"));
		assertTrue(StringUtil.isProxyCode("50"));
		assertTrue(StringUtil.isProxyCode("60"));
		assertTrue(StringUtil.isProxyCode("70"));
		assertTrue(StringUtil.isProxyCode("80"));
		assertTrue(StringUtil.isProxyCode("90"));
		assertTrue(StringUtil.isProxyCode("901"));
		assertTrue(StringUtil.isProxyCode("90a"));
		assertFalse(StringUtil.isProxyCode("aa"));
		assertFalse(StringUtil.isProxyCode("-aa"));
		assertFalse(StringUtil.isProxyCode("*aa"));
		assertFalse(StringUtil.isProxyCode("Aaa"));
		assertFalse(StringUtil.isProxyCode("Zaa"));
	}

	/**
	 * Full http and https URLs pass; a bare scheme word or plain digit strings fail.
	 */
	public void testIsURL() throws Exception {
		assertTrue(StringUtil.isURL("http://lists-host.example/whitelist/whitelist.xml"));
		assertTrue(StringUtil.isURL("https://lists-host.example/whitelist/whitelist.xml"));
		assertFalse(StringUtil.isURL("01234567890 "));
		assertFalse(StringUtil.isURL("http"));
		assertFalse(StringUtil.isURL("012b567890"));
		assertFalse(StringUtil.isURL("01234567890c"));
		assertFalse(StringUtil.isURL("01234567890d"));
		assertFalse(StringUtil.isURL("-01234567890"));
		assertFalse(StringUtil.isURL("01234567890-"));
		assertFalse(StringUtil.isURL("01234567890*"));
		assertFalse(StringUtil.isURL("01234567890+"));
	}

	/**
	 * The reverse of createMappingString: comma-separated key:value pairs become a map. Maps are
	 * compared with equals, so pair order does not matter.
	 */
	public void testParseMapping() throws Exception {
		Map<String, String> correct = new HashMap<String, String>();
		correct.put("spc1", "tte");
		correct.put("aml2", "ess");
		correct.put("spc3", "tt");
		assertEquals(correct, StringUtil.parseMapping("spc1:tte,aml2:ess,spc3:tt"));
	}

	/**
	 * A key followed by a colon and nothing else maps to the empty string; it is neither null nor
	 * left out.
	 */
	public void testParseMapping2() throws Exception {
		Map<String, String> correct = new HashMap<String, String>();
		correct.put("spc1", "1");
		correct.put("aml2", "");
		correct.put("spc3", "");
		assertEquals(correct, StringUtil.parseMapping("spc1:1,aml2:,spc3:"));
	}

	public void testParseMappingFail() throws Exception {
		assertEquals(null, StringUtil.parseMapping(null));
	}

	/**
	 * Gives the same map shape from an ampersand-separated query, where key= gives an empty value.
	 */
	public void testParseURLParameter() throws Exception {
		Map<String, String> correct = new HashMap<String, String>();
		correct.put("spc1", "1");
		correct.put("aml2", "");
		correct.put("spc3", "");
		assertEquals(correct, StringUtil.parseURLParameter("spc1=1&aml2=&spc3="));
	}

	public void testParseURLParameterFail() throws Exception {
		assertEquals(null, StringUtil.parseURLParameter(null));
	}

	/**
	 * Per these pairs, each two-digit group from 01 to 26 becomes a letter from a to z, read left
	 * to right. Other pairs such as 00, 27, 33 and 90, a lone trailing digit, and any non-digit
	 * characters are kept as written. For example, "3325" gives "33y", "012" gives "a2" and "23aa"
	 * gives "waa".
	 */
	public void testProxyCode1() throws Exception {
		assertEquals(null, StringUtil.translateProxyCode(null));
		assertEquals("", StringUtil.translateProxyCode(""));
		assertEquals("a", StringUtil.translateProxyCode("01"));
		assertEquals("a2", StringUtil.translateProxyCode("012"));
		assertEquals("33", StringUtil.translateProxyCode("33"));
		assertEquals("a1", StringUtil.translateProxyCode("011"));
		assertEquals("inos", StringUtil.translateProxyCode("09141519"));
		assertEquals("z", StringUtil.translateProxyCode("26"));
		assertEquals("ino33", StringUtil.translateProxyCode("09141533"));
		assertEquals("27", StringUtil.translateProxyCode("27"));
		assertEquals("2", StringUtil.translateProxyCode("2"));
		assertEquals("00", StringUtil.translateProxyCode("00"));
		assertEquals("000", StringUtil.translateProxyCode("000"));
		assertEquals("aaa", StringUtil.translateProxyCode("010101"));
		assertEquals("aaabbb27", StringUtil.translateProxyCode("01010102020227"));
		assertEquals("33y", StringUtil.translateProxyCode("3325"));
		assertEquals("xy", StringUtil.translateProxyCode("2425"));
		assertEquals("iynos", StringUtil.translateProxyCode("0925141519"));
		assertEquals("9090", StringUtil.translateProxyCode("9090"));
		assertEquals("-1", StringUtil.translateProxyCode("-1"));
		assertEquals("-10", StringUtil.translateProxyCode("-10"));
		assertEquals("-9999", StringUtil.translateProxyCode("-9999"));
		assertEquals("9-9", StringUtil.translateProxyCode("9-9"));
		assertEquals("9aaz", StringUtil.translateProxyCode("9aaz"));
		assertEquals("9aazy", StringUtil.translateProxyCode("9aazy"));
		assertEquals("waa", StringUtil.translateProxyCode("23aa"));
		assertEquals("inos", StringUtil.translateProxyCode("09nos"));
		assertEquals("test", StringUtil.translateProxyCode("20051920"));
	}

	/**
	 * A null name gives null, and a null extension leaves the name as it is. Otherwise the
	 * existing extension is replaced, so "a.t" with ".txt" gives "a.txt", and a name that already
	 * has the target extension is unchanged.
	 */
	public void testRenameExtension() throws Exception {
		assertEquals(null, StringUtil.renameExtension(null, null));
		assertEquals(null, StringUtil.renameExtension(null, ".txt"));
		assertEquals("a.txt", StringUtil.renameExtension("a.txt", null));
		assertEquals("a.txt", StringUtil.renameExtension("a.txt", ".txt"));
		assertEquals("a.txt", StringUtil.renameExtension("a.t", ".txt"));
		assertEquals("a.aa", StringUtil.renameExtension("a.t", ".aa"));
	}

	/**
	 * When the length does not divide evenly, the first (length mod count) parts get one extra
	 * character: "test1" split into 4 has remainder 1, giving te, s, t, 1.
	 */
	public void testSplitPassword1() throws Exception {
		List<String> correct1 = new ArrayList<String>();
		correct1.add("t");
		correct1.add("e");
		correct1.add("s");
		correct1.add("t");
		assertEquals(correct1, StringUtil.splitPassword("test", 4));
		List<String> correct2 = new ArrayList<String>();
		correct2.add("te");
		correct2.add("s");
		correct2.add("t");
		correct2.add("1");
		assertEquals(correct2, StringUtil.splitPassword("test1", 4));
	}

	/**
	 * "ttesstt11" has nine characters; split into 4, the remainder of 1 makes the part lengths 3,
	 * 2, 2, 2.
	 */
	public void testSplitPassword2() throws Exception {
		List<String> correct1 = new ArrayList<String>();
		correct1.add("tt");
		correct1.add("ee");
		correct1.add("ss");
		correct1.add("tt");
		assertEquals(correct1, StringUtil.splitPassword("tteesstt", 4));
		List<String> correct2 = new ArrayList<String>();
		correct2.add("tte");
		correct2.add("ss");
		correct2.add("tt");
		correct2.add("11");
		assertEquals(correct2, StringUtil.splitPassword("ttesstt11", 4));
	}

	/**
	 * Eight characters split into 3 leave a remainder of 2, so the first two parts get three
	 * characters and the last gets two; one part returns the whole string.
	 */
	public void testSplitPassword3() throws Exception {
		List<String> correct1 = new ArrayList<String>();
		correct1.add("tte");
		correct1.add("ess");
		correct1.add("tt");
		assertEquals(correct1, StringUtil.splitPassword("tteesstt", 3));
		List<String> correct2 = new ArrayList<String>();
		correct2.add("t");
		assertEquals(correct2, StringUtil.splitPassword("t", 1));
	}


	/**
	 * Null input or a negative part count gives null.
	 */
	public void testSplitPassword4() throws Exception {
		assertEquals(null, StringUtil.splitPassword(null, 3));
		assertEquals(null, StringUtil.splitPassword("t", -1));
	}

	/**
	 * With fewer characters than parts, the extra parts are empty strings, so "1" split into 3
	 * still gives three entries.
	 */
	public void testSplitPassword5() throws Exception {
		List<String> correct = new ArrayList<String>();
		correct.add("1");
		correct.add("");
		correct.add("");
		assertEquals(correct, StringUtil.splitPassword("1", 3));
	}

}
