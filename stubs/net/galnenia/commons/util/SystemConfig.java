// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.logging.Logger;

/**
 * System settings: the root directory of the system's files (system property valmiki.root,
 * by default the working directory) and the beans of concrete classes.
 */
public class SystemConfig implements BeanProvider {
	private static final SystemConfig INSTANCE = new SystemConfig();
	private static final Logger LOGGER = Logger.getLogger(SystemConfig.class.getName());

	protected SystemConfig() {
	}

	public static SystemConfig getInstance() {
		return INSTANCE;
	}

	/** The file of a path under the root directory; never null. */
	public String getRealPath(String path) {
		File root = new File(System.getProperty("valmiki.root", System.getProperty("user.dir")));
		return new File(root, path == null ? "" : path).getAbsolutePath();
	}

	/** A new bean of a concrete class made by its no-arg constructor; null for an interface or an abstract class. */
	@Override
	public Object get(Class<?> type, String name) throws Exception {
		if (type == null || type.isInterface() || type.isPrimitive() || type.isArray() || Modifier.isAbstract(type.getModifiers())) {
			return null;
		}
		return type.getDeclaredConstructor().newInstance();
	}

	public static void info(String message) {
		LOGGER.info(message);
	}
}
