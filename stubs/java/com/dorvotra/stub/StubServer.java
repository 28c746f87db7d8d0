package com.dorvotra.stub;

import com.google.gson.Gson;
import com.dorvotra.webservice.WebServiceDispatcher;
import com.dorvotra.webservice.WebServiceResponseParam;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.StreamUtils;

/**
 * Stand-in for two servers that cannot be had here, on this machine (stubs/hosts points their names
 * at 127.0.0.1):
 *    port 8081, POST /sicp3_qhcx/ProcessSicp: the application server that TestVisitURL posts to; it
 *        runs the request through this library's WebServiceDispatcher (wired by stub-context.xml).
 *    port 80, POST /html/ajax.html: the online compressor that HtmlCompressUtils posts to.
 */
public class StubServer {

	private static ClassPathXmlApplicationContext context;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-ins started: http://sicp.example:8081/sicp3_qhcx/ProcessSicp, http://tool.lu/html/ajax.html");
	}

	/**
	 * Starts both servers once per JVM and returns the Spring context behind the application server.
	 */
	public static synchronized ApplicationContext start() throws IOException {
		if (context != null) return context;
		context = new ClassPathXmlApplicationContext("stub-context.xml");
		final WebServiceDispatcher dispatcher = context.getBean(WebServiceDispatcher.class);

		HttpServer sicp = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
		sicp.createContext("/sicp3_qhcx/ProcessSicp", ex -> {
			String body = read(ex);
			try {
				WebServiceResponseParam response = dispatcher.invokeService(body);
				reply(ex, 200, body.trim().startsWith("{") ? response.toJson() : response.toXml());
			} catch (RuntimeException e) {
				reply(ex, 500, String.valueOf(e.getMessage()));
			}
		});
		sicp.start();

		HttpServer compressor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		compressor.createContext("/html/ajax.html", ex -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : read(ex).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			Map<String, Object> ret = new HashMap<String, Object>();
			ret.put("status", "compress".equals(form.get("operate")));
			if ("compress".equals(form.get("operate"))) {
				String code = form.get("code") == null ? "" : form.get("code");
				ret.put("text", code.replaceAll(">\\s+<", "><").replaceAll("\\s+", " ").trim());
			}
			reply(ex, 200, new Gson().toJson(ret));
		});
		compressor.start();
		return context;
	}

	private static String read(HttpExchange ex) throws IOException {
		return StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
