/*
 * Data counterpart of a mobile page: a title and the group data, with the group list null until
 * set.
 */
package net.galnenia.valmiki.form.mo;

import java.util.List;

/**
 * 移动端页面数据
 */
public class MoPageData {

	private String title;

	private List<MoGroupData> groups;

	public MoPageData() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<MoGroupData> getGroups() {
		return groups;
	}

	public void setGroups(List<MoGroupData> groups) {
		this.groups = groups;
	}
}
