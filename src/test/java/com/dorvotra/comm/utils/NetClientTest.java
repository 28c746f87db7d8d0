/*
 * Starts a JDK HttpServer on a port the system chooses, with echo, slow and fail contexts, and
 * checks how NetClient.doPost handles a reply, a read timeout and a status other than 200.
 */
package com.dorvotra.comm.utils;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.springframework.util.StreamUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorvotra.comm.exception.ApusException;
import com.dorvotra.comm.exception.ApusNetReadTimeoutException;
import com.sun.net.httpserver.HttpServer;

public class NetClientTest {

	static HttpServer server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 makes the system choose a free port; base is built from the actual port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			String body = StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8);
			// The echo reply joins the X-Test header and the body with a colon, so one assertion
			// checks both header passing and UTF-8 body encoding.
			byte[] out = (ex.getRequestHeaders().getFirst("X-Test") + ":" + body).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.createContext("/slow", ex -> {
			try {
				// Sleeps 1500 ms, well past the 300 ms read timeout the test uses.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			// A length of -1 tells HttpServer the response has no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.createContext("/fail", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void postsAndReadsReply() {
		StringBuffer sb = new StringBuffer("前:");
		new NetClient().doPost(base + "/echo", Collections.singletonMap("X-Test", "h"), "数据", 5000, sb);
		// The buffer's prefix survives, so doPost is expected to append the reply rather than
		// replace the contents.
		assertEquals("前:h:数据", sb.toString());
	}

	@Test(expected = ApusNetReadTimeoutException.class)
	public void readTimeout() {
		new NetClient().doPost(base + "/slow", null, "x", 300, new StringBuffer());
	}

	@Test
	public void statusOtherThan200() {
		try {
			new NetClient().doPost(base + "/fail", null, "x", 5000, new StringBuffer());
			fail();
		} catch (ApusException e) {
			// The expected message gives the status code and then the status text.
			assertEquals("HTTP_STATUS_CODE:500,Internal Server Error", e.getMessage());
		}
	}
}
