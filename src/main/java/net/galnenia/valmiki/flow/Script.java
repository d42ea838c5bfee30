/*
 * An immutable value pairing script text with a type string; the constructor does not check
 * either, so both may be null.
 */
package net.galnenia.valmiki.flow;

import java.io.Serializable;

/**
 * 流程脚本，包括脚本内容和脚本类别（如bsh）
 */
public class Script implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String script;
	private final String type;

	public Script(String script, String type) {
		this.script = script;
		this.type = type;
	}

	public String getScript() {
		return script;
	}

	public String getType() {
		return type;
	}
}
