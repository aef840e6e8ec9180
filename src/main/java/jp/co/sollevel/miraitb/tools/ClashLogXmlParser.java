/*
 * Pulls the text of a message element, nested as c1v3, then result, then message, out of an XML
 * string. Any failure gives an empty string instead. parse moves one pull parser forward with find
 * for each tag in turn, then reads the next text with getTextNode. All three lookups share that
 * parser's position, so their order matters.
 */
package jp.co.sollevel.miraitb.tools;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ClashLogXmlParser {
	private static final String C1V3 = "c1v3";
	private static final String RESULT = "result";
	private static final String MESSAGE = "message";

	/**
	 * Moves forward to a start tag with this name. An end tag, the end of the document or a parser
	 * error reached first gives false, so each tag must open before its enclosing element closes.
	 */
	private static final boolean find(XmlPullParser parser, String tagName) {
		try {
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG
						&& tagName.equals(parser.getName()))
					return true;
				if (XmlPullParser.END_DOCUMENT == event
						|| XmlPullParser.END_TAG == event)
					return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the first text event after the current position, or "" if an end tag, the document
	 * end or an error comes first.
	 */
	private static final String getTextNode(XmlPullParser parser) {
		try {
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.TEXT)
					return parser.getText();
				if (XmlPullParser.END_DOCUMENT == event
						|| XmlPullParser.END_TAG == event)
					return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	public static String parse(String strXml) {
		XmlPullParser parser = Xml.newPullParser();
		String result = "";
		try {
			parser.setInput(new StringReader(strXml));

			if (!(find(parser, C1V3) && find(parser, RESULT)
					&& find(parser, MESSAGE)))
				return result;

			result = getTextNode(parser);
		} catch (XmlPullParserException e1) {
			return result;
		}

		return result;
	}

}
