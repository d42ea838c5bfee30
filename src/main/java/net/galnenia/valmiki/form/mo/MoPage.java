/*
 * Mobile page layout: a title and an ordered list of groups that starts empty and can be replaced.
 */
package net.galnenia.valmiki.form.mo;

import java.util.ArrayList;
import java.util.List;

/**
 * 移动端页面
 */
public class MoPage {

	private String title;

	private List<MoGroup> groups = new ArrayList<>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<MoGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<MoGroup> groups) {
		this.groups = groups;
	}
}
