/*
 * Parses a SOAP message, finds the child named Body under the root, and converts that Body's first
 * child element to a map with XMLUtils.xml2map.
 */
package com.dorvotra.comm.utils;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class SoapUtils {

	/**
	 * soap报文转换为map：Body下的第一个元素为操作，其子元素按XMLUtils.xml2map的方式转换
	 */
	public static Map soap2map(String soap) throws DocumentException {
		Element body = XMLUtils.parseText(soap).getRootElement().element("Body");
		// A missing Body and a Body with no child elements both end in the same DocumentException,
		// so callers see one failure for both.
		List<Element> operations = body == null ? null : body.elements();
		if (operations == null || operations.isEmpty()) {
			throw new DocumentException("soap报文中找不到Body下的操作元素");
		}
		return XMLUtils.xml2map(operations.get(0).asXML());
	}
}
