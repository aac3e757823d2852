/*
 * Reads values out of a DOM element by tag name, taking the first matching descendant and retrying
 * with an "xsi:" prefix when the plain name finds nothing. getString supplies the text that the
 * typed getters parse, and each typed getter returns a fixed fallback instead of throwing.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XML {

	public static String getString(String stringName, Element element)
	{
		NodeList nodes = element.getElementsByTagName(stringName);
		
		// E.g. a request for "status" with no <status> descendant retries with "xsi:status"; null
		// comes back only when neither name matches.
		if(nodes == null || nodes.getLength() == 0)
		{
			stringName = "xsi:" + stringName;
			nodes = element.getElementsByTagName(stringName);
		}

		if(nodes != null && nodes.getLength() > 0 && nodes.item(0) != null)
			return nodes.item(0).getTextContent();
		else
			return null;
	}
	
	/**
	 * Returns -1 when the tag is missing, empty or not a valid long, so callers see the same -1
	 * for all of these cases.
	 */
	public static long getLong(String stringName, Element element)
	{
		long longValue = -1;
		try {
			String stringValue = getString(stringName, element);
			if(stringValue != null && !stringValue.isEmpty())
				longValue  = Long.parseLong(stringValue);
		} catch (Exception e) {
			Log.d("ccbw.XML", e.getLocalizedMessage());	
		}
		return longValue;
	}
	
	/**
	 * Same rules as getLong but for int, with -1 as the fallback; values outside the int range
	 * also give -1.
	 */
	public static int getInt(String stringName, Element element)
	{
		int intValue = -1;
		try {
			String stringValue = getString(stringName, element);
			if(stringValue != null && !stringValue.isEmpty())
				intValue  = Integer.parseInt(stringValue);
		} catch (Exception e) {
			Log.d("ccbw.XML", e.getLocalizedMessage());	
		}
		return intValue;
	}
	
	/**
	 * True only for "true" in any letter case or for "1"; anything else, including "yes" or a
	 * missing tag, gives false.
	 */
	public static boolean getBoolean(String stringName, Element element)
	{
		boolean boolValue = false;
		try {
			String stringValue = getString(stringName, element);
			if(stringValue != null && !stringValue.isEmpty()) {
				if(stringValue.equalsIgnoreCase("true") || stringValue.equals("1"))
					boolValue  = true;
			}

		} catch (Exception e) {
			Log.d("ccbw.XML", e.getLocalizedMessage());	
		}
		return boolValue;
	}
	
	/**
	 * Uses the same xsi: fallback as getString and returns the first match cast to Element, or
	 * null when neither name matches.
	 */
	public static Element getElement(String elementName, Element rootElement) 
	{
		NodeList nodes = rootElement.getElementsByTagName(elementName);
		if(nodes == null || nodes.getLength() == 0)
		{
			elementName = "xsi:" + elementName;
			nodes = rootElement.getElementsByTagName(elementName);
		}

		if(nodes != null && nodes.getLength() > 0 && nodes.item(0) != null)
			return (Element)nodes.item(0);
		else
			return null;
    }

}
