/*
 * Stores a set of authority strings for each page or component key and answers checks against
 * them; each set keeps insertion order and collapses duplicates. The map has package visibility,
 * so other form classes can read it directly.
 */
package net.galnenia.valmiki.form;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 表单角色，保存页和组件（"页名.组件名"）的权限
 */
public class FormRole {

	public static final List<String> DEFAULTAUTHORITYLIST = Collections.unmodifiableList(Arrays.asList("writable", "readonly", "hidden"));

	final Map<String, Set<String>> authorities = new HashMap<>();

	public FormRole() {
	}

	public static boolean isWritable(Set<String> authority) {
		// A null set counts as neither writable nor hidden.
		return authority != null && authority.contains("writable");
	}

	public static boolean isHidden(Set<String> authority) {
		return authority != null && authority.contains("hidden");
	}

	/**
	 * 值对象是否有指定权限，先取输入名（"页名.操作员.组件名"、"页名.行号.组件名"）的权限，没有时取全名的权限
	 */
	public boolean containsAuthority(ComponentData data, String authority) {
		// For data whose input name is "apply.bob.amount", that key's set is used when present,
		// even an empty one, and only otherwise the set for "apply.amount".
		Set<String> set = authorities.get(data.getInputName());
		if (set == null)
			set = authorities.get(data.getFullName());
		return set != null && set.contains(authority);
	}

	public void setAuthority(String key, String authority) {
		// Replaces any earlier set for the key rather than adding to it; addAuthority adds one
		// value instead.
		setAuthority(key, Collections.singleton(authority));
	}

	public void setAuthority(String key, Collection<String> authority) {
		// The given collection is copied, so later changes to the caller's collection do not reach
		// the role.
		authorities.put(key, new LinkedHashSet<>(authority));
	}

	public void setAuthority(String key, String... authority) {
		setAuthority(key, Arrays.asList(authority));
	}

	public void addAuthority(String key, String authority) {
		// Creates the set on first use and keeps existing entries, so adding readonly to
		// {writable} gives {writable, readonly}.
		authorities.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(authority);
	}

	/**
	 * 页或组件的权限，没有时为空集合
	 */
	public Set<String> getAuthority(String key) {
		Set<String> set = authorities.get(key);
		return set == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(set);
	}
}
