/*
 * Checks how WebServiceRequestParam recognizes and parses XML, JSON, SOAP and DATAEXCHANGE
 * strings, and which ApusException message each malformed input raises. It also checks how
 * WebServiceResponseParam renders a list in XML for each formate value and renders it as JSON.
 * fails() checks only the start of the message, so text appended after it does not break the
 * checks.
 */
package com.dorvotra.webservice;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.dorvotra.comm.exception.ApusException;

public class WebServiceParamTest {

	static void fails(String request, String message) {
		try {
			new WebServiceRequestParam(request);
			fail();
		} catch (ApusException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void xmlAndJsonRequests() {
		WebServiceRequestParam x = new WebServiceRequestParam(
				"<Program><FunctionID>F1</FunctionID><list><row1><a>1</a></row1><row2><a>2</a></row2></list></Program>");
		assertEquals("XML", x.getDataType());
		assertEquals("F1", x.getValue("FunctionID"));
		// getList returns the element's child rows as maps in document order, so index 1 is row2,
		// whose a is "2".
		assertEquals("2", x.getList("list").get(1).get("a"));
		// getList on a scalar element gives an empty list, not an error.
		assertTrue(x.getList("FunctionID").isEmpty());

		WebServiceRequestParam j = new WebServiceRequestParam("{\"function_id\":\"F2\",\"parameters\":{\"a\":\"1\"}}");
		assertEquals("JSON", j.getDataType());
		assertEquals("F2", j.getValue("function_id"));
		assertEquals("1", ((Map) j.get("parameters")).get("a"));
	}

	@Test
	public void soapRequest() {
		String soap = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"urn:ws\">"
				+ "<soapenv:Header/><soapenv:Body><ws:call><FunctionID>F1</FunctionID>"
				+ "<parameters><aac001>1</aac001></parameters></ws:call></soapenv:Body></soapenv:Envelope>";
		WebServiceRequestParam r = new WebServiceRequestParam(soap);
		assertEquals("SOAP", r.getDataType());
		assertEquals("F1", r.getValue("FunctionID"));
		assertEquals("1", ((Map) r.get("parameters")).get("aac001"));
		// An envelope cut off before its closing tags is refused as a malformed SOAP string.
		fails("<soapenv:Envelope><soapenv:Body>", "非法的Soap字符串格式");
	}

	@Test
	public void dataExchangeRequest() {
		WebServiceRequestParam r = new WebServiceRequestParam(
				"<DATAEXCHANGE>1004|usr|pwd<VERSION>1.0<HEADER>1|2|3|4|5|6|7|8|9|10|11|12<CARD>x<END>");
		assertEquals("DATAEXCHANGE", r.getDataType());
		assertEquals("1004", r.getValue("FunctionID"));
		assertEquals("pwd", r.getValue("pwd"));
		assertEquals("1.0", r.getValue("VERSION"));
		assertEquals(12, ((String[]) r.get("HEADER")).length);
		assertEquals("<CARD>x<END>", r.getValue("DATA"));

		// Each case breaks one rule: the first has no <HEADER>, the second has only two leading
		// fields, and the third has a HEADER of 3 fields in place of 12.
		fails("<DATAEXCHANGE>1004|usr|pwd<CARD>", "非法协议，原因：DATAEXCHANGE格式字符串无法找到<HEADER>");
		fails("<DATAEXCHANGE>1004|usr<HEADER>1|2|3|4|5|6|7|8|9|10|11|12", "非法协议，原因：DATAEXCHANGE格式字符串头部字段数目错误");
		fails("<DATAEXCHANGE>1004|usr|pwd<HEADER>1|2|3", "非法协议，原因：HEADR部分格式字符串字段数目错误");
		// Text that matches no known format is refused; text that starts with { but is not valid
		// JSON gets its own message.
		fails("plain text request", "无法识别的数据格式");
		fails("{not json", "非法的JSON字符串格式");
	}

	WebServiceResponseParam response(String formate) {
		WebServiceResponseParam m = new WebServiceResponseParam();
		m.setValue("ErrorNo", "1");
		List<Map> list = new ArrayList<Map>();
		list.add(Collections.singletonMap("a", "1"));
		list.add(Collections.singletonMap("a", "2"));
		m.setList("items", list);
		m.setFormate(formate);
		return m;
	}

	@Test
	public void responseFormats() {
		// Under "yb", rows are numbered row1 and row2; endsWith skips whatever toXml writes before
		// the root element.
		assertTrue(response("yb").toXml().endsWith(
				"<Program><ErrorNo>1</ErrorNo><items><row1><a>1</a></row1><row2><a>2</a></row2></items></Program>"));
		// "yb2" names every row plain row, and with no format each row becomes item.
		assertTrue(response("yb2").toXml().contains("<items><row><a>1</a></row><row><a>2</a></row></items>"));
		assertTrue(response(null).toXml().contains("<items><item><a>1</a></item><item><a>2</a></item></items>"));
		WebServiceResponseParam root = response("yb");
		// setRootName replaces the default Program root element.
		root.setRootName("Result");
		assertTrue(root.toXml().contains("<Result><ErrorNo>"));
		// Parsing the JSON back shows that ErrorNo stays a string and items becomes an array of
		// objects.
		Map back = new com.google.gson.Gson().fromJson(response("yb").toJson(), LinkedHashMap.class);
		assertEquals("1", back.get("ErrorNo"));
		assertEquals("2", ((Map) ((List) back.get("items")).get(1)).get("a"));
	}
}
