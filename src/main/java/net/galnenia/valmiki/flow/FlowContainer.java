/*
 * Adapts the generic Container cache to flows by sending both loading and staleness checks to a
 * FlowLoader, passing the container's time value on as the loader's version.
 */
package net.galnenia.valmiki.flow;

import net.galnenia.commons.collections.Container;

/**
 * 流程定义的容器，用于保存流程对象，超时会自动刷新
 */
public class FlowContainer extends Container<Flow> {

	private final FlowLoader flowLoader;

	public FlowContainer(FlowLoader flowLoader, long expires) {
		super(expires);
		this.flowLoader = flowLoader;
	}

	@Override
	protected boolean isExpired(String flowId, long time) throws Exception {
		return flowLoader.check(flowId, time);
	}

	@Override
	protected Flow load(String flowId) throws Exception {
		return flowLoader.loadFlow(flowId);
	}
}
