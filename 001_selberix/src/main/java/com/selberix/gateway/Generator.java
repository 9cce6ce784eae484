package com.selberix.gateway;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Builds the remote proxy class of a Java class and sends it to the remote server, then does the same for
 * the classes its public signatures use. Each class is sent once per connection, and only if the remote
 * copy is older than the Java class.
 */
class Generator {

	private JavaGateway gateway;

	Generator(JavaGateway gw) {
		gateway = gw;
	}

	/**
	 * Generates the proxy class for the given Java class and its dependencies.
	 * @param className fully qualified Java class name
	 * @throws Throwable if the class can not be loaded or sent
	 */
	void generate(String className) throws Throwable {
		generate(className, 0);
	}

	/**
	 * A class met again along a shorter chain is walked again, so that its dependencies within the level are followed.
	 * @param systemLevel how many system classes (java.*, javax.*) lead to this class from the last other class
	 */
	private void generate(String className, int systemLevel) throws Throwable {
		String walkedLevel = gateway.alreadyGenerated.get(className);
		if (walkedLevel != null && Integer.parseInt(walkedLevel) <= systemLevel || gateway.exclude(className))
			return;
		gateway.alreadyGenerated.put(className, String.valueOf(systemLevel));
		Class cls = gateway.loadClass(className);
		if (!Modifier.isPublic(cls.getModifiers()))
			return;

		String cosName = TypeMap.getCacheClassName(className);
		String timestamp = walkedLevel != null ? null : gateway.upToDate(className, className.substring(className.lastIndexOf('.') + 1));
		if (timestamp != null) {
			if (gateway.logFile != null) gateway.logFile.logApi(" GENERATE: " + className + " as " + cosName);
			gateway.loadCOSClass(className, cosName, getClassText(cls, cosName, timestamp));
		}

		List<String> dependencies = gateway.getDependencies(cls);
		for (int i = 0; i < dependencies.size(); i++) {
			int level = isSystemClass(dependencies.get(i)) ? systemLevel + 1 : 0;
			if (level <= JavaGateway.systemClassLevel)
				generate(dependencies.get(i), level);
		}
	}

	private static boolean isSystemClass(String className) {
		return className.startsWith("java.") || className.startsWith("javax.");
	}

	/**
	 * The class text: one method per public constructor (%OnNew) and public method, typed with the remote type names,
	 * each naming the Java member it calls.
	 */
	private String getClassText(Class cls, String cosName, String timestamp) {
		StringBuilder text = new StringBuilder();
		text.append("Class ").append(cosName).append(" Extends %RegisteredObject [ JavaClass = \"")
				.append(cls.getName()).append("\", JavaTimestamp = \"").append(timestamp).append("\" ]\n{\n");
		Constructor[] constructors = cls.getConstructors();
		for (int i = 0; i < constructors.length; i++)
			appendMethod(text, "Method", "%OnNew", constructors[i].getParameterTypes(), null, cls.getName());
		Method[] methods = cls.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (m.getDeclaringClass() != Object.class)
				appendMethod(text, Modifier.isStatic(m.getModifiers()) ? "ClassMethod" : "Method", m.getName(),
						m.getParameterTypes(), m.getReturnType(), m.getName());
		}
		return text.append("}\n").toString();
	}

	private void appendMethod(StringBuilder text, String kind, String name, Class[] parameterTypes, Class returnType, String javaName) {
		text.append(kind).append(' ').append(name).append('(');
		for (int i = 0; i < parameterTypes.length; i++)
			text.append(i == 0 ? "" : ", ").append("p").append(i + 1).append(" As ").append(getTypeName(parameterTypes[i]));
		text.append(')');
		if (returnType != null && returnType != Void.TYPE)
			text.append(" As ").append(getTypeName(returnType));
		text.append(" [ Java = \"").append(javaName).append("\" ]\n");
	}

	private String getTypeName(Class type) {
		String cosType = JavaGateway.cacheTypes.get(type.getName());
		if (cosType != null)
			return cosType;
		if (type.isArray())
			return "%ListOfObjects";
		return TypeMap.getCacheClassName(type.getName());
	}
}
