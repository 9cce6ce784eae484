package com.selberix.gateway;

import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.SysListProxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * A Java Gateway back end that serves one connection like its parent and also receives JMS messages for it. The caller
 * builds its JMS objects (connection factory, connection, session, queue, producer, consumer, messages) with the
 * ordinary gateway calls, and gets the next message of a consumer with JMS_GET_MESSAGE.
 * <p>
 * JMS_GET_MESSAGE request, after the 'Y','G' header: int n + n orefs that the caller freed (as for EXECUTE_METHOD),
 * string oref of a javax.jms.MessageConsumer, int timeout in milliseconds (0 waits for ever, as in MessageConsumer.receive).
 * <p>
 * Reply, header 'Y','G': the remote type of the message's JMS interface (see {@link #getSpecificMessageType(Class)}),
 * then the message's oref, or null if no message came within the timeout. A message that has no oref yet is first
 * announced with a JAVA_OBJECT_CREATED exchange, as for method results. Errors are answered with EXCEPTION_RAISED.
 */
public class JMSGateway extends JavaGateway {

	JMSGateway(Socket sock, int portNumber, LogFileStream log) throws Exception {
		super(sock, portNumber, log);
	}

	/**
	 * Starts a Java Gateway back end whose connections are served by JMSGateways; same arguments as JavaGateway's
	 */
	public static void main(String args[]) throws Exception {
		int port = getPortNumber(args);
		LogFileStream logFile = getLogFile(args);

		ServerSocket serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName(getHost(args)), port), 50);
		while (true) {
			Socket sock = serverSocket.accept();
			sock.setTcpNoDelay(true);
			new JMSGateway(sock, port, logFile).start();
		}
	}

	/**
	 * The JMS interface that a message class implements
	 * @param messageClass class of a javax.jms.Message
	 * @return the name of its javax.jms message interface, javax.jms.Message if it implements none of them
	 */
	static String getSpecificMessageType(Class messageClass) {
		Class[] types = {TextMessage.class, BytesMessage.class, MapMessage.class, ObjectMessage.class, StreamMessage.class};
		for (int i = 0; i < types.length; i++) {
			if (types[i].isAssignableFrom(messageClass))
				return types[i].getName();
		}
		return Message.class.getName();
	}

	/**
	 * Receives the next message of a consumer and writes it into the outMessage.
	 */
	void getJMSMessage() throws Throwable {
		try {
			int closedProxyCount = SysListProxy.getInteger(inMessage.wire);
			if (closedProxyCount > 0)
				updateOrefRegistry(closedProxyCount);
			String oref = SysListProxy.getString(inMessage.wire);
			int timeout = SysListProxy.getInteger(inMessage.wire);
			if (logFile != null) logFile.logApi(" >> JMS_GET_MESSAGE: " + oref);

			MessageConsumer consumer = (MessageConsumer) orefRegistry.get(oref);
			if (consumer == null)
				throw new GatewayException("Message consumer not found: " + oref);
			Message message = consumer.receive(timeout);

			String javaType = Message.class.getName();
			String messageOref = null;
			if (message != null) {
				javaType = getSpecificMessageType(message.getClass());
				messageOref = getOrefShort(javaType, message);		// before the reply is started: a new oref needs an exchange
			}
			String cosType = cacheTypes.get(javaType);
			if (cosType == null || cosType.equals(""))
				cosType = javaType;
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_JMS_GET_MESSAGE);
			SysListProxy.setString(outMessage.wire, cosType);
			SysListProxy.setString(outMessage.wire, messageOref);
			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << JMS_GET_MESSAGE");
		} catch (Throwable e) {
			processException(e);
		}
	}
}
