/*
 * Starts StubServer once for the class, then checks the text TestVisitURL prints and how
 * HtmlCompressUtils rewrites files in a temporary directory.
 */
package com.dorvotra;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorvotra.comm.utils.HtmlCompressUtils;
import com.dorvotra.stub.StubServer;

/** TestVisitURL and HtmlCompressUtils against the stand-ins, reached by their own host names. */
public class StandInClientsTest {

	@BeforeClass
	public static void start() throws Exception {
		StubServer.start();
	}

	@Test
	public void testVisitUrlGetsHundredReplies() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the printed summary and replies can be searched,
		// and the finally block restores it even if main throws.
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			TestVisitURL.main(new String[0]);
			// The loop polls up to 600 times at 100 ms, about 60 seconds, because the summary line
			// may appear after main has returned.
			for (int i = 0; i < 600 && !out.toString("UTF-8").contains("test: 100, err:0"); i++) Thread.sleep(100);
		} finally {
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		assertTrue(text.contains("test: 100, err:0"));
		// Any printed stack trace would contain the word Exception, so this catches failures that
		// did not change the counts.
		assertFalse(text.contains("Exception"));
		assertTrue(text.contains("<ErrorNo>1</ErrorNo>"));
		assertTrue(text.contains("<akb021>示范诊所</akb021>"));
	}

	@Test
	public void compressesHtmlFiles() throws Exception {
		File dir = Files.createTempDirectory("html").toFile();
		File page = new File(dir, "a.html");
		File other = new File(dir, "b.txt");
		// The page has newlines, indentation and a run of spaces inside the paragraph text.
		Files.write(page.toPath(), "<html>\n  <body>\n    <p>a   b\nc</p>\n  </body>\n</html>\n".getBytes(StandardCharsets.UTF_8));
		Files.write(other.toPath(), "<p> x </p>\n".getBytes(StandardCharsets.UTF_8));
		HtmlCompressUtils.compress(dir);
		// Expected result: whitespace between tags removed, and the run of spaces plus the newline
		// inside the text collapsed to one space each.
		assertEquals("<html><body><p>a b c</p></body></html>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
		// The .txt file must come back byte for byte unchanged, so only files ending in .html are
		// expected to be rewritten.
		assertEquals("<p> x </p>\n", new String(Files.readAllBytes(other.toPath()), StandardCharsets.UTF_8));
	}
}
