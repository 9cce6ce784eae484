package com.selberix.gateway;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps Java type names to the type names of the remote server and back.
 */
class TypeMap {

	private static final Object[][] DATA_TYPES = {
		{int.class, "%Integer"}, {Integer.class, "%Integer"},
		{long.class, "%BigInt"}, {Long.class, "%BigInt"},
		{short.class, "%SmallInt"}, {Short.class, "%SmallInt"},
		{byte.class, "%TinyInt"}, {Byte.class, "%TinyInt"},
		{double.class, "%Double"}, {Double.class, "%Double"},
		{float.class, "%Float"}, {Float.class, "%Float"},
		{boolean.class, "%Boolean"}, {Boolean.class, "%Boolean"},
		{char.class, "%Char"}, {Character.class, "%Char"},
		{String.class, "%String"},
		{java.sql.Date.class, "%Date"},
		{java.sql.Time.class, "%Time"},
		{java.sql.Timestamp.class, "%TimeStamp"}
	};

	private static final String[] JMS_MESSAGES = {"javax.jms.Message", "javax.jms.TextMessage", "javax.jms.BytesMessage",
		"javax.jms.MapMessage", "javax.jms.ObjectMessage", "javax.jms.StreamMessage"};

	private static final String[] INITIAL_EXCLUSIONS = {"java.lang.Object", "java.lang.Class", "java.lang.reflect.",
		"sun.", "com.sun.", "jdk."};

	private static Map<String, String> cacheTypes;
	private static Map<String, Class> javaClasses;

	/**
	 * @return the remote type names by Java type name
	 */
	static synchronized Map<String, String> getCacheTypes() {
		if (cacheTypes == null) {
			cacheTypes = new HashMap<String, String>();
			javaClasses = new HashMap<String, Class>();
			for (int i = 0; i < DATA_TYPES.length; i++) {
				Class type = (Class) DATA_TYPES[i][0];
				String cosType = (String) DATA_TYPES[i][1];
				cacheTypes.put(type.getName(), cosType);
				cacheTypes.put(Array.newInstance(type, 0).getClass().getName(), "%ListOfDataTypes");
				if (!javaClasses.containsKey(cosType))		// the primitive comes first
					javaClasses.put(cosType, type);
			}
			for (int i = 0; i < JMS_MESSAGES.length; i++)
				cacheTypes.put(JMS_MESSAGES[i], getCacheClassName(JMS_MESSAGES[i]));
			cacheTypes.put("[B", "%GlobalBinaryStream");			// byte and char arrays go as streams
			cacheTypes.put("[C", "%GlobalCharacterStream");
			cacheTypes.put("[Ljava.lang.Object;", "%ListOfObjects");
			javaClasses.put("%GlobalBinaryStream", byte[].class);
			javaClasses.put("%GlobalCharacterStream", char[].class);
		}
		return cacheTypes;
	}

	/**
	 * @param cosType a remote type name
	 * @return the Java class of a remote type, or null if it is none of the known ones
	 */
	static Class getJavaClass(String cosType) {
		getCacheTypes();
		return javaClasses.get(cosType);
	}

	/**
	 * @param javaTypeName a Java type name, as Class.getName() gives it
	 * @return true for the types that go by value: primitives, their wrappers, String and the java.sql date and time types
	 */
	static boolean isJavaDataType(String javaTypeName) {
		for (int i = 0; i < DATA_TYPES.length; i++)
			if (((Class) DATA_TYPES[i][0]).getName().equals(javaTypeName))
				return true;
		return false;
	}

	/**
	 * @param javaClassName a Java class name
	 * @return the name of the remote proxy class for it
	 */
	static String getCacheClassName(String javaClassName) {
		return javaClassName.replace('$', '.');
	}

	/**
	 * @return a new list of the class name prefixes that class generation skips
	 */
	static List<String> getInitialExclusions() {
		return new ArrayList<String>(Arrays.asList(INITIAL_EXCLUSIONS));
	}
}
