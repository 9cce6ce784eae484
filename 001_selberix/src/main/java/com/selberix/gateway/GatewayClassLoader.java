package com.selberix.gateway;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * System class loader for the Java Gateway on Java 9 and later, where the built-in one is no URLClassLoader.
 * Named by -Djava.system.class.loader, it loads the class path itself, so that the class path entries the
 * remote server sends can be added to it (needs --add-opens java.base/java.net=ALL-UNNAMED).
 */
public class GatewayClassLoader extends URLClassLoader {

	static {
		ClassLoader.registerAsParallelCapable();
	}

	public GatewayClassLoader(ClassLoader parent) throws MalformedURLException {
		super(getClassPath(), parent.getParent());
	}

	private static URL[] getClassPath() throws MalformedURLException {
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++)
			urls[i] = new File(paths[i]).toURI().toURL();
		return urls;
	}
}
