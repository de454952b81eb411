/*
 * Base for entities parsed from XML with XmlPull. It holds one lazily created parser factory
 * shared by all subclasses, plus static helpers that read element text and attributes, converting
 * to int where asked. Subclasses supply parsing from a Reader; the String form wraps the text in a
 * StringReader and delegates to it.
 */
package com.norvazo.api;

import com.norvazo.logging.LogFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlEntity implements Entity,Serializable {
	private static final long serialVersionUID = 1208357982283430506L;

	private static XmlPullParserFactory xmlFactory = null;

	public static XmlPullParserFactory getXmlFactory()
			throws XmlPullParserException {
		if (xmlFactory == null) {
			xmlFactory = XmlPullParserFactory.newInstance();
		}
		;
		return xmlFactory;

	};

	protected static String getText(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		return parser.nextText();
	}

	/**
	 * Unlike the attribute helper, non-numeric element text is not caught here, so
	 * NumberFormatException reaches the caller.
	 */
	protected static int getInt(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		String value = getText(parser);
		return Integer.parseInt(value);
	}

	protected static String getAttributeValue(XmlPullParser xpp, String attributeName) {
		return xpp.getAttributeValue(null, attributeName);
	}

	/**
	 * Returns 0 when the attribute is absent or not a number, logging the error: Integer.parseInt
	 * throws NumberFormatException both for null and for text such as "12a".
	 */
	protected static int getAttributeIntValue(XmlPullParser xpp,
			String attributeName) {
		int value = 0;
		try {
			value = Integer.parseInt(getAttributeValue(xpp, attributeName));
		} catch (NumberFormatException e) {
			LogFactory
					.get()
					.e(
							XmlEntity.class,
							String
									.format(
											"Can't convert attribute value to int. Attribute name: %s",
											new Object[] { attributeName }), e);
		}
		return value;
	}

	public final List<Entity> parseList(final String xmlString)
			throws Exception {
		return parseList(new StringReader(xmlString));
	}

    public abstract List<Entity> parseList(final Reader reader) throws Exception;
}
