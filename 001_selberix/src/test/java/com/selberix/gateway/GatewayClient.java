package com.selberix.gateway;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: plays the remote server on one connection to a JavaGateway that runs in a JVM of its own,
 * started with the README's command. A message is written as its header ("Y1") followed by its items.
 */
public class GatewayClient implements Closeable {

	private static int sharedPort;

	public final Socket socket;
	public final InStream in;
	public final OutStream out;
	public final List<Object> connectReply;
	/** The timestamps that GET_TIMESTAMP (YT) is answered with, by remote class name; none means out of date. */
	public final Map<String, String> timestamps = new HashMap<String, String>();
	/** The class texts received by LOAD_COS_CLASS (YL), by Java class name. */
	public final Map<String, String> classes = new HashMap<String, String>();
	private int orefCount;

	/**
	 * Connects and sends CONNECT.
	 * @param captureOutput whether the gateway sends back what called methods print
	 * @param classPath class path entries sent with CONNECT
	 */
	public GatewayClient(int port, boolean captureOutput, String... classPath) throws Exception {
		this(port, captureOutput, true, "UTF-8", classPath);
	}

	/**
	 * @param unicode whether strings go as UTF-8; if not, in the charset that the locale names
	 */
	public GatewayClient(int port, boolean captureOutput, boolean unicode, String locale, String... classPath) throws Exception {
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		out = new OutStream(socket.getOutputStream(), null);
		in = new InStream(socket.getInputStream(), null);
		ConnectionInfo connectionInfo = new ConnectionInfo(JavaGateway.PROTOCOL_VERSION, locale, unicode);
		out.wire.setConnectionInfo(connectionInfo);
		in.wire.setConnectionInfo(connectionInfo);
		List<Object> connect = new ArrayList<Object>(Arrays.<Object>asList("Y0", -1, unicode ? 1 : 0, locale, "1234", "", classPath.length));
		connect.addAll(Arrays.asList(classPath));
		connect.addAll(Arrays.<Object>asList(!captureOutput, false, 7));
		connectReply = call(connect.toArray());
	}

	/** A gateway shared by the tests of this JVM, started on first use. */
	public static synchronized int sharedPort() throws Exception {
		if (sharedPort == 0) {
			int port = freePort();
			final Process gateway = startGateway(port);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					gateway.destroy();
				}
			});
			sharedPort = port;
		}
		return sharedPort;
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** Starts JavaGateway with the README's JVM flags and this JVM's class path (its output goes to a file in the
	 * temporary directory), and waits until it accepts connections. */
	public static Process startGateway(int port, String... moreArgs) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.net=ALL-UNNAMED", "-Djava.system.class.loader=com.selberix.gateway.GatewayClassLoader",
				"-cp", System.getProperty("java.class.path"), "com.selberix.gateway.JavaGateway", String.valueOf(port)));
		command.addAll(Arrays.asList(moreArgs));
		File log = new File(System.getProperty("java.io.tmpdir"), "javagateway-" + port + ".out");
		Process gateway = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; ; i++) {
			try {
				new Socket(InetAddress.getLoopbackAddress(), port).close();
				return gateway;
			} catch (IOException e) {
				if (i == 100 || !gateway.isAlive())
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Sends a message and returns the reply (its header, then its items), answering the exchanges
	 * the gateway starts in between: new orefs (Y9), timestamps (YT) and class texts (YL).
	 */
	public List<Object> call(Object... message) throws Exception {
		send(message);
		while (true) {
			List<Object> reply = receive();
			if (reply.get(0).equals("Y9")) {
				Object[] orefs = new Object[(Integer) reply.get(1) + 1];
				orefs[0] = "Y9";
				for (int i = 1; i < orefs.length; i++)
					orefs[i] = ++orefCount + "@" + reply.get(2);
				send(orefs);
			} else if (reply.get(0).equals("YT")) {
				send("YT", timestamps.get(reply.get(1)));
			} else if (reply.get(0).equals("YL")) {
				StringBuilder text = new StringBuilder();
				for (Object chunk : reply.subList(4, reply.size()))
					text.append(chunk);
				classes.put((String) reply.get(1), text.toString());
			} else
				return reply;
		}
	}

	public void send(Object... message) throws Exception {
		out.wire.writeHeader(((String) message[0]).getBytes("ISO-8859-1"));
		for (int i = 1; i < message.length; i++)
			out.wire.add(message[i]);
		out.send(0);
	}

	public List<Object> receive() throws Exception {
		in.readHeader();
		List<Object> reply = new ArrayList<Object>();
		reply.add(in.wire.getHeader());
		while (in.wire.hasMore())
			reply.add(in.wire.next());
		return reply;
	}

	/** Sends DISCONNECT unless the socket is closed already. */
	public void close() throws IOException {
		try {
			if (!socket.isClosed())
				call("Y4");
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			socket.close();
		}
	}
}
