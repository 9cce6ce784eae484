/*
 * Sends XSLT requests with header YX through GatewayClient to a gateway already listening on the
 * shared port. Each call passes the input XML, stylesheet and output paths, then a parameter count
 * followed by name and value pairs. A success must reply YX, true, 0 and leave the transformed
 * text in the output file. A failure must reply YX, false with a fourth item that names the
 * problem.
 */
package com.selberix.xsltgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selberix.gateway.GatewayClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XSLT requests through a running gateway, sent as the remote server does.
 */
public class XSLTGatewayTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into the temporary folder and returns its path for use as a request
	 * argument.
	 */
	private String file(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void transformsAndAnswersFailures() throws Exception {
		String xml = file("in.xml", "<person><name>Ada</name></person>");
		// Outputs the greeting parameter, whose default is Hi, then a comma and the person's name,
		// as plain text.
		String xsl = file("style.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:param name='greeting' select=\"'Hi'\"/><xsl:output method='text'/>"
				+ "<xsl:template match='/'><xsl:value-of select='$greeting'/>, <xsl:value-of select='person/name'/></xsl:template>"
				+ "</xsl:stylesheet>");
		String broken = file("broken.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><xsl:value-of select='(('/></xsl:template></xsl:stylesheet>");
		String out = new File(folder.getRoot(), "out.txt").getPath();
		GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), false);
		// A 20 s read timeout makes a stalled gateway fail the test instead of hanging it.
		client.socket.setSoTimeout(20000);

		assertEquals(Arrays.asList("YX", true, 0), client.call("YX", xml, xsl, out, 1, "greeting", "Hello"));
		assertEquals("Hello, Ada", new String(Files.readAllBytes(new File(out).toPath()), StandardCharsets.UTF_8));

		// The stylesheet's select expression cannot be parsed, and the error in item 3 must quote
		// it.
		List<Object> reply = client.call("YX", xml, broken, out, 0);
		assertEquals(Arrays.asList("YX", false), reply.subList(0, 2));
		assertTrue(reply.toString(), reply.get(3).toString().contains("(("));
		reply = client.call("YX", new File(folder.getRoot(), "missing.xml").getPath(), xsl, out, 0);
		assertEquals(Arrays.asList("YX", false), reply.subList(0, 2));
		assertTrue(reply.toString(), reply.get(3).toString().contains("missing.xml"));

		// With a count of 0 the parameter keeps its default, and the output file written by the
		// first call is overwritten.
		assertEquals(Arrays.asList("YX", true, 0), client.call("YX", xml, xsl, out, 0));
		assertEquals("Hi, Ada", new String(Files.readAllBytes(new File(out).toPath()), StandardCharsets.UTF_8));
		client.close();
	}
}
