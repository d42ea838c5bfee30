/*
 * Declares what an action on a flow node exposes to the engine, on top of the inherited property
 * access.
 */
package net.galnenia.valmiki.flow;

/**
 * 流程节点上的动作
 */
public interface Action extends FlowProperty {
	String getActionId();

	/**
	 * 动作名称，String或Script
	 */
	Object getActionNameObject();

	/**
	 * 动作是否可用的条件，null表示可用
	 */
	Script getCondition();

	/**
	 * 只读状态下是否可执行
	 */
	boolean isReadOnlyExecutable();
}
