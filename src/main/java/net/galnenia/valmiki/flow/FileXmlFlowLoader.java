/*
 * Feeds XmlFlowLoader with streams read from directory/flowId.xml and reports a flow as changed
 * when its file's modification time is newer than the version it is given.
 */
package net.galnenia.valmiki.flow;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 从目录中的xml文件（目录/流程id.xml）加载流程
 */
public class FileXmlFlowLoader extends XmlFlowLoader {

	private final String directory;

	/**
	 * 流程文件在当前目录
	 */
	public FileXmlFlowLoader() {
		this(null);
	}

	public FileXmlFlowLoader(String directory) {
		this.directory = directory;
	}

	protected String getPath(String flowId) {
		// With a null directory, File resolves the bare name against the working directory, so
		// flow "1" becomes "1.xml".
		return new File(directory, flowId + ".xml").getPath();
	}

	@Override
	protected InputStream getInputStream(String flowId) throws Exception {
		return new FileInputStream(getPath(flowId));
	}

	/**
	 * 流程文件在version之后修改过时返回true
	 */
	@Override
	public boolean check(String flowId, long version) throws Exception {
		// File.lastModified returns 0 for a missing file, so a missing file never counts as
		// changed for a non-negative version.
		return new File(getPath(flowId)).lastModified() > version;
	}
}
