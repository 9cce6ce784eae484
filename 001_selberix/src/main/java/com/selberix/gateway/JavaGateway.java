package com.selberix.gateway;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * This is the main class for the Java Gateway back end, and it extends Java's Thread class. It performs the
 * work that results from requests initiated via the Cache' Java Gateway, which you can use to access and
 * execute Java API calls from Cache'.
 */
public class JavaGateway extends Thread {

	static final int PROTOCOL_VERSION = 0;

	static final byte[] MESSAGE_CONNECT = {'Y', '0'};
	static final byte[] MESSAGE_EXECUTE_METHOD = {'Y', '1'};
	static final byte[] MESSAGE_GENERATE_CLASSES = {'Y', '2'};
	static final byte[] MESSAGE_GET_JAVA_PROXY = {'Y', '3'};
	static final byte[] MESSAGE_DISCONNECT = {'Y', '4'};
	static final byte[] MESSAGE_EXCEPTION_RAISED = {'Y', '5'};
	static final byte[] MESSAGE_SHUTDOWN = {'Y', '6'};
	static final byte[] MESSAGE_JAVA_OBJECT_CREATED = {'Y', '9'};
	static final byte[] MESSAGE_GET_AVAILABLE_CLASSES = {'Y', 'C'};
	static final byte[] MESSAGE_JMS_GET_MESSAGE = {'Y', 'G'};
	static final byte[] MESSAGE_LOAD_COS_CLASS = {'Y', 'L'};
	static final byte[] MESSAGE_JMS_MESSAGE_ALERT = {'Y', 'N'};
	static final byte[] MESSAGE_GET_TIMESTAMP = {'Y', 'T'};
	static final byte[] MESSAGE_LOAD_JAVA_CLASS = {'Y', 'Z'};
	static final byte[] MESSAGE_LOAD_JAVA_CLASS_SYNCH = {'Y', 'W'};
	static final byte[] MESSAGE_ADD_TO_CURRENT_CLASSPATH = {'Y', 'P'};
	static final byte[] MESSAGE_PING = {'Y', 'Q'};
	static final byte[] MESSAGE_FETCH_OBJECT = {'Y', 'F'};
	static final byte[] MESSAGE_SEND_OBJECT = {'Y', 'S'};
	static final byte[] MESSAGE_SERVICE_CALL = {'Y', 'K'};
	static final byte[] MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK = {'Y', 'R'};

	public static final byte[] MESSAGE_JDBC_GATEWAY = {'Y', 'M'};
	public static final byte[] MESSAGE_XSLT = {'Y', 'X'};


	static final int CONNECT = 0;
	static final int EXECUTE_METHOD = 1;
	static final int GENERATE_CLASSES = 2;
	static final int GET_JAVA_PROXY = 3;
	static final int DISCONNECT = 4;
	static final int EXCEPTION_RAISED = 5;
	static final int SHUTDOWN = 6;
	static final int JAVA_OBJECT_CREATED = 9;
	static final int GET_AVAILABLE_CLASSES = 19;
	static final int FETCH_OBJECT = 22;
	static final int JMS_GET_MESSAGE = 23;
	static final int GET_TIMESTAMP = 36;
	static final int XSLT_REQUEST = 40;
	static final int LOAD_JAVA_CLASS = 42;
	static final int LOAD_JAVA_CLASS_SYNCH = 39;
	static final int ADD_TO_CURRENT_CLASSPATH = 32;
	static final int PING = 33;
	static final int SERVICE_CALL = 27;
	static final int LOAD_COS_CLASS = 28;
	static final int JDBC_GATEWAY_MESSAGE = 29;
	static final int REGISTER_ON_DESTRUCT_CALLBACK = 34;
	static final int SEND_OBJECT = 35;

	static final int FIND_ANY = 0;
	static final int FIND_CONSTRUCTOR = 1;

	static Map<String, String> cacheTypes;

	private boolean overloadHasReturnValue = false;

	Map<Object, Method> onDestructRegistry;
	private JGPrintStream outputRedirect;
	private JGPrintStream errorRedirect;
	private boolean disableOutputRedirect;
	private ConnectionInfo connectionInfo;
	private List<String> exclusions;
	String cacheJobNumber = "-1";

	LogFileStream logFile = null;
	InStream inMessage = null;
	OutStream outMessage = null;

	Socket socket = null;
	int protocolVersion;
	int port;
	Map<String, String> alreadyGenerated;
	Map<String, Object> orefRegistry;
	Map<String, String> orefToClassMap;

	Map<String, Method> serviceMethods = new HashMap<String, Method>();
	Map<String, Object> services = new HashMap<String, Object>();

	private com.selberix.jdbcgateway.JDBCGateway jdbcGateway = null;
	private static com.selberix.xsltgateway.XSLTGateway xsltGateway = null;

