/*
 * Supplies details of the current operator for a given form component: identity, display name,
 * operation id, organisation name and id, and the authority set for a component row.
 */
package net.galnenia.valmiki.form;

import java.util.Set;

/**
 * 当前操作员信息提供器
 */
public interface OperatorProvider {

	/**
	 * Operator identity; WebForm uses it to key each operator's copy of a repeatable page.
	 */
	public String getOperator(FormProperty component);

	public String getOperatorName(FormProperty component);

	public String getOperationId(FormProperty component);

	public String getOrgName(FormProperty component);

	public String getOrgId(FormProperty component);

	/**
	 * 指定操作员对组件的权限，未知时返回null
	 */
	public Set<String> getAuthority(FormProperty component, String rowId);
}
