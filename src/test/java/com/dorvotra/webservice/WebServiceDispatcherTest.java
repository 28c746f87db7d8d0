/*
 * Drives the WebServiceDispatcher from the StubServer Spring context through three cases: an XML
 * call that succeeds, a before-filter that throws, and an unknown function ID. One before-filter
 * and one after-filter write to trace, so each test checks the order of filter, service and
 * after-filter steps. The dispatcher is static and shared, so reset() clears both filter lists
 * after every test.
 */
package com.dorvotra.webservice;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorvotra.comm.exception.ApusException;
import com.dorvotra.stub.StubServer;

/** The dispatcher as the stand-in application wires it (stubs/resources/stub-context.xml). */
public class WebServiceDispatcherTest {

	static WebServiceDispatcher dispatcher;
	final List<String> trace = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// The first start() call also binds HTTP ports 8081 and 80; later calls return the same
		// context.
		dispatcher = StubServer.start().getBean(WebServiceDispatcher.class);
	}

	@After
	public void reset() {
		dispatcher.setFilters(null);
		dispatcher.setAfterFilters(null);
	}

	void filters(final RuntimeException fromFilter) {
		dispatcher.setFilters(Collections.<WebServiceFilter>singletonList(request -> {
			// The before-filter sees the parsed request, so trace records the function ID taken
			// from the XML or JSON body.
			trace.add("filter " + request.getValue("FunctionID"));
			if (fromFilter != null) throw fromFilter;
		}));
		dispatcher.setAfterFilters(Collections.<WebServiceAfterFilter>singletonList(new WebServiceAfterFilter() {
			public void doFilter(WebServiceRequestParam request, WebServiceResponseParam response) {
				// On success the after-filter gets the response, so "after 1" carries the
				// service's ErrorNo.
				trace.add("after " + response.getValue("ErrorNo"));
			}

			public void doFilterWithException(WebServiceRequestParam request, RuntimeException exc) {
				trace.add("after exception");
			}
		}));
	}

	@Test
	public void functionIdReachesItsService() {
		filters(null);
		WebServiceResponseParam r = dispatcher.invokeService(
				"<Program><FunctionID>JSY.BIZC131201</FunctionID><parameters><aac001>7</aac001></parameters></Program>");
		assertEquals("1", r.getValue("ErrorNo"));
		// StubQueryService copies the request's parameters element, parsed into a Map, into its
		// response.
		assertEquals("7", ((Map) r.get("parameters")).get("aac001"));
		assertEquals(java.util.Arrays.asList("filter JSY.BIZC131201", "after 1"), trace);
		assertTrue(dispatcher.existsFunctionId("JSY.BIZC131201"));
	}

	@Test
	public void filterExceptionSkipsServiceAndReachesCaller() {
		ApusException refused = new ApusException("refused");
		filters(refused);
		try {
			// JSON input with the same function ID; the filter throws before the service runs, and
			// the same exception instance reaches the caller.
			dispatcher.invokeService("{\"FunctionID\":\"JSY.BIZC131201\"}");
			fail();
		} catch (ApusException e) {
			assertSame(refused, e);
		}
		assertEquals(java.util.Arrays.asList("filter JSY.BIZC131201", "after exception"), trace);
	}

	@Test
	public void unknownFunctionIdFails() {
		filters(null);
		try {
			dispatcher.invokeService("<Program><FunctionID>NO.SUCH</FunctionID></Program>");
			fail();
		} catch (RuntimeException expected) {
		}
		// Index 1 because the before-filter's entry comes first; an unknown ID still passes the
		// before-filter and then reaches the exception path of the after-filter.
		assertEquals("after exception", trace.get(1));
		assertFalse(dispatcher.existsFunctionId("NO.SUCH"));
	}
}
