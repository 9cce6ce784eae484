/*
 * Runs JavaGateway in a child JVM and checks each message type through GatewayClient, which plays
 * the remote server. Most tests share one gateway through GatewayClient.sharedPort, each on
 * connections of its own. The first test starts a private gateway so that it can shut it down.
 * Replies are compared item by item, with U standing for undefined items. Orefs for returned
 * objects are numbered per connection by GatewayClient's answer to Y9, such as "1@" plus the class
 * name. Class texts that the gateway sends with YL collect in client.classes.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selberix.jdbc.SysList;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of JavaGateway, each through a socket to the gateway running as the README starts it.
 */
public class JavaGatewayTest {

	/**
	 * One folder serves the whole class. TemporaryFolder.newFolder fails when the folder already
	 * exists, so each package name can be passed to jar only once.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The gateway runs on this JVM's class path, so it can load Sample.
	 */
	private static final String SAMPLE = Sample.class.getName();
	/**
	 * Reply items the gateway leaves undefined come back as this value.
	 */
	private static final Object U = SysList.UNDEFINED;

	private static List<Object> list(Object... items) {
		return Arrays.asList(items);
	}

	/** Builds a jar with two public classes of a package of its own: pkg.Adder (add(int, int), part()) and pkg.Part. */
	private static String jar(String pkg) throws Exception {
		File dir = tmp.newFolder(pkg);
		File adder = new File(dir, "Adder.java");
		File part = new File(dir, "Part.java");
		Files.write(adder.toPath(), ("package " + pkg + "; public class Adder { public int add(int a, int b) { return a + b; }"
				+ " public Part part() { return new Part(); } }").getBytes(StandardCharsets.UTF_8));
		Files.write(part.toPath(), ("package " + pkg + "; public class Part { public String name() { return \"part\"; } }")
				.getBytes(StandardCharsets.UTF_8));
		// The system compiler needs a JDK and returns 0 on success. The class files land in
		// dir/pkg, which the jar loop below reads.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), adder.getPath(), part.getPath()));
		File jar = new File(dir, pkg + ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (String name : new String[] {"Adder", "Part"}) {
			out.putNextEntry(new JarEntry(pkg + "/" + name + ".class"));
			out.write(Files.readAllBytes(new File(dir, pkg + "/" + name + ".class").toPath()));
		}
		out.close();
		return jar.getPath();
	}

	@Test
	public void startConnectDisconnectShutdown() throws Exception {
		int port = GatewayClient.freePort();
		File log = new File(tmp.getRoot(), "gateway.log");
		// This gateway is private because the test ends it; the extra arguments are the log file,
		// a system class level and an address.
		Process gateway = GatewayClient.startGateway(port, log.getPath(), "2", "127.0.0.1");
		GatewayClient quiet = new GatewayClient(port, false);
		assertEquals(list("Y0", 0, 7), quiet.connectReply);
		// Without output capture, print's stdout and stderr items come back undefined.
		assertEquals(list("Y1", U, U, U), quiet.call("Y1", 0, SAMPLE, "print", -1, "x"));
		assertEquals(list("Y4"), quiet.call("Y4"));
		// After Y4 the gateway closes the socket, so the read sees end of stream.
		assertEquals(-1, quiet.socket.getInputStream().read());		// the gateway closed the connection
		GatewayClient client = new GatewayClient(port, true);
		// With capture on, what the method printed comes back as an out item and an err item.
		assertEquals(list("Y1", U, "out:y\n", "err:y\n"), client.call("Y1", 0, SAMPLE, "print", -1, "y"));
		assertEquals(list("Y2"), client.call("Y2", SAMPLE, 0, 0));		// system class level 2: java.* classes two steps deep
		assertEquals("[com.selberix.gateway.Sample, java.time.Instant, java.util.Date]", new TreeSet<String>(client.classes.keySet()).toString());
		assertEquals(list("Y2"), client.call("Y2", "java.util.ArrayList", 0, 0));
		assertTrue(client.classes.keySet().toString(), client.classes.containsKey("java.util.Optional"));		// ArrayList -> Stream -> Optional, Stream met first on a longer chain
		// send is used instead of call because Y6 ends the gateway, which then exits with code 0
		// and logs SHUTDOWN.
		client.send("Y6");
		assertEquals(0, gateway.waitFor());
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("SHUTDOWN"));
	}

