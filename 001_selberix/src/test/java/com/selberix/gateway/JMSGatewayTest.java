/*
 * Starts JMSGateway in a daemon thread of this JVM and talks to it through GatewayClient, the way
 * the remote server would. Proxy calls create an ActiveMQ connection on an in-VM, non-persistent
 * broker, then a session, a queue, a producer and a consumer. A text message and a map message are
 * sent, and the YG receive call must return them in order. The test then checks that YG times out
 * on an empty queue and fails for an unknown consumer.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Drives a JMSGateway, started by its main, through a socket as the remote server does, with an embedded ActiveMQ broker.
 */
public class JMSGatewayTest {

	@Test
	public void sendsAndGetsMessages() throws Exception {
		final int port = GatewayClient.freePort();
		final File log = File.createTempFile("jmsgateway", ".log");
		log.deleteOnExit();
		// The thread is a daemon, so a gateway that never returns does not keep the test JVM
		// alive.
		Thread server = new Thread() {
			public void run() {
				try {
					JMSGateway.main(new String[] {String.valueOf(port), log.getPath(), "0", "127.0.0.1"});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();
		GatewayClient client = null;
		// Connecting is retried up to 51 times, 100 ms apart, until the gateway accepts
		// connections.
		for (int i = 0; client == null; i++) {
			try {
				client = new GatewayClient(port, false);
			} catch (IOException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
		client.socket.setSoTimeout(20000);

		client.call("Y3", 0, "f", "org.apache.activemq.ActiveMQConnectionFactory", 1,
				"%String", "vm://jmsxslt?broker.persistent=false&broker.useJmx=false");
		Object connection = client.call("Y1", 0, "f", "createConnection", 0).get(2);
		client.call("Y1", 0, connection, "start", -1);
		// Typed arguments pick the createSession(boolean, int) overload; in JMS, 1 is
		// AUTO_ACKNOWLEDGE.
		Object session = client.call("Y1", 0, connection, "createSession", 2, "%Boolean", false, "%Integer", 1).get(2);
		Object queue = client.call("Y1", 0, session, "createQueue", -1, "jobs").get(2);
		Object producer = client.call("Y1", 0, session, "createProducer", -1, queue).get(2);
		Object consumer = client.call("Y1", 0, session, "createConsumer", 1, "javax.jms.Destination", queue).get(2);
		Object text = client.call("Y1", 0, session, "createTextMessage", 1, "%String", "hello").get(2);
		client.call("Y1", 0, producer, "send", 1, "javax.jms.Message", text);
		Object map = client.call("Y1", 0, session, "createMapMessage", -1).get(2);
		client.call("Y1", 0, map, "setString", -1, "city", "Oslo");
		client.call("Y1", 0, producer, "send", 1, "javax.jms.Message", map);

		// YG waits up to 5000 ms and replies with the message's interface name and an oref, which
		// later Y1 calls use.
		List<Object> reply = client.call("YG", 0, consumer, 5000);
		assertEquals(Arrays.asList("YG", "javax.jms.TextMessage"), reply.subList(0, 2));
		assertEquals(Arrays.asList("Y1", "%String", "hello"), client.call("Y1", 0, reply.get(2), "getText", -1).subList(0, 3));
		reply = client.call("YG", 0, consumer, 5000);
		assertEquals(Arrays.asList("YG", "javax.jms.MapMessage"), reply.subList(0, 2));
		assertEquals("Oslo", client.call("Y1", 0, reply.get(2), "getString", -1, "city").get(2));

		long start = System.currentTimeMillis();
		// On an empty queue, YG waits the full 300 ms and then replies with javax.jms.Message and
		// a null oref.
		assertEquals(Arrays.asList("YG", "javax.jms.Message", null), client.call("YG", 0, consumer, 300));
		assertTrue(System.currentTimeMillis() - start >= 300);
		// A consumer name the gateway does not know is answered with the error header Y5.
		assertEquals("Y5", client.call("YG", 0, "no consumer", 10).get(0));
		client.call("Y1", 0, connection, "close", -1);
		client.close();
	}
}
