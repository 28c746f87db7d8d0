/*
 * Checks XML-to-map and map-to-XML conversion in XMLUtils and XMLUtils4SJJHPT, the lower-casing
 * switch each class holds, and markup escaping in both directions.
 */
package com.dorvotra.comm.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class XMLUtilsTest {

	/**
	 * Shapes under test: text that needs trimming, a nested element, children named row1 and row2
	 * that become a list, and a list nested inside a list row.
	 */
	static final String XML = "<Program><ErrorNo> 1 </ErrorNo><Params><A>x</A><B>y</B></Params>"
			+ "<Rows><row1><USR>u1</USR></row1><row2><USR>u2</USR><FYXX><row1><AAB034>43</AAB034></row1></FYXX></row2></Rows></Program>";

	/**
	 * setbToLower sets static state shared by every test, so both switches are reset after each
	 * one.
	 */
	@After
	public void reset() {
		XMLUtils.setbToLower(false);
		XMLUtils4SJJHPT.setbToLower(false);
	}

	@Test
	public void xml2mapShapes() throws Exception {
		Map m = XMLUtils.xml2map(XML);
		// Text " 1 " is expected to come back trimmed to "1".
		assertEquals("1", m.get("ErrorNo"));
		assertEquals("y", ((Map) m.get("Params")).get("B"));
		// Children named row1, row2 and so on are expected to become a List in document order
		// instead of a Map.
		List<Map> rows = (List<Map>) m.get("Rows");
		assertEquals("u1", rows.get(0).get("USR"));
		assertEquals("43", ((List<Map>) rows.get(1).get("FYXX")).get(0).get("AAB034"));
		// Blank input gives null rather than an empty map.
		assertNull(XMLUtils.xml2map(" "));

		// With the switch on, keys at every depth are lower-cased while values stay as they are.
		XMLUtils.setbToLower(true);
		m = XMLUtils.xml2map(XML);
		rows = (List<Map>) m.get("rows");
		assertEquals("x", ((Map) m.get("params")).get("a"));
		assertEquals("43", ((List<Map>) rows.get(1).get("fyxx")).get(0).get("aab034"));
		XMLUtils4SJJHPT.setbToLower(true);
		// With its own switch on, the other class is expected to give an equal map.
		assertEquals(m, XMLUtils4SJJHPT.xml2map(XML));
	}

	Map response() {
		Map m = new LinkedHashMap();
		m.put("ErrorNo", "1");
		List<Map> list = new ArrayList<Map>();
		list.add(Collections.singletonMap("AAC003", "张三"));
		list.add(Collections.singletonMap("AAC003", "李四"));
		m.put("Persons", list);
		return m;
	}

	/** Row naming by format goes through WebServiceResponseParam.toXml (WebServiceParamTest). */
	@Test
	public void map2xmlEmptyAndLowercasedListItems() {
		// An empty map gives an empty string, not an empty root element.
		assertEquals("", XMLUtils.map2xml(new LinkedHashMap(), "Program", "yb"));
		// endsWith leaves anything before the root unchecked; with the switch off, list items are
		// expected to be named row1 and row2 with lower-cased keys, while top-level keys keep
		// their case.
		assertTrue(XMLUtils4SJJHPT.map2xml(response(), "Program", "yb").endsWith(
				"<Program><ErrorNo>1</ErrorNo><Persons><row1><aac003>张三</aac003></row1><row2><aac003>李四</aac003></row2></Persons></Program>"));
	}

	@Test
	public void transMarkupCharBothWays() {
		String raw = "<a href=\"x\">'&'</a>";
		String escaped = "&lt;a href=&quot;x&quot;&gt;&apos;&amp;&apos;&lt;/a&gt;";
		// Mode 1 escapes all five markup characters and mode 0 reverses it.
		assertEquals(escaped, XMLUtils.transMarkupChar(raw, 1).toString());
		assertEquals(raw, XMLUtils.transMarkupChar(escaped, 0).toString());
		// Unescaping is a single pass: &amp;lt; turns into &lt;, not into <.
		assertEquals("&lt;", XMLUtils.transMarkupChar("&amp;lt;", 0).toString());
		// null input gives an empty result rather than an exception.
		assertEquals("", XMLUtils.transMarkupChar(null, 1).toString());
	}
}