	static Map<String, Map<String, Object>> calledCache = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());
	static Map<String, Method[]> allMethods = Collections.synchronizedMap(new HashMap<String, Method[]>());
	static Map<String, Constructor[]> allConstructors = Collections.synchronizedMap(new HashMap<String, Constructor[]>());

	static int systemClassLevel = 0;

	static {
		cacheTypes = TypeMap.getCacheTypes();
	}

	/**
	 * Creates a gateway back end that serves the given socket, optionally logging to a log file.
	 * @param sock Socket for connecting
	 * @param portNumber Port Number
	 * @param log Log File
	 * @throws Exception Thrown if an Exception occurs
	 */
	JavaGateway(Socket sock, int portNumber, LogFileStream log) throws Exception {
		socket = sock;
		port = portNumber;
		alreadyGenerated = new HashMap<String, String>();
		orefRegistry = new HashMap<String, Object>();
		orefToClassMap = new HashMap<String, String>();
		logFile = log;
		outMessage = new OutStream(socket.getOutputStream(), logFile);
		inMessage = new InStream(socket.getInputStream(), logFile);
		disableOutputRedirect = false;
	}

	/**
	 * Creates a gateway without a socket connection.
	 * @throws Exception Thrown if an Exception occurs
	 */
	JavaGateway() throws Exception {
		alreadyGenerated = new HashMap<String, String>();
		orefRegistry = new HashMap<String, Object>();
		orefToClassMap = new HashMap<String, String>();
	}

	/**
	 * Clean up before terminating - release all references to objects
	 */
	private void cleanUp() throws Exception {
		if (jdbcGateway != null)
			jdbcGateway.closeAll();
		inMessage = null;
		outMessage = null;
		if (onDestructRegistry != null && onDestructRegistry.size() > 0)
			clearDestructRegistry();
		if (orefRegistry != null) {
			orefRegistry.clear();
			orefRegistry = null;
		}
		if (orefToClassMap != null) {
			orefToClassMap.clear();
			orefToClassMap = null;
		}
		if (alreadyGenerated != null) {
			alreadyGenerated.clear();
			alreadyGenerated = null;
		}
		if (exclusions != null) {
			exclusions.clear();
			exclusions = null;
		}
		if (!disableOutputRedirect)
			JGPrintStream.capture(null, null);
		if (outputRedirect != null) {
			outputRedirect.close();
			outputRedirect = null;
		}
		if (errorRedirect != null) {
			errorRedirect.close();
			errorRedirect = null;
		}
	}

	/**
	 * This is the entry point to the Java Gateway back end
	 */
	public static void main(String args[]) throws Exception {
		int port = getPortNumber(args);
		LogFileStream logFile = getLogFile(args);
		String host = getHost(args);

		try {
			ServerSocket serverSocket = new ServerSocket();
			if (System.getProperty("os.name").startsWith("Windows")) {
				serverSocket.setReuseAddress(false);
			} else {
				serverSocket.setReuseAddress(true);
			}

			DriverManager.getLoginTimeout();

			serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port), 50);

			while (true) {
				Socket sock = serverSocket.accept();

				sock.setTcpNoDelay(true);
				new JavaGateway(sock, port, logFile).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new GatewayException("[Java Gateway] Communication link failure: " + e.getMessage());
		}
	}

	static int getPortNumber(String[] args) throws GatewayException {
		if (args.length == 0)
			throw new GatewayException("Port number must be supplied as the first command line argument");
		return Integer.parseInt(args[0]);
	}

	static LogFileStream getLogFile(String[] args) throws Exception {
		if (args.length > 1) {
			if (args.length == 2) {
				return new LogFileStream(args[1]);
			} else if (args.length >= 3) {
				// user supplies level of system class dependencies
				systemClassLevel = Integer.parseInt(args[2]);
				return new LogFileStream(args[1]);
			}
		}

		return null;
	}

	static String getHost(String[] args) {
		if (args.length > 3) {
			return args[3];
		}

		return new String("127.0.0.1");
	}

	/**
	 * This method is called when the Java Gateway back end thread is started. All work carried out
	 * by the Gateway begins here.
	 */
	public synchronized void run() {
		run(false);
	}

	public synchronized void run(boolean allowUnknownMessage) {
		int messageType;

		try {
			while (true) {
				try {
					messageType = inMessage.readHeader();
				} catch (Exception e) {
					String message = e.getMessage();
					if (message.equals("Server closed communication device") || message.equals("Connection reset")) {
						socket.close();
						cleanUp();
						return;
					} else
						throw new GatewayException(e.getMessage());
				}

				if (processMessage(messageType, allowUnknownMessage))		// true for disconnect and unknown messages (provided allowUnknownMessage is true)
					break;										// break out of loop
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				socket.close();
				cleanUp();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 *
	 * @param messageType the message type read from the header
	 * @return boolean If method should be ended: disconnect and unknown messages return true. Unknown messages only if {@code allowUnknownMessage} is true
	 * @throws Throwable if processing the message fails
	 */
	boolean processMessage(int messageType, boolean allowUnknownMessage) throws Throwable {
		switch (messageType) {
			case EXECUTE_METHOD:
				executeMethod();
				break;
			case GENERATE_CLASSES:
				generateClasses();
				break;
			case GET_JAVA_PROXY:
				callConstructor();
				break;
			case CONNECT:
				connect();
				break;
			case DISCONNECT:
				disconnect();
				return true;
			case SHUTDOWN:
				shutdown();
				break;
			case GET_AVAILABLE_CLASSES:
				getAvailableClasses();
				break;
			case FETCH_OBJECT:
				fetchObject();
				break;
			case JMS_GET_MESSAGE:
				((JMSGateway) this).getJMSMessage();
				break;
			case XSLT_REQUEST:
				xsltRequest();
				break;
			case LOAD_JAVA_CLASS_SYNCH:
				loadJavaClassSynch();
				break;
			case LOAD_JAVA_CLASS:
				loadJavaClass();
				break;
			case ADD_TO_CURRENT_CLASSPATH:
				addToCurrentClasspath();
				break;
			case PING:
				ping();
				break;
			case JDBC_GATEWAY_MESSAGE:
				getJDBCGatewayMessage();
				break;
			case SERVICE_CALL:
				serviceCall();
				break;
			case REGISTER_ON_DESTRUCT_CALLBACK:
				registerOnDestructCallback();
				break;
			case SEND_OBJECT:
				sendObject();
				break;
			default:
				if(allowUnknownMessage) {
					return true;
				} else {
					throw new GatewayException("Unknown Message: " + messageType);
				}
		}
		return false;
	}

	private void shutdown() throws Exception {
		if (logFile != null) logFile.logApi(" >> SHUTDOWN << ");
		socket.close();
		System.exit(0);
	}

	private void disconnect() throws Exception {
		if (logFile != null) logFile.logApi(" >> DISCONNECT");
		if (!disableOutputRedirect) {
			System.setOut(System.out);
			System.setErr(System.err);
		}
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_DISCONNECT);
		outMessage.send(0);
		if (logFile != null) logFile.logApi(" << DISCONNECT");
		socket.close();
		cleanUp();
	}

	private void connect() throws Exception {
		try {
			orefRegistry.clear();
			orefToClassMap.clear();
			protocolVersion = SysListProxy.getInteger(inMessage.wire);						// read protocol version
			boolean isUnicodeServer = SysListProxy.getInteger(inMessage.wire) == 1;			// read remote string encoding
			String serverLocale = SysListProxy.readServerEncoding(inMessage.wire);
			cacheJobNumber = SysListProxy.getString(inMessage.wire);
			SysListProxy.getString(inMessage.wire);										// not used
			setAdditionalClassPath(null);
			disableOutputRedirect = SysListProxy.getBoolean(inMessage.wire);
			setRedirect();
			SysListProxy.getBoolean(inMessage.wire);									// not used
			int dbsrvProtocolVersion = SysListProxy.getInteger(inMessage.wire);
			if (logFile != null) logFile.logApi(" >> CONNECT");
			if (protocolVersion < 0) protocolVersion = PROTOCOL_VERSION;
			connectionInfo = new ConnectionInfo(protocolVersion, serverLocale, isUnicodeServer);
			inMessage.wire.setConnectionInfo(connectionInfo);
			outMessage.wire.setConnectionInfo(connectionInfo);
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_CONNECT);
			SysListProxy.setInteger(outMessage.wire, protocolVersion);
			SysListProxy.setInteger(outMessage.wire, dbsrvProtocolVersion);
			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << CONNECT");
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void registerOnDestructCallback() throws Exception {
		try {
			String oref = SysListProxy.getString(inMessage.wire);
			String methodName = SysListProxy.getString(inMessage.wire);
			if (logFile != null) logFile.logApi(" >> REGISTER_ON_DESTRUCT_CALLBACK");
			Object jo = orefRegistry.get(oref);
			if (jo == null) throw new GatewayException("Unable to register destruct callback - no matching object was found");
			Method method = jo.getClass().getMethod(methodName);
			if (onDestructRegistry == null) onDestructRegistry = new HashMap<Object, Method>();
			onDestructRegistry.put(jo, method);
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK);
			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << REGISTER_ON_DESTRUCT_CALLBACK");
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void clearDestructRegistry() throws Exception {
		for(Object object : onDestructRegistry.keySet()) {
			Method method = onDestructRegistry.get(object);
			method.invoke(object);
		}
	}

	private void setAdditionalClassPath(String currentJarFile) throws Exception {
		String pathName;
		int pathCount = SysListProxy.getInteger(inMessage.wire);

		if (pathCount == 0 && currentJarFile == null) return;

		URL[] classPath = new URL[pathCount];
		URLClassLoader systemLoader = (URLClassLoader)ClassLoader.getSystemClassLoader();
		Method addToPath = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
		addToPath.setAccessible(true);
		for(int i = 0; i < pathCount; i++) {
			pathName = SysListProxy.getString(inMessage.wire);
			classPath[i] = new File(pathName).toURI().toURL();		// use toURI first to convert name from weird characters
			addToPath.invoke(systemLoader, classPath[i]);
		}

		// also add the given jar file itself to the class path
		if (currentJarFile != null) {
			URL [] currentJarPath = new URL[1];
			currentJarPath[0] = new File(currentJarFile).toURI().toURL();
			addToPath.invoke(systemLoader, currentJarPath[0]);
		}
	}

	private synchronized void getAvailableClasses() throws Exception {
		try {
			String name = SysListProxy.getString(inMessage.wire);
			if (logFile != null) logFile.logApi(" >> GET_AVAILABLE_CLASSES: " + name);
			String[] classes = new String[0];

			if (name != null && !name.equals(""))
				classes = getClassNamesFromJar(name);

			SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_AVAILABLE_CLASSES);
			SysListProxy.setInteger(outMessage.wire, classes.length);


			for (int i = 0; i < classes.length; i++)
				SysListProxy.setString(outMessage.wire, classes[i]);

			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << GET_AVAILABLE_CLASSES");
		} catch (Throwable e) {
			processException(e);
		}
	}

	private synchronized void generateClasses() throws Exception {
		try {
			String className = SysListProxy.getString(inMessage.wire);
			if (className.endsWith(".jar"))
				setAdditionalClassPath(className);
			else
				setAdditionalClassPath(null);

			exclusions = TypeMap.getInitialExclusions();
			int ceCount = SysListProxy.getInteger(inMessage.wire);
			for (int i = 0; i < ceCount; i++)
				exclusions.add(SysListProxy.getString(inMessage.wire));
			if (logFile != null) logFile.logApi(" >> GENERATE_CLASSES: " + className);
			if (className.endsWith(".jar"))
				generateJar(className);
			else
				new Generator(this).generate(className);
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_GENERATE_CLASSES);
			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << GENERATE_CLASSES");
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void generateJar(String jarFileName) throws Throwable {
		String[] classes = getClassNamesFromJar(jarFileName);
		Generator generator = new Generator(this);
		for (int i = 0; i < classes.length; i++)
			generator.generate(classes[i]);
	}

	/**
	 * Update the orefRegistry for the first {@code count} orefs as sent by Cache
	 * @param count number of Cache-orefs send to Java
	 * @throws Throwable failure
	 */
	void updateOrefRegistry(int count) throws Throwable {
		String oref;
		Object obj;
		Method method;
		for(int i = 0; i < count; i++) {
			oref = SysListProxy.getString(inMessage.wire);
			if (onDestructRegistry != null && onDestructRegistry.size() > 0) {
				obj = orefRegistry.get(oref);
				method = onDestructRegistry.remove(obj);
				if (method != null)
					method.invoke(obj);
			}
			orefRegistry.remove(oref);
		}
	}

	/**
	 * Method to find the given member (method, constructor or field) in the class. Global cache stores found members per class name and member name
	 * @param className Name of class of the member to find
	 * @param methodName Name of the member to find
	 * @param whatToLookFor hint what to search for - FIND_CONSTRUCTOR searches ONLY for the constructor, default searches for methods and fields
	 * @return the member found or a ArrayList with the methods or constructors matching the methodName
	 */
	private Object findMember(String className, String methodName, int whatToLookFor) throws Throwable {
		// lookup cache
		Map<String, Object> methodMap = calledCache.get(className);
		if (methodMap != null) {
			Object member = methodMap.get(methodName);
			if (member != null)
				return member;
		} else {
			methodMap = Collections.synchronizedMap(new HashMap<String, Object>());
			calledCache.put(className, methodMap);
		}

		// class or method were not in cache, have to find them
		Class clazz = loadClass(className);
		if  (clazz == null) throw new GatewayException("Class not found: " + className);

		if (whatToLookFor == FIND_CONSTRUCTOR || className.equals(methodName)){
			// look for the (or a) constructor:
			Constructor[] constructors = allConstructors.get(className);
			if (constructors == null) {
				// get All the constructors
				constructors = clazz.getConstructors();
				allConstructors.put(className, constructors);
			}

			if (constructors == null || constructors.length == 0) {
				throw new GatewayException("Constructor not found: " + className);
			} else if (constructors.length == 1) {
				methodMap.put(methodName, constructors[0]);
				return constructors[0];
			} else {
				List<Constructor> constructorList = new ArrayList<Constructor>(constructors.length);
				for (int i = 0; i < constructors.length; i++)
					constructorList.add(constructors[i]);
				methodMap.put(methodName, constructorList);
				return constructorList;
			}
		} else {
			// look for a method or a field with the given name
			Method[] methods = allMethods.get(className);
			if (methods == null) {
				// get all the methods of the class as array
				methods = clazz.getMethods();
				allMethods.put(className, methods);
			}

			List<Method> methodArray = new ArrayList<Method>();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(methodName)) {
					methodArray.add(methods[i]);
				}
			}

			if (methodArray.size() == 1) {
				methodMap.put(methodName, methodArray.get(0));
				return methodArray.get(0);
			} else if (methodArray.size() > 1) {
				methodMap.put(methodName, methodArray);
				return methodArray;
			} else {
				if (methodName.startsWith("get") || methodName.startsWith("set")) {
					Field field = clazz.getField(methodName.substring(3, methodName.length()));
					methodMap.put(methodName, field);
					return field;
				} else throw new GatewayException("Member not found: " + methodName);
			}
		}
	}

	/**
	 * Execute a method and write the result into the outMessage.
	 */
	private void executeMethod() throws Throwable {
		try {
			int closedProxyCount = SysListProxy.getInteger(inMessage.wire);			// number of orefs that got garbage collected
			if(closedProxyCount > 0)
				updateOrefRegistry(closedProxyCount);								// update the orefRegistry to free up space

			String oref = SysListProxy.getString(inMessage.wire);
			String methodName = SysListProxy.getString(inMessage.wire);

			if (logFile != null)
				logFile.logApi(" >> EXECUTE_METHOD: " + methodName);

			String className = orefToClassMap.get(oref);
			if (className == null) className = oref;

			Object jo = orefRegistry.get(oref);
			Class loadedClass = loadClass(className);
			Class joClass = null;
			String joClassName = null;

			if(jo != null) {
				joClass = jo.getClass();
				joClassName = joClass.getName();
			}

			Object member;
			if (jo != null && !className.equals(joClassName) && joClassName.indexOf("$") == -1 &&
					Modifier.isPublic(joClass.getModifiers()) && !joClass.isAssignableFrom(loadedClass) &&
					!loadedClass.isAssignableFrom(joClass)) {
				// the registered object is of an unrelated public class, so look the member up in that class
				member = findMember(joClassName, methodName, FIND_ANY);
			} else {
				member = findMember(className, methodName, FIND_ANY);			// normal case: try to find and execute the method in the original class
			}

			if (member instanceof Method) {							// AN INSTANCE METHOD - THIS IS THE MAIN CASE
				executeInstanceMethod((Method) member, methodName, oref, jo);

			} else if (member instanceof Constructor) {				// A CONSTRUCTOR
				executeConstructor((Constructor) member, oref);

			} else if (member instanceof Field) {					// a Field
				Object javaObject = orefRegistry.get(oref);
				SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);
				if(methodName.startsWith("get"))
					marshalReturnValue(((Field)member).getType(), ((Field)member).get(javaObject));
				else if(methodName.startsWith("set"))
					executeSetter((Field) member, javaObject);


			} else if (member instanceof ArrayList) {				// OVERLOADED METHOD OR CONSTRUCTOR
				executeOverloadedMethod(methodName, oref);
			}

			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << EXECUTE_METHOD");
		} catch (Throwable e) {
			processException(e);
		}
	}
	
	/**
	 * Execute a method and write the result into the outMessage.
	 */
	void executeInstanceMethod(Method method, String methodName, String oref, Object javaObject) throws Throwable {
		if (javaObject == null && !Modifier.isStatic(method.getModifiers()))
			throw new Exception("Corresponding Java object not found: make sure you called a constructor");
		// read header of the parameters-message
		int cardinality = SysListProxy.getInteger(inMessage.wire);

		Object ret;
		Class[] parameterTypes = null;
		if (cardinality == -1) {
			// take the parameter types from the method signature
			parameterTypes = method.getParameterTypes();
			cardinality = parameterTypes.length;
		}
		Object[] args = null;
		if (cardinality == 0) {
			try {
				ret = method.invoke(javaObject);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		} else {
			if (parameterTypes == null)		// the types come with the arguments
				args = unmarshalOverloadParameters(cardinality, new Class[cardinality]);
			else
				args = unmarshalParameters(cardinality, parameterTypes);
			try {
				ret = method.invoke(javaObject, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);

		Class returnType = method.getReturnType();
		if (ret != null && returnType == Object.class && !Proxy.isProxyClass(ret.getClass()))
			returnType = ret.getClass();

		if (!returnType.getName().equals("void"))
			marshalReturnValue(returnType, ret);

		if (args != null) {
			marshalArguments(args);
		}
		redirectOutput();
	}

	/**
	 * Marshalls the given arguments (which were marshalled from Cache') to the outMessage-stream
	 * @param args arguments
	 * @throws java.lang.Throwable If there is a problem with the marshalling
	 */
	private void marshalArguments(Object[] args) throws Throwable {
		String componentType;
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null && args[i].getClass().isArray()) {
				// this is an array
				componentType = args[i].getClass().getComponentType().getName();
				if (TypeMap.isJavaDataType(componentType)) {
					// it is an array of JavaDataType (java.lang.String or other wrapper)
					marshalArray(outMessage.wire, args[i], args[i].getClass().getComponentType().getName());
				} else {
					// it is an array of (foreign) Objects, that cannot be by-val marshalled -> just add an undefined to the end
					SysListProxy.setUndefined(outMessage.wire);
				}
			} else {
				// basic type of object args[i].getClass() -> no corresponding by-val argument to be passed -> just add an undefined to the end
				SysListProxy.setUndefined(outMessage.wire);
			}
		}
	}

	/**
	 * Execute the called method that is overloaded, so there are some methods of this name in the class
	 * @param methodName the name of the method called from Cache
	 * @param oref the oref of the object it is called on
	 */
	private void executeOverloadedMethod(String methodName, String oref) throws Throwable {
		Object javaObject = orefRegistry.get(oref);
		String className = orefToClassMap.get(oref);
		if (className == null) className = oref;

		Class clazz = loadClass(className);

		Object[] args = null;
		Class[] parameterTypes;
		int cardinality = SysListProxy.getInteger(inMessage.wire);
		if (cardinality == -1)
			throw new Exception("Method not found: " + methodName);
		else if (cardinality == 0) {
			parameterTypes = null;
		} else {
			parameterTypes = new Class[cardinality];
			args = unmarshalOverloadParameters(cardinality, parameterTypes);
		}

		if (methodName.equals(className)) {

			// find the right constructor
			Constructor constructor = findConstructor(clazz, parameterTypes, args);

			if (constructor == null) {
				if (parameterTypes != null)
					throw new Exception("No mathching constructor found; parameters: " + parameterTypes);
				// the standard call of a default constructor will only be done if no constructor-arguments are passed!!
				try {
					javaObject = clazz.newInstance();
				} catch (InstantiationException e) {
					throw e.getCause();
				}
			} else
				try {
					javaObject = constructor.newInstance(args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}

			if (oref != null && !oref.contains("@%Library"))
				orefRegistry.put(oref, javaObject);
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_JAVA_PROXY);

		} else {

			SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);


			Class returnType = null;
			overloadHasReturnValue = false;

			Method method = findMethod(clazz, methodName, parameterTypes, args);
			if (method == null)
				throw new Exception("Method not found: " + methodName + " parameters: " + parameterTypes);

			if (javaObject == null && !Modifier.isStatic(method.getModifiers()))
				throw new Exception("Corresponding Java object not found: make sure you called a constructor");

			Object ret;
			try {
				ret = method.invoke(javaObject, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			returnType = method.getReturnType();

			if (ret != null && returnType == Object.class && !Proxy.isProxyClass(ret.getClass()))
				returnType = ret.getClass();

			if (!returnType.getName().equals("void")) {
				marshalReturnValue(returnType, ret);
			} else if (overloadHasReturnValue) {
				// if any of the the methods have a return value, make sure that each one returns something
				SysListProxy.setUndefined(outMessage.wire);
			}

			if (args != null) {
				marshalArguments(args);
			}
		}
		redirectOutput();
	}

	/**
	 * Find the constructor corresponding to the parameters (using an array of Class {@code parameterTypes}) and maybe using the actual arguments {@code args}
	 * @param clazz the class of the constructor
	 * @param parameterTypes a array of classes, that contains the paramer-types of the called constructor
	 * @param args the actual arguments of the constructor (could be used to compare a correspondent constructor if parameterTypes is not enough
	 * @return the constructor 
	 * @throws Exception if the parameter types are ambiguous
	 */
	private Constructor findConstructor(Class<?> clazz, Class[] parameterTypes, Object[] args) throws Exception {
		try {
			if (parameterTypes == null)
				return clazz.getConstructor();
		} catch (NoSuchMethodException e) {										// no default constructor
			return null;
		}
		try {
			return clazz.getConstructor(parameterTypes);
		} catch (NoSuchMethodException e) {										// no constructor with correct types found
			Constructor[] constructors = allConstructors.get(clazz.getName());
			if (constructors == null) {
				// get All the constructors
				constructors = clazz.getConstructors();
				allConstructors.put(clazz.getName(), constructors);
			}
			List<Constructor> allMatchingConstructors = new ArrayList<Constructor>();
			for (int i = 0; i < constructors.length; i++) {
				int matches = 0;
				Class[] types = constructors[i].getParameterTypes();
				if (types.length == parameterTypes.length) {
					// constructor matches the number of parameters, so check whether there can be a match
					for (int j = 0; j < parameterTypes.length; j++) {
						if (compareTypes(parameterTypes[j], types[j]))
							matches++;
					}
					if (matches == parameterTypes.length)
						allMatchingConstructors.add(constructors[i]);
				}
			}
			if (allMatchingConstructors.isEmpty())
				return null;
			else if (allMatchingConstructors.size() == 1) {
				Constructor constructor = allMatchingConstructors.get(0);
				Class[] types = constructor.getParameterTypes();
				for (int i = 0; i < types.length; i++) {
					if (args[i].getClass() != types[i]) {
						args[i] = recastArgument(args[i], types[i]);
					}
				}
				return constructor;
			} else {
				throw new Exception("Constructor not found: ambiguous parameter types");
			}
		}
	}

	/**
	 * Find the correct method among all the overloaded methods by making speculative comparisons with the passed arguments
	 * @param clazz the class of the method
	 * @param methodName the name of the called method
	 * @param parameterTypes the speculative parameter-types
	 * @param args the actual argument-values
	 * @return the found method
	 * @throws Exception if the parameters are ambiguous
	 */
	private Method findMethod(Class<?> clazz, String methodName, Class[] parameterTypes, Object[] args) throws Exception {
		Method method = null;
		try {
			method = clazz.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			// no method with the correct parameters found, search among all methods
		}
		int parameterCount = 0;
		if (parameterTypes != null) parameterCount = parameterTypes.length;
		Method[] methods = allMethods.get(clazz.getName());
		if (methods == null) {
			// get all the methods of the class as array
			methods = clazz.getMethods();
			allMethods.put(clazz.getName(), methods);
		}
		List<Method> possibleMatches = new ArrayList<Method>();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				if (!methods[i].getReturnType().getName().equals("void")) {
					overloadHasReturnValue = true; //at least one method of the overloaded has a return value, so each one has to provide one
				}
				if (methods[i].getParameterTypes().length == parameterCount) {
					possibleMatches.add(methods[i]);
				}
			}
		}
		if (method != null) {
			return method;
		} else if (possibleMatches.isEmpty()) {
			return null;
		} else {
			List<Method> allMatchingMethods = new ArrayList<Method>();
			for (int i = 0; i < possibleMatches.size(); i++) {
				int matches = 0;
				Class[] types = possibleMatches.get(i).getParameterTypes();
				for (int j = 0; j < parameterCount; j++) {
					if (compareTypes(parameterTypes[j], types[j]))
						matches++;
				}
				if (matches == parameterCount) {
					allMatchingMethods.add(possibleMatches.get(i));
				}
			}
			possibleMatches.clear();
			if (allMatchingMethods.isEmpty()) {
				return null;
			} else if (allMatchingMethods.size() == 1) {
				method = allMatchingMethods.get(0);
				Class[] types = method.getParameterTypes();
				for (int i = 0; i < types.length; i++) {
					if (types[i] != Object.class && args[i].getClass() != types[i]) {
						// only the basic types have to be recast, all other (foreign) types are already the types of the actual arguments
						args[i] = recastArgument(args[i], types[i]);
					}
				}
				return method;
			} else {
				throw new Exception("Multiple matches found for overloaded method: " + methodName);
			}
		}
	}

	/**
	 * Recast the argument from being a basic type in Java to the corresponding argument-type of the method-signature 
	 * @param arg the argument to be recast
	 * @param type the type of the argument in the method-signature
	 * @return the recast object (or the original object if not appropriate)
	 * @throws Exception if a class name can not be loaded
	 */
	private Object recastArgument(Object arg, Class<?> type) throws Exception {
		Class<?> argClass = arg.getClass();
		if (type.isAssignableFrom(argClass)) {
			// the type is already correct
			return arg;
		} else if (arg.getClass() == Integer.class) {
			// an argument unmarshalled as Integer can be converted to the other number types
			int i = ((Integer) arg).intValue();
			if (type == Short.class || type == short.class)
				return new Short((short) i);
			else if (type == Long.class || type == long.class)
				return new Long(i);
			else if (type == Float.class || type == float.class)
				return new Float(i);
			else if (type == Double.class || type == double.class)
				return new Double(i);
			else if (type == String.class)
				return arg.toString();
			else if (type == Boolean.class || type == Boolean.TYPE) {
				if (i == 0) return false;
					else return true;
			}
		} else if (type == Class.class) {
			return loadClass((String) arg); // turns a String into a class
		}
		return arg;
	}

	/**
	 * Compare two types and see if the guessedType can match (a supertype-instance can always match)
	 * @param guessedType the type of the argument
	 * @param actualType the type in the signature
	 * @return true if the types match (or are convertable to each other)
	 */
	private boolean compareTypes(Class guessedType, Class<?> actualType) {
		if (actualType.isAssignableFrom(guessedType)) {
			return true;
		} else if (guessedType == Integer.TYPE && (
				actualType == Long.TYPE ||
						actualType == Float.TYPE ||
						actualType == Double.TYPE ||
						actualType == Integer.class ||
						actualType == Short.TYPE ||
						actualType == Short.class ||
						actualType == Long.class ||
						actualType == Float.class ||
						actualType == Double.class ||
						actualType == String.class ||
						actualType == Boolean.TYPE ||
						actualType == Boolean.class ||
						actualType == Object.class    )) {
			return true;
		} else if (guessedType == String.class && actualType == Class.class) {
			// a class name can be passed for a Class parameter
			return true;
		}
		return false;
	}

	/**
	 * Execute the called constructor
	 * @param constructor the constructor that should be called
	 * @param oref oref of the created object: the Java object will be put into the orefRegistry with the oref as key
	 * @throws Throwable if an error occurs while marshalling or unmarshalling
	 */
	private void executeConstructor(Constructor constructor, String oref) throws Throwable {
		Object javaObject;
		Object[] args;

		int cardinality = SysListProxy.getInteger(inMessage.wire);

		if (cardinality == -1) {
			//read the data-type specifications from the method signature
			Class[] parameterTypes;
			parameterTypes = constructor.getParameterTypes();
			cardinality = parameterTypes.length;
			args = unmarshalParameters(cardinality, parameterTypes);
		} else {
			//or read the type-specifications from the stream
			Class[] parameterTypes = new Class[cardinality];
			args = unmarshalOverloadParameters(cardinality, parameterTypes);
		}

		try {
			javaObject = constructor.newInstance(args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}

		SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_JAVA_PROXY);
		if ((oref != null) && !oref.contains("@%Library")) {
			orefRegistry.put(oref, javaObject);
		}

		redirectOutput();
	}

	/**
	 * Execute a setter method (setting a value to a field of a Java object)
	 * @param field the field, the setField-method
	 * @param javaObject the javaObject, on which the setter-method is called
	 */
	private void executeSetter(Field field, Object javaObject) throws Exception {
		field.set(javaObject, unmarshalParameter(field.getType()));
	}

	private void callConstructor() throws Throwable {
		try {
			int closedProxyCount = SysListProxy.getInteger(inMessage.wire);
			if(closedProxyCount > 0)
				updateOrefRegistry(closedProxyCount);
			String oref = SysListProxy.getString(inMessage.wire);
			String className = SysListProxy.getString(inMessage.wire);
			if (logFile != null) logFile.logApi(" >> CALL_JAVA_CONSTRUCTOR");
			Object member = findMember(className, className, FIND_CONSTRUCTOR);
			// put the oref into the oref-class-map: oref is needed to address the object in the Cache gateway, className to securely access the object on the method-level
			orefToClassMap.put(oref, className);

			if (member instanceof Constructor) {														// A SINGLE CONSTRUCTOR FOUND
				executeConstructor((Constructor) member, oref);
			} else if (member instanceof ArrayList) {												// OVERLOADED CONSTRUCTOR
				executeOverloadedMethod(className, oref);
			} else
				throw new GatewayException("Constructor not found");

			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << CALL_JAVA_CONSTRUCTOR");
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Find the class with the given className, or an inner class of it
	 * @param className name of the class
	 * @return the Class of the name
	 * @throws ClassNotFoundException if no class or inner class could be found
	 */
	Class loadClass(String className) throws ClassNotFoundException {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// Cache stream class names map to byte and char arrays
			if (className.equals("%GlobalBinaryStream") || className.equals("%Library.GlobalBinaryStream"))
				return Class.forName("[B");
			else if (className.equals("%GlobalCharacterStream") || className.equals("%Library.GlobalCharacterStream"))
				return Class.forName("[C");
			else {
				// search for the class as inner class, if a class with the originally class name can not be found
				int i = className.lastIndexOf('.');
				if (i == -1) throw ex;
				className = className.substring(0, i) + "$" + className.substring(i + 1, className.length());
				try {
					return Class.forName(className);
				} catch (ClassNotFoundException e) {
					throw ex;
				}
			}
		}
	}

	private void ping() throws Throwable {
		try {
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_PING);
			outMessage.send(0);
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void addToCurrentClasspath() throws Throwable {
		try {
			if (logFile != null) logFile.logApi(" >> ADD_TO_CURRENT_CLASSPATH");
			setAdditionalClassPath(null);
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_ADD_TO_CURRENT_CLASSPATH);
			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << ADD_TO_CURRENT_CLASSPATH");
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void loadJavaClassSynch() throws Throwable {
		try {
			String className = SysListProxy.getString(inMessage.wire);
			if (logFile != null) logFile.logApi(" >> LOAD_JAVA_CLASS_SYNCH: " + className);
			synchronized (DriverManager.class) {
				Class.forName(className);
			}
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_LOAD_JAVA_CLASS_SYNCH);
			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << LOAD_JAVA_CLASS_SYNCH");
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void loadJavaClass() throws Throwable {
		try {
			String className = SysListProxy.getString(inMessage.wire);
			if (logFile != null) logFile.logApi(" >> LOAD_JAVA_CLASS: " + className);
			Class.forName(className);
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_LOAD_JAVA_CLASS);
			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << LOAD_JAVA_CLASS");
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void marshalArray(Object wire, Object ret, String javaType) throws Exception {
		String orefs[];

		if (ret == null) {
			SysListProxy.setString(wire, "%ListOfDataTypes");
			SysListProxy.setInteger(wire, -1);
			return;
		}

		int length = Array.getLength(ret);
		String componentType = ret.getClass().getComponentType().getName();
		if (!componentType.equals("java.lang.Object")) // use the actual component type unless the array is an Object[]
			javaType = componentType;

		if (TypeMap.isJavaDataType(javaType)) {
			if (javaType.equals("byte"))
				SysListProxy.setString(wire, "%GlobalBinaryStream");  // Cache does not know byte
			else if (javaType.equals("char"))
				SysListProxy.setString(wire, "%GlobalCharacterStream"); // Cache does not know char
			else
				SysListProxy.setString(wire, "%ListOfDataTypes");
			SysListProxy.setInteger(wire, length);
		}

		if (javaType.equals("java.lang.String")) {
			String arr[] = (String[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setString(wire, arr[i]);

		} else if (javaType.equals("int")) {
			int arr[] = (int[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setInteger(wire, arr[i]);

		} else if (javaType.equals("java.lang.Integer")) {
			Integer arr[] = (Integer[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setIntegerWrapper(wire, arr[i]);

		} else if (javaType.equals("double")) {
			double arr[] = (double[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setDouble(wire, arr[i]);

		} else if (javaType.equals("java.lang.Double")) {
			Double arr[] = (Double[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setDoubleWrapper(wire, arr[i]);

		} else if (javaType.equals("float")) {
			float arr[] = (float[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setFloat(wire, arr[i]);

		} else if (javaType.equals("java.lang.Float")) {
			Float arr[] = (Float[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setFloatWrapper(wire, arr[i]);

		} else if (javaType.equals("boolean")) {
			boolean arr[] = (boolean[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setBoolean(wire, arr[i]);

		} else if (javaType.equals("java.lang.Boolean")) {
			Boolean arr[] = (Boolean[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setBooleanWrapper(wire, arr[i]);

		} else if (javaType.equals("long")) {
			long arr[] = (long[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setLong(wire, arr[i]);

		} else if (javaType.equals("java.lang.Long")) {
			Long arr[] = (Long[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setLongWrapper(wire, arr[i]);

		} else if (javaType.equals("short")) {
			short arr[] = (short[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setShort(wire, arr[i]);

		} else if (javaType.equals("java.lang.Short")) {
			Short array[] = (Short[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setShortWrapper(wire, array[i]);

		} else if (javaType.equals("java.sql.Date")) {
			Date array[] = (Date[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setSQLDate(wire, array[i]);

		} else if (javaType.equals("java.sql.Time")) {
			Time array[] = (Time[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setSQLTime(wire, array[i]);

		} else if (javaType.equals("java.sql.Timestamp")) {
			Timestamp array[] = (Timestamp[]) ret;
			for (int i = 0; i < length; i++)
				SysListProxy.setSQLTimestamp(wire, array[i]);

		} else if (javaType.equals("byte")) {
			SysListProxy.concatenate(wire, (byte[]) ret);
		} else if (javaType.equals("char")) {
			SysListProxy.concatenate(wire, (new String((char[]) ret)).getBytes());
		} else if (TypeMap.isJavaDataType(javaType)) {
			throw new GatewayException("Unsupported base array type: " + javaType);
		} else {

			orefs = getOrefs(javaType, ret, length);

			if (wire == outMessage.wire)
				SysListProxy.writeHeader(wire, MESSAGE_EXECUTE_METHOD);
			SysListProxy.setString(wire, "%ListOfObjects");
			SysListProxy.setInteger(wire, length);
			for (int i = 0; i < length; i++)
				SysListProxy.setString(wire, orefs[i]);

		}
	}

	private Object unmarshalArray(Class baseClass) throws Exception {
		int len;
		String javaType = SysListProxy.getString(inMessage.wire);							// read java type of elements

		if (javaType.equals("other")) javaType = baseClass.getName();   // reset as typed array for single dimension
		len = SysListProxy.getInteger(inMessage.wire);									// read length of the list to be retrieved

		if (len == -1) return null;

		if (!javaType.equals("byte") && !javaType.equals("char"))            // otherwise the array class name gives the element type
			javaType = loadClass(javaType).getComponentType().getName();

		if (javaType.equals("java.lang.String")) {
			String x[] = new String[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getString(inMessage.wire);
			return x;

		} else if (javaType.equals("int")) {
			int x[] = new int[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getInteger(inMessage.wire);
			return x;

		} else if (javaType.equals("java.lang.Integer")) {
			Integer x[] = new Integer[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getIntegerWrapper(inMessage.wire);
			return x;

		} else if (javaType.equals("double")) {
			double x[] = new double[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getDouble(inMessage.wire);
			return x;

		} else if (javaType.equals("java.lang.Double")) {
			Double x[] = new Double[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getDoubleWrapper(inMessage.wire);
			return x;

		} else if (javaType.equals("float")) {
			float x[] = new float[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getFloat(inMessage.wire);
			return x;

		} else if (javaType.equals("java.lang.Float")) {
			Float x[] = new Float[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getFloatWrapper(inMessage.wire);
			return x;

		} else if (javaType.equals("boolean")) {
			boolean x[] = new boolean[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getBoolean(inMessage.wire);
			return x;

		} else if (javaType.equals("java.lang.Boolean")) {
			Boolean x[] = new Boolean[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getBooleanWrapper(inMessage.wire);
			return x;

		} else if (javaType.equals("long")) {
			long x[] = new long[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getLong(inMessage.wire);
			return x;

		} else if (javaType.equals("java.lang.Long")) {
			Long x[] = new Long[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getLongWrapper(inMessage.wire);
			return x;

		} else if (javaType.equals("short")) {
			short x[] = new short[len];
			for (int i = 0; i < len; i++)
				x[i] = SysListProxy.getShort(inMessage.wire);
			return x;

		} else if (javaType.equals("java.lang.Short")) {
			Short array[] = new Short[len];
			for (int i = 0; i < len; i++)
				array[i] = SysListProxy.getShortWrapper(inMessage.wire);
			return array;

		} else if (javaType.equals("java.sql.Date")) {
			Date array[] = new Date[len];
			for (int i = 0; i < len; i++)
				array[i] = SysListProxy.getSQLDate(inMessage.wire);
			return array;

		} else if (javaType.equals("java.sql.Time")) {
			Time array[] = new Time[len];
			for (int i = 0; i < len; i++)
				array[i] = SysListProxy.getSQLTime(inMessage.wire);
			return array;

		} else if (javaType.equals("java.sql.Timestamp")) {
			Timestamp array[] = new Timestamp[len];
			for (int i = 0; i < len; i++)
				array[i] = SysListProxy.getSQLTimestamp(inMessage.wire);
			return array;

		} else if (javaType.equals("byte")) {
			if (len == 0) return null;
			return SysListProxy.getByteArray(inMessage.wire, len);
		} else if (javaType.equals("char")) {
			if (len == 0) return null;
			return (new String(SysListProxy.getByteArray(inMessage.wire, len))).toCharArray();
		} else if (TypeMap.isJavaDataType(javaType)) {
			throw new GatewayException("Unsupported base array type: " + javaType);
		} else {
			Object x = Array.newInstance(loadClass(javaType), len);
			for (int i = 0; i < len; i++)
				Array.set(x, i, orefRegistry.get(SysListProxy.getString(inMessage.wire)));
			return x;
		}
	}

	/**
	 * Look up the object in the orefRegistry.
	 * @param javaObject Java Object
	 * @return The oref of the object, or null if it is not registered
	 */
	private String orefRegistryLookup(Object javaObject) {
		for (String key : orefRegistry.keySet()) {
			if (orefRegistry.get(key) == javaObject)
				return key;
		}
		return null;
	}

	/**
	 * Return the oref list for a list of Java objects. The oref list will contain orefs for objects for which
	 * orefs do not already exist.
	 */
	private String[] getOrefs(String javaType, Object ret, int length) throws Exception {
		int i, j = 0;
		String[] orefs = new String[length];
		List<Object> tempList = new ArrayList<Object>();
		Object javaObject;
		String oref;

		for (i = 0; i < length; i++) {
			javaObject = Array.get(ret, i);
			oref = orefRegistryLookup(javaObject);
			if (oref != null) {
				orefs[i] = oref;
			} else
				tempList.add(javaObject);
		}

		if (tempList.isEmpty()) return orefs;

		SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_OBJECT_CREATED);
		SysListProxy.setInteger(outMessage.wire, tempList.size());
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(javaType));			// get Cache class name to be constructed
		outMessage.send(0);
		inMessage.readHeader();
		for (i = 0; i < tempList.size(); i++) {
			oref = SysListProxy.getString(inMessage.wire);
			if (oref != null && !oref.contains("@%Library")) {
				orefRegistry.put(oref, tempList.get(i)); // put it into the registry to be used later
				orefToClassMap.put(oref, javaType); // also relate this oref to its (Java) class
			}
			while (orefs[j] != null)		// the place of the next object that had no oref
				j++;
			orefs[j++] = oref;
		}
		return orefs;
	}

	/**
	 * Get the oref corresponding to the javaObject.
	 */
	private String getOref(String javaType, Object javaObject) throws Exception {
		String oref = orefRegistryLookup(javaObject);
		if (oref != null)
			return oref;
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_OBJECT_CREATED);
		SysListProxy.setInteger(outMessage.wire, 1);
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(javaType));
		outMessage.send(0);
		inMessage.readHeader();
		oref = SysListProxy.getString(inMessage.wire);

		if (oref != null && !oref.contains("@%Library")) {
			orefRegistry.put(oref, javaObject);
			orefToClassMap.put(oref, javaType);
		}

		SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);
		SysListProxy.setString(outMessage.wire, javaType);
		return oref;
	}

	/**
	 * Catches thrown Exceptions and writes them back to Cache'
	 * @param e The caught Exception Object
	 */
	void processException(Throwable e) throws Exception {
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(bs));
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXCEPTION_RAISED);
			SysListProxy.setString(outMessage.wire, bs.toString());
			outMessage.send(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new GatewayException(e.getMessage());
		}
	}

	/**
	 * Collects the names of the non-primitive types used in the public method signatures of a class.
	 */
	List<String> getDependencies(Class cls) {
		List<String> types = new ArrayList<String>();
		Method m;
		Method[] methods = cls.getMethods();
		for (int i = 0; i < methods.length; i++) {
			m = methods[i];
			if (Modifier.isPublic(m.getModifiers())) {
				addType(m.getReturnType(), types);
				Class args[] = m.getParameterTypes();
				for (int j = 0; j < args.length; j++)
					addType(args[j], types);
			}
		}
		return types;
	}

	private void addType(Class clazz, List<String> types) {

		while (clazz.isArray())
			clazz = clazz.getComponentType();

		if (isPrimitiveOrWrapper(clazz) || clazz == Void.TYPE)
			return;

		String typeName = clazz.getName();

		if (isExcluded(typeName))
			return;

		if (!types.contains(typeName))
			types.add(typeName);
	}

	private boolean isExcluded(String name) {									// Does a "starts with"
		for (int i = 0; i < exclusions.size(); i++)
			if (name.startsWith(exclusions.get(i)))
				return true;
		return false;
	}

	/**
	 * Returns the Date/Time of the last compilation of a class
	 * @param className the fully qualified class name
	 * @param unqualifiedClassName the unqualified class name
	 * @return a string representing the last compiled date/time of the class
	 */
	private String getClassLastCompiled(String className, String unqualifiedClassName) {

		try {
			String path = loadClass(className).getResource(unqualifiedClassName + ".class").getPath();
			String jf[] = path.split("!");  // for JAR files resource path format is: file:\c:\books\books.jar!/Books.class
			if (jf.length > 1)
				path = jf[0].substring(5, jf[0].length());
			return (new Timestamp(new File(path).lastModified())).toString();
		} catch (Exception e) {
			return (new Timestamp(0)).toString();
		}
	}

	/**
	 * Compares the Java class compilation timestamp with the one on the Cache side.
	 * @param className the fully qualified class name
	 * @param unqualifiedClassName the unqualified class name
	 * @return null if the timestamps match, otherwise the timestamp when the class was last compiled
	 */
	String upToDate(String className, String unqualifiedClassName) throws Exception {

		String serverTimestamp;
		String clientTimestamp = getClassLastCompiled(className, unqualifiedClassName);

		SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_TIMESTAMP);
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(className));
		outMessage.send(0);
		if (inMessage.readHeader() != GET_TIMESTAMP)
			throw new GatewayException("Invalid timestamp for class: " + className);

		serverTimestamp = SysListProxy.getString(inMessage.wire);
		if (clientTimestamp.equals(serverTimestamp))
			return null;
		return clientTimestamp;
	}

	private Object[] unmarshalOverloadParameters(int cardinality, Class[] parameters) throws Exception {
		String cosType;
		Class javaType;
		Object[] arguments = new Object[cardinality];
		for (int i = 0; i < cardinality; i++) {
			cosType = SysListProxy.getString(inMessage.wire);
			javaType = TypeMap.getJavaClass(cosType);
			if (javaType == null) {
				// the type was not found, so try to find the class, using the name as classname
				javaType = loadClass(cosType);
			}
			parameters[i] = javaType;
			arguments[i] = unmarshalParameter(javaType);
		}
		return arguments;
	}

	private Object[] unmarshalParameters(int cardinality, Class[] parameters) throws Exception {
		Object[] arguments = new Object[cardinality];
		for (int i = 0; i < cardinality; i++) {
			arguments[i] = unmarshalParameter(parameters[i]);
		}
		return arguments;
	}

	private Object unmarshalParameter(Class javaType) throws Exception {
		if (javaType.isArray()) {	// Array
			return unmarshalArray(javaType);
		} else if (javaType == String.class) {	// String
			return SysListProxy.getString(inMessage.wire);
		} else if (javaType == Integer.TYPE) {	// int
			return SysListProxy.getInteger(inMessage.wire);
		} else if (javaType == Integer.class) {	// int Wrapper
			return SysListProxy.getIntegerWrapper(inMessage.wire);
		} else if (javaType == Long.TYPE) {	// long
			return SysListProxy.getLong(inMessage.wire);
		} else if (javaType == Long.class) {	// long Wrapper
			return SysListProxy.getLongWrapper(inMessage.wire);
		} else if (javaType == Short.TYPE) {	// short
			return SysListProxy.getShort(inMessage.wire);
		} else if (javaType == Short.class) {	// short wrapper
			return SysListProxy.getShortWrapper(inMessage.wire);
		} else if (javaType == Double.TYPE) {	// double
			return SysListProxy.getDouble(inMessage.wire);
		} else if (javaType == Double.class) {	// Double wrapper
			return SysListProxy.getDoubleWrapper(inMessage.wire);
		} else if (javaType == Float.TYPE) {	// float
			return SysListProxy.getFloat(inMessage.wire);
		} else if (javaType == Float.class) {	// float wrapper
			return SysListProxy.getFloatWrapper(inMessage.wire);
		} else if (javaType == Boolean.TYPE) {	// boolean
			return SysListProxy.getBoolean(inMessage.wire);
		} else if (javaType == Boolean.class) {	// boolean wrapper
			return SysListProxy.getBooleanWrapper(inMessage.wire);
		} else if (javaType == Byte.TYPE) {	// byte
			return SysListProxy.getByte(inMessage.wire)[0];
		} else if (javaType == Character.TYPE) {	// char
			return SysListProxy.getString(inMessage.wire).toCharArray()[0];
		} else if (javaType == StringBuffer.class) { // StringBuffer
			return new StringBuffer(SysListProxy.getString(inMessage.wire));
		} else if (javaType == Date.class) {	// java.sql date, time and timestamp
			return SysListProxy.getSQLDate(inMessage.wire);
		} else if (javaType == Time.class) {
			return SysListProxy.getSQLTime(inMessage.wire);
		} else if (javaType == Timestamp.class) {
			return SysListProxy.getSQLTimestamp(inMessage.wire);
		} else {	// foreign class (passed by reference in the RemoteObjects style)
			String oref = SysListProxy.getString(inMessage.wire);
			Object temp = orefRegistry.get(oref);
			if (temp == null)
				return oref;
			else
				return temp;
		}
	}

	private void marshalReturnValue(Class returnType, Object ret) throws Exception {
		String cosType;
		String typeName = returnType.getName();

		if (ret != null && typeName.equals("java.lang.Object") && !Proxy.isProxyClass(ret.getClass()))
			typeName = ret.getClass().getName();

		if (TypeMap.isJavaDataType(typeName)) {
			cosType = cacheTypes.get(typeName);
			SysListProxy.setString(outMessage.wire, cosType);
		}

		if (typeName.equals("int")) { //this one doubles at the and as Integer
			SysListProxy.setIntegerWrapper(outMessage.wire, ((Integer) ret));

		} else if (typeName.equals("double")) { //this one doubles at the and as Double
			SysListProxy.setDoubleWrapper(outMessage.wire, ((Double) ret));

		} else if (typeName.equals("float")) { //this one doubles at the and as Float
			SysListProxy.setFloatWrapper(outMessage.wire, ((Float) ret));

		} else if (typeName.equals("boolean")) { //this one doubles at the and as Boolean
			SysListProxy.setBooleanWrapper(outMessage.wire, ((Boolean) ret));

		} else if (typeName.equals("short")) { //this one doubles at the and as Short
			SysListProxy.setShortWrapper(outMessage.wire, ((Short) ret));

		} else if (typeName.equals("long")) { //this one doubles at the and as Long
			SysListProxy.setLongWrapper(outMessage.wire, ((Long) ret));

		} else if (typeName.equals("java.lang.String")) {
			SysListProxy.setString(outMessage.wire, ((String) ret));

		} else if (typeName.equals("java.lang.Integer")) {
			SysListProxy.setIntegerWrapper(outMessage.wire, ((Integer) ret));

		} else if (typeName.equals("java.lang.Boolean")) {
			SysListProxy.setBooleanWrapper(outMessage.wire, ((Boolean) ret));

		} else if (typeName.equals("java.lang.Double")) {
			SysListProxy.setDoubleWrapper(outMessage.wire, ((Double) ret));

		} else if (typeName.equals("java.lang.Float")) {
			SysListProxy.setFloatWrapper(outMessage.wire, ((Float) ret));

		} else if (typeName.equals("java.lang.Long")) {
			SysListProxy.setLongWrapper(outMessage.wire, ((Long) ret));

		} else if (typeName.equals("java.lang.Short")) {
			SysListProxy.setShortWrapper(outMessage.wire, ((Short) ret));

		} else if (typeName.equals("java.sql.Date")) {
			SysListProxy.setSQLDate(outMessage.wire, (Date) ret);

		} else if (typeName.equals("java.sql.Time")) {
			SysListProxy.setSQLTime(outMessage.wire, (Time) ret);

		} else if (typeName.equals("java.sql.Timestamp")) {
			SysListProxy.setSQLTimestamp(outMessage.wire, (Timestamp) ret);

		} else if (typeName.equals("byte")) {
			byte x[] = new byte[1];
			x[0] = (Byte) ret;
			SysListProxy.setByte(outMessage.wire, x);

		} else if (typeName.equals("char")) {
			SysListProxy.setString(outMessage.wire, (((Character) ret).toString()));

		} else if (returnType.isArray()) {
			marshalArray(outMessage.wire, ret, typeName);

		} else {		// foreign class (passed by reference in the RemoteObjects style)
			if (ret != null && typeName.equals("javax.jms.Message"))
				typeName = JMSGateway.getSpecificMessageType(ret.getClass());
			cosType = cacheTypes.get(typeName);
			SysListProxy.setString(outMessage.wire, cosType);
			if (ret == null)
				SysListProxy.setString(outMessage.wire, null);
			else {
				if (cosType == null || cosType.equals(""))
					cosType = typeName;
				SysListProxy.setString(outMessage.wire, getOref(cosType, ret));
			}
		}
	}

	boolean exclude(String name) {										// Does a "starts with"
		for (int i = 0; i < exclusions.size(); i++)
			if (name.startsWith(exclusions.get(i)))
				return true;
		return false;
	}

	private void getJDBCGatewayMessage() throws Exception {
		if (jdbcGateway == null)
			jdbcGateway = new com.selberix.jdbcgateway.JDBCGateway();
		try {
			com.selberix.jdbcgateway.JDBCGatewayHelper.processMessage(jdbcGateway, inMessage.wire, outMessage, logFile);
		} catch (Throwable e) {
			processException(e);
		}
	}

	void redirectOutput() throws Exception {
		if (!disableOutputRedirect && outputRedirect.wasWrittenTo())
			SysListProxy.setString(outMessage.wire, outputRedirect.getWire());
		else
			SysListProxy.setUndefined(outMessage.wire);
		if (!disableOutputRedirect && errorRedirect.wasWrittenTo())
			SysListProxy.setString(outMessage.wire, errorRedirect.getWire());
		else
			SysListProxy.setUndefined(outMessage.wire);

	}

	void setRedirect() throws Exception {
		if (!disableOutputRedirect) {
			outputRedirect = new JGPrintStream();
			errorRedirect = new JGPrintStream();
			JGPrintStream.capture(outputRedirect, errorRedirect);
		}
	}

	public static boolean isPrimitiveOrWrapper(Class type) {
		if (type.equals(Integer.class) || type.equals(Integer.TYPE) ||
				type.equals(Long.class) || type.equals(Long.TYPE) ||
				type.equals(Short.class) || type.equals(Short.TYPE) ||
				type.equals(Float.class) || type.equals(Float.TYPE) ||
				type.equals(Double.class) || type.equals(Double.TYPE) ||
				type.equals(Character.class) || type.equals(Character.TYPE) ||
				type.equals(Byte.class) || type.equals(Byte.TYPE) ||
				type.equals(Boolean.class) || type.equals(Boolean.TYPE) ||
				type.equals(String.class) ||
				type.equals(Date.class) ||
				type.equals(Time.class) ||
				type.equals(Timestamp.class)) {
			return true;
		}
		return false;
	}

	private static List<Field> getAllFields(Class clazz) {
		List<Field> fields = new ArrayList<Field>();

		Field[] allFields = clazz.getFields();
		for (int i = 0; i < allFields.length; i++) {
			Field field = allFields[i];
			int modifier = field.getModifiers(); 
			if(Modifier.isPublic(modifier) && 
					(!Modifier.isFinal(modifier) || 
					!Modifier.isStatic(modifier) ||
					field.isSynthetic())) // "PUBLIC " statics will be fetched but saving them will not be supported
				fields.add(field);
		}
		return fields;
	}

	private void fetchObject() throws Exception {
		try {
			int closedProxyCount = SysListProxy.getInteger(inMessage.wire);
			if(closedProxyCount > 0)
				updateOrefRegistry(closedProxyCount);
			String oref = SysListProxy.getString(inMessage.wire);
			if (logFile != null)logFile.logApi(" >> FETCH_OBJECT: " + oref);
			Object javaObject = orefRegistry.get(oref);
			List<Field> fields = getAllFields(javaObject.getClass());

			Object tempWire = SysListProxy.createSysList();
			((SysList) tempWire).setConnectionInfo(connectionInfo);
			SysListProxy.writeHeader(tempWire, MESSAGE_FETCH_OBJECT);
			SysListProxy.setInteger(tempWire, fields.size());
			Field field;
			for (int i = 0; i < fields.size(); i++) {
				field = fields.get(i);
				SysListProxy.setString(tempWire, field.getName());
				marshalField(tempWire, field.get(javaObject));
			}
			outMessage.wire = (SysList) tempWire;
			outMessage.send(0);
			if (logFile != null)logFile.logApi(" << FETCH_OBJECT");
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Sets the properties of the given Object
	 */
	private void sendObject() throws Exception {
		try {
			int closedProxyCount = SysListProxy.getInteger(inMessage.wire);
			if(closedProxyCount > 0)
				updateOrefRegistry(closedProxyCount);
			String oref = SysListProxy.getString(inMessage.wire);
			if (logFile != null)logFile.logApi(" >> SEND_OBJECT: " + oref);
			Object javaObject = orefRegistry.get(oref);
			int count = SysListProxy.getInteger(inMessage.wire);
			String name;
			Field field;
			for (int i = 0; i < count; i++) {
				name = SysListProxy.getString(inMessage.wire);
				field = javaObject.getClass().getField(name);
				field.set(javaObject, unmarshalParameter(field.getType()));
			}
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_SEND_OBJECT);
			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << SEND_OBJECT");
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void marshalField(Object wire, Object value) throws Exception {
		if (value == null) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setNull(wire);
			return;
		}
		Class type = value.getClass();
		if (type.isArray()) {
			SysListProxy.setInteger(wire, 2);
			marshalArray(wire, value, type.getName());
			return;
		} else if (type == Integer.TYPE) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setIntegerWrapper(wire, (Integer) value);
		} else if (type == Double.TYPE) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setDoubleWrapper(wire, (Double) value);
		} else if (type == Float.TYPE) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setFloatWrapper(wire, (Float) value);
		} else if (type == Boolean.TYPE) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setBooleanWrapper(wire, (Boolean) value);
		} else if (type == Short.TYPE) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setShortWrapper(wire, (Short) value);
		} else if (type == Long.TYPE) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setLongWrapper(wire, (Long) value);
		} else if (type == String.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setString(wire, (String) value);
		} else if (type == Integer.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setIntegerWrapper(wire, (Integer) value);
		} else if (type == Boolean.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setBooleanWrapper(wire, (Boolean) value);
		} else if (type == Double.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setDoubleWrapper(wire, (Double) value);
		} else if (type == Float.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setFloatWrapper(wire, (Float) value);
		} else if (type == Long.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setLongWrapper(wire, (Long) value);
		} else if (type == Short.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setShortWrapper(wire, (Short) value);
		} else if (type == Date.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setSQLDate(wire, (Date) value);
		} else if (type == Time.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setSQLTime(wire, (Time) value);
		} else if (type == Timestamp.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setSQLTimestamp(wire, (Timestamp) value);
		} else if (type == Byte.class) {
			SysListProxy.setInteger(wire, 0);
			byte x[] = new byte[1];
			x[0] = (Byte) value;
			SysListProxy.setByte(wire, x);
		} else if (type == Character.class) {
			SysListProxy.setInteger(wire, 0);
			SysListProxy.setString(wire, (((Character) value).toString()));
		} else {
			String oref = getOrefShort(value.getClass().getName(), value);
			SysListProxy.setInteger(wire, 1);
			SysListProxy.setString(wire, oref);
		}
	}

	/**
	 * Same as {@link #getOref(String, Object)}, but does NOT send a EXECUTE_METHOD afterwards -> use in fetchObject() etc. 
	 */
	String getOrefShort(String javaType, Object javaObject) throws Exception {
		String oref = orefRegistryLookup(javaObject);
		if (oref != null)
			return oref;
		SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_OBJECT_CREATED);
		SysListProxy.setInteger(outMessage.wire, 1);
		SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(javaType));
		outMessage.send(0);
		inMessage.readHeader();
		oref = SysListProxy.getString(inMessage.wire);
		if (oref != null && !oref.contains("@%Library")) {
			orefRegistry.put(oref, javaObject);
			orefToClassMap.put(oref, javaType);
		}
		return oref;
	}

	/**
	 * Sends the text of a class to Cache'.
	 * If the text is 16000 characters or longer, it is split into chunks of 16000 characters.
	 * @param javaName Java Class Name
	 * @param cosName Cache Class Name
	 * @param text Text of the class
	 */
	void loadCOSClass(String javaName, String cosName, String text) throws Exception {
		try {
			if (logFile != null)logFile.logApi(" >> LOAD COS CLASS");
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_LOAD_COS_CLASS);
			SysListProxy.setString(outMessage.wire, javaName);
			SysListProxy.setString(outMessage.wire, cosName);
			int chunks;

			if (text.length() < 16000) {
				SysListProxy.setInteger(outMessage.wire, 1);
				SysListProxy.setString(outMessage.wire, text);
			}
			else {
				chunks = (text.length() - 1) / 16000;
				SysListProxy.setInteger(outMessage.wire, chunks + 1);

				while (text.length() > 16000) {
					SysListProxy.setString(outMessage.wire, (text.substring(0, 16000)));
					text = text.substring(16000);
				}
				if (text.length() > 0)
					SysListProxy.setString(outMessage.wire, text);
			}
			outMessage.send(0);
			if (logFile != null)logFile.logApi(" << LOAD COS CLASS");
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Get the names of the classes in a jar-file. Fully qualified (like com.something.class)
	 * @param jarFileName Jar file name
	 * @return String Array of the fully qualified class names
	 * @throws Exception if the jar file can not be read
	 */
	private static String[] getClassNamesFromJar(String jarFileName) throws Exception {
		JarInputStream jarFile = new JarInputStream(new FileInputStream(jarFileName));
		JarEntry jarEntry;
		List<String> classNames = new ArrayList<String>();
		String name;
		try {
			while (true) {
				jarEntry = jarFile.getNextJarEntry();
				if (jarEntry == null) {
					break;
				}
				if (jarEntry.isDirectory()) {
					continue;
				}
				name = jarEntry.getName();
				if (!name.endsWith(".class"))
					continue;

				// jar entries are separated with '/', so transform it to dots and delete the '.class'-ending
				name = name.substring(0, name.length() - ".class".length()).replaceAll("/", "\\.");
				classNames.add(name);
			}
		} finally {
			jarFile.close();
		}

		String[] c = new String[classNames.size()];
		classNames.toArray(c);
		return c;
	}

	private void xsltRequest() throws Exception {
		if (xsltGateway == null) {
			xsltGateway = new com.selberix.xsltgateway.XSLTGateway();
			xsltGateway.setErrorListener();
		}
		xsltGateway.processRequest(inMessage, outMessage, logFile);
	}

	private void serviceCall() throws Throwable {
		try {
			String serviceName = SysListProxy.getString(inMessage.wire);
			byte[] arguments = SysListProxy.getByte(inMessage.wire);
			if (logFile != null) logFile.logApi(" >> SERVICE_CALL: " + serviceName);
			Object serviceObject;
			Method service = serviceMethods.get(serviceName);
			if (service == null) {
				Class serviceClass = loadClass(serviceName);
				serviceObject = serviceClass.newInstance();
				services.put(serviceName, serviceObject);
				service = serviceClass.getDeclaredMethod("execute", new Class[] { byte[].class });
				serviceMethods.put(serviceName, service);
			} else {
				serviceObject = services.get(serviceName);
			}
			byte[] result = (byte[]) service.invoke(serviceObject, new Object[] { arguments });
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_SERVICE_CALL);
			SysListProxy.setByte(outMessage.wire, result);
			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << SERVICE_CALL");
		} catch (InvocationTargetException ite) {
			processException(ite.getTargetException());
		} catch (Exception e) {
			processException(e);
		}
	}

}
