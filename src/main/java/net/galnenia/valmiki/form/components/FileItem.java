/*
 * Bean for one file in an attachment list: who uploaded it, whether it is read-only, and whether
 * it may be deleted. Both flags default to false.
 */
package net.galnenia.valmiki.form.components;

import java.io.Serializable;

/**
 * 附件列表中的文件，operator为上传人，readOnly的文件不可删除
 */
public class FileItem implements Serializable {

	private static final long serialVersionUID = 4400271880452781190L;

	private String operator;

	private boolean readOnly;

	private boolean deletable;

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}
}