	@Test
	public void getJavaProxy() throws Exception {
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true)) {
			// Y3 names a new oref ("s0") and passes a constructor argument count, followed by type
			// and value pairs.
			assertEquals(list("Y3", U, U), client.call("Y3", 0, "s0", SAMPLE, 0));
			assertEquals(list("Y3", U, U), client.call("Y3", 0, "s1", SAMPLE, 1, "%Integer", 5));
			assertEquals(list("Y3", U, U), client.call("Y3", 0, "s2", SAMPLE, 2, "%Integer", 6, "%String", "six"));
			assertEquals(list("Y1", "%Integer", 0), client.call("Y1", 0, "s0", "getcount"));
			assertEquals(list("Y1", "%Integer", 5), client.call("Y1", 0, "s1", "getcount"));
			assertEquals(list("Y1", "%String", "six"), client.call("Y1", 0, "s2", "getname"));
		}
	}

	@Test
	public void executeMethod() throws Exception {
		int released;
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true)) {
			client.call("Y3", 0, "s", SAMPLE, 2, "%Integer", 10, "%String", "n");
			// Count -1 passes untyped arguments and lets the gateway pick the method; count 2
			// passes type and value pairs, with the same result.
			assertEquals(list("Y1", "%Integer", 13, U, U, U, U), client.call("Y1", 0, "s", "add", -1, 1, 2));
			assertEquals(list("Y1", "%Integer", 13, U, U, U, U), client.call("Y1", 0, "s", "add", 2, "%Integer", 1, "%Integer", 2));
			assertEquals(list("Y1", "%String", "abab", U, U, U), client.call("Y1", 0, SAMPLE, "twice", -1, "ab"));
			assertEquals(list("Y1", "%Integer", 3, U, U, U), client.call("Y1", 0, "s", "size", 1, "%String", "abc"));
			assertEquals(list("Y1", "%Integer", 4, U, U, U), client.call("Y1", 0, "s", "size", 1, "%Integer", 4));
			// The array goes as its type "[I", then its length 3, then the three elements; list
			// results start with their size.
			assertEquals(list("Y1", "%ListOfDataTypes", 3, 0, 1, 4, U, U), client.call("Y1", 0, "s", "squares", -1, "[I", 3, 7, 7, 7));
			assertEquals(list("Y1", "%ListOfDataTypes", 2, "a", "n", U, U), client.call("Y1", 0, "s", "names", -1));
			// The returned object becomes the oref that GatewayClient hands out first on this
			// connection, "1@" plus the class name.
			assertEquals(list("Y1", SAMPLE, "1@" + SAMPLE, U, U, U), client.call("Y1", 0, "s", "newChild", -1, 3));
			assertEquals(list("Y1", "%Integer", 3, U, U, U), client.call("Y1", 0, "s", "countOf", -1, "1@" + SAMPLE));
			// A list of objects holds both a new oref ("2@…") and the existing name "s".
			assertEquals(list("Y1", "%ListOfObjects", 2, "2@" + SAMPLE, "s", U, U), client.call("Y1", 0, "s", "pair", -1));
			assertEquals(list("Y1", null, null, U, U), client.call("Y1", 0, "s", "none", -1));
			assertEquals(list("Y1", U, "out:z\n", "err:z\n"), client.call("Y1", 0, SAMPLE, "print", -1, "z"));
			assertEquals(list("Y1"), client.call("Y1", 0, "s", "setcount", 8));
			assertEquals(list("Y1", "%Integer", 8), client.call("Y1", 0, "s", "getcount"));
			// freeing an oref runs its destruct callback
			released = (Integer) client.call("Y1", 0, SAMPLE, "released", -1).get(2);
			assertEquals(list("YR"), client.call("YR", "1@" + SAMPLE, "release"));
			assertEquals(list("Y1", "%Integer", released + 1, U, U), client.call("Y1", 1, "1@" + SAMPLE, SAMPLE, "released", -1));
		}
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true)) {		// and not again when that connection ended
			assertEquals(list("Y1", "%Integer", released + 1, U, U), client.call("Y1", 0, SAMPLE, "released", -1));
		}
	}

	@Test
	public void connectionsAtOnceGetTheirOwnOutput() throws Exception {
		// Two connections open at the same time must each receive only what their own call
		// printed.
		try (GatewayClient a = new GatewayClient(GatewayClient.sharedPort(), true);
				GatewayClient b = new GatewayClient(GatewayClient.sharedPort(), true)) {
			assertEquals(list("Y1", U, "out:a\n", "err:a\n"), a.call("Y1", 0, SAMPLE, "print", -1, "a"));
			assertEquals(list("Y1", U, "out:b\n", "err:b\n"), b.call("Y1", 0, SAMPLE, "print", -1, "b"));
		}
	}

	@Test
	public void fetchAndSendObject() throws Exception {
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true)) {
			client.call("Y3", 0, "s", SAMPLE, 1, "%Integer", 1);
			client.call("Y3", 0, "c", SAMPLE, 1, "%Integer", 2);
			// YS sets three properties on "s", including the oref "c" and a one-item list holding
			// "c".
			assertEquals(list("YS"), client.call("YS", 0, "s", 3, "name", "nm", "child", "c", "children", "other", 1, "c"));
			// Each property of the YF reply comes as its name, a kind and a value. Here the kinds
			// are 0 for a plain value, 1 for an oref and 2 for a list, which adds its type, size
			// and items.
			assertEquals(list("YF", 5, "count", 0, 1, "name", 0, "nm", "child", 1, "c", "children", 2, "%ListOfObjects", 1, "c", "grade", 0, "B"),
					client.call("YF", 0, "s"));
			assertEquals(list("YF", 5, "count", 0, 2, "name", 0, null, "child", 0, null, "children", 0, null, "grade", 0, "B"), client.call("YF", 0, "c"));
			assertEquals(list("Y1", "%Integer", 2, U, U, U), client.call("Y1", 0, "s", "countOf", -1, "c"));
		}
		// Without unicode, strings travel in the locale's charset, so é must survive both ways as
		// ISO-8859-1.
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true, false, "ISO-8859-1")) {
			client.call("Y3", 0, "s", SAMPLE, 2, "%Integer", 1, "%String", "caf\u00e9");
			assertEquals(list("YF", 5, "count", 0, 1, "name", 0, "caf\u00e9", "child", 0, null, "children", 0, null, "grade", 0, "B"),
					client.call("YF", 0, "s"));
			assertEquals(list("Y1", "%String", "\u00e9\u00e9", U, U, U), client.call("Y1", 0, SAMPLE, "twice", -1, "\u00e9"));
		}
	}

	@Test
	public void availableAndGeneratedClasses() throws Exception {
		String jar = jar("ja"), adder;
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true)) {
			// YC lists the classes in a jar: their count, then their names.
			assertEquals(list("YC", 2, "ja.Adder", "ja.Part"), client.call("YC", jar));
			assertEquals(list("Y2"), client.call("Y2", SAMPLE, 0, 0));
			String text = client.classes.get(SAMPLE);
			assertTrue(text, text.startsWith("Class " + SAMPLE + " Extends %RegisteredObject [ JavaClass = \"" + SAMPLE + "\""));
			assertTrue(text, text.contains("Method %OnNew(p1 As %Integer, p2 As %String) [ Java = \"" + SAMPLE + "\" ]\n"));
			assertTrue(text, text.contains("Method add(p1 As %Integer, p2 As %Integer) As %Integer [ Java = \"add\" ]\n"));
			assertTrue(text, text.contains("ClassMethod twice(p1 As %String) As %String [ Java = \"twice\" ]\n"));
			assertTrue(text, text.contains("Method names() As %ListOfDataTypes [ Java = \"names\" ]\n"));
			assertTrue(text, text.contains("Method newChild(p1 As %Integer) As " + SAMPLE + " [ Java = \"newChild\" ]\n"));
			// Only Sample's text was sent, since at level 0 the java.* classes it uses are not
			// followed.
			assertEquals(1, client.classes.size());		// java.* classes are not followed at level 0
			// With these arguments only ja.Adder is expected to be added, not ja.Part.
			assertEquals(list("Y2"), client.call("Y2", jar, 0, 1, "ja.P"));
			assertEquals(Arrays.asList(SAMPLE, "ja.Adder").toString(), new TreeSet<String>(client.classes.keySet()).toString());
			adder = client.classes.get("ja.Adder");
		}
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true)) {
			// a class the remote server holds in its current form is not sent again, but the classes it uses are
			client.timestamps.put("ja.Adder", adder.replaceAll("(?s).*JavaTimestamp = \"([^\"]*)\".*", "$1"));
			assertEquals(list("Y2"), client.call("Y2", "ja.Adder", 0, 0));
			assertEquals("[ja.Part]", client.classes.keySet().toString());
			assertTrue(client.classes.get("ja.Part").contains("Method name() As %String [ Java = \"name\" ]\n"));
		}
	}

	@Test
	public void loadClassesAndClassPath() throws Exception {
		String jarB = jar("jb"), jarC = jar("jc"), jarD = jar("jd");
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true)) {
			// Before YP adds jarB, YZ cannot load jb.Adder and answers Y5.
			assertEquals("Y5", client.call("YZ", "jb.Adder").get(0));
			assertEquals(list("YP"), client.call("YP", 1, jarB));
			assertEquals(list("YZ"), client.call("YZ", "jb.Adder"));
			assertEquals(list("YW"), client.call("YW", "jb.Part"));
			// Here the jar is given in the Y2 message itself, and both jd classes are sent.
			assertEquals(list("Y2"), client.call("Y2", "jd.Adder", 1, jarD, 0));
			assertEquals("[jd.Adder, jd.Part]", new TreeSet<String>(client.classes.keySet()).toString());
		}
		// A class path sent with CONNECT makes jc classes usable on this connection without YP.
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true, jarC)) {
			assertEquals(list("Y3", U, U), client.call("Y3", 0, "a", "jc.Adder", -1));
			assertEquals(list("Y1", "%Integer", 5, U, U, U, U), client.call("Y1", 0, "a", "add", -1, 2, 3));
			assertEquals(list("Y1", "jc.Part", "1@jc.Part", U, U), client.call("Y1", 0, "a", "part", -1));
			assertEquals(list("Y1", "%String", "part", U, U), client.call("Y1", 0, "1@jc.Part", "name", -1));
		}
	}

	@Test
	public void pingAndServiceCall() throws Exception {
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true)) {
			assertEquals(list("YQ"), client.call("YQ"));
			// YK passes bytes to the nested class Sample$Reverse, and the reply carries the bytes
			// it returns.
			List<Object> reply = client.call("YK", SAMPLE + "$Reverse", new byte[] {1, 2, 3});
			assertEquals("YK", reply.get(0));
			assertEquals("[3, 2, 1]", Arrays.toString((byte[]) reply.get(1)));
		}
	}

	@Test
	public void failingCallRaisesAndServingGoesOn() throws Exception {
		try (GatewayClient client = new GatewayClient(GatewayClient.sharedPort(), true)) {
			client.call("Y3", 0, "s", SAMPLE, 0);
			// A thrown exception comes back as Y5 with its stack trace text.
			List<Object> reply = client.call("Y1", 0, "s", "fail", -1);
			assertEquals("Y5", reply.get(0));
			assertTrue((String) reply.get(1), ((String) reply.get(1)).startsWith("java.lang.IllegalStateException: boom\n\tat " + SAMPLE + ".fail("));
			reply = client.call("Y1", 0, "s", "nothing", -1);
			assertEquals(list("Y5"), reply.subList(0, 1));
			assertTrue((String) reply.get(1), ((String) reply.get(1)).contains("Member not found: nothing"));
			// After both errors, the same connection still serves calls.
			assertEquals(list("Y1", "%Integer", 3, U, U, U, U), client.call("Y1", 0, "s", "add", -1, 1, 2));
		}
	}
}
