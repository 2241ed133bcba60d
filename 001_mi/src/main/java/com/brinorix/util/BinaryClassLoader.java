package com.brinorix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.log4j.Logger;

/**
 * A class loader of plug-in jars held in memory (a plug-in group of the repository).
 */
public class BinaryClassLoader extends ClassLoader {

	private static final Logger logger = Logger.getLogger(BinaryClassLoader.class);

	private final String name;
	private final String groupUUID;
	/** entry name (a/b/C.class, META-INF/...) -> content */
	private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

	/**
	 * @param name the name of the group
	 * @param groupUUID the id of the group
	 * @param parent the parent class loader (null: the loader of the application)
	 */
	public BinaryClassLoader(String name, String groupUUID, ClassLoader parent) {
		super(parent != null ? parent : BinaryClassLoader.class.getClassLoader());
		this.name = name;
		this.groupUUID = groupUUID;
	}

	public String getName() {
		return name;
	}

	public String getGroupUUID() {
		return groupUUID;
	}

	/**
	 * Adds the entries of a jar.
	 *
	 * @return the names of the classes it holds
	 */
	public synchronized List<String> addJar(byte[] jar) throws IOException {
		List<String> classes = new ArrayList<String>();
		JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar));
		try {
			JarEntry e;
			while ((e = in.getNextJarEntry()) != null) {
				if (e.isDirectory()) continue;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				if (!entries.containsKey(e.getName())) entries.put(e.getName(), out.toByteArray());
				if (e.getName().endsWith(".class")) {
					classes.add(e.getName().substring(0, e.getName().length() - 6).replace('/', '.'));
				}
			}
		} finally {
			in.close();
		}
		return classes;
	}

	/**
	 * Adds a jar and finds its classes that extend or implement one of the types given (and are
	 * not abstract): class name -> the type it extends.
	 *
	 * @param resourceName the name of the jar (for messages)
	 */
	public void scanJar(String resourceName, byte[] jar, Set<Class<?>> supers, Map<String, Class<?>> found) {
		List<String> classes;
		try {
			classes = addJar(jar);
		} catch (IOException e) {
			logger.error("Cannot read " + resourceName + ": " + e);
			return;
		}
		for (String className : classes) {
			try {
				Class<?> c = loadClass(className);
				if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) continue;
				for (Class<?> s : supers) {
					if (s.isAssignableFrom(c)) {
						found.put(className, s);
						break;
					}
				}
			} catch (UnsupportedClassVersionError e) {
				throw e;
			} catch (Throwable t) {
				logger.debug("Class " + className + " of " + resourceName + " cannot be loaded: " + t);
			}
		}
	}

	protected synchronized Class<?> findClass(String className) throws ClassNotFoundException {
		byte[] b = entries.get(className.replace('.', '/') + ".class");
		if (b == null) throw new ClassNotFoundException(className);
		return defineClass(className, b, 0, b.length);
	}

	/** Whether a class is in the jars of this loader. */
	public synchronized boolean holdsClass(String className) {
		return entries.containsKey(className.replace('.', '/') + ".class");
	}

	protected URL findResource(final String resource) {
		final byte[] b;
		synchronized (this) {
			b = entries.get(resource);
		}
		if (b == null) return null;
		try {
			return new URL(null, "binary:" + groupUUID + "/" + resource, new URLStreamHandler() {
				protected URLConnection openConnection(URL u) {
					return new URLConnection(u) {
						public void connect() {
							connected = true;
						}

						public InputStream getInputStream() {
							return new ByteArrayInputStream(b);
						}
					};
				}
			});
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
