package com.dorvotra.webservice;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import com.dorvotra.comm.exception.ApusException;

public class WebServiceRequestParamTest {

	@Test
	public void soapRequest() {
		String soap = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"urn:ws\">"
				+ "<soapenv:Header/><soapenv:Body><ws:call><FunctionID>F1</FunctionID>"
				+ "<parameters><aac001>1</aac001></parameters></ws:call></soapenv:Body></soapenv:Envelope>";
		WebServiceRequestParam r = new WebServiceRequestParam(soap);
		assertEquals("SOAP", r.getDataType());
		assertEquals("F1", r.getValue("FunctionID"));
		assertEquals("1", ((Map) r.get("parameters")).get("aac001"));
		try {
			new WebServiceRequestParam("<soapenv:Envelope><soapenv:Body>");
			fail();
		} catch (ApusException e) {
			assertEquals("非法的Soap字符串格式", e.getMessage());
		}
	}
}
