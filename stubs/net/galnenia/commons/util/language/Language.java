// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util.language;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** The words shown to users, read from the UTF-8 classpath resource net/galnenia/commons/util/language/words.properties. */
public class Language {
	private static final Language LANGUAGE = new Language("words.properties");

	private final Properties words = new Properties();

	protected Language(String resource) {
		try (InputStream in = Language.class.getResourceAsStream(resource)) {
			if (in != null) {
				try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					words.load(reader);
				}
			}
		} catch (IOException ex) {
			throw new IllegalStateException("cannot read the words " + resource, ex);
		}
	}

	public static Language getLanguage() {
		return LANGUAGE;
	}

	/** The word of the key, or the key itself when there is none. */
	public String getWord(String key) {
		return words.getProperty(key, key);
	}

	/** The word of the key, or dflt when there is none. */
	public String getWord(String key, String dflt) {
		return words.getProperty(key, dflt);
	}
}
