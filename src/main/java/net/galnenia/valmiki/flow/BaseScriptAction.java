/*
 * Models an action that holds a script and two flags, client and checkData, both false until set;
 * every field is stored exactly as given and returned unchanged.
 */
package net.galnenia.valmiki.flow;

/**
 * 脚本动作的基本实现
 */
public class BaseScriptAction extends BaseAction implements ScriptAction {
	private static final long serialVersionUID = 1L;

	private Script script;
	private boolean client;
	private boolean checkData;

	@Override
	public Script getScript() {
		return script;
	}

	public void setScript(Script script) {
		this.script = script;
	}

	@Override
	public boolean isClient() {
		return client;
	}

	public void setClient(boolean client) {
		this.client = client;
	}

	@Override
	public boolean isCheckData() {
		return checkData;
	}

	public void setCheckData(boolean checkData) {
		this.checkData = checkData;
	}
}
