package net.galnenia.valmiki.flow;

/**
 * 默认动作，由客户端调用FlowContext的相应方法执行，引擎不执行
 */
public interface DefaultAction extends Action {
	/**
	 * 办毕回复
	 */
	DefaultAction COPYREPLYACTION = new BaseDefaultAction("copyReply");

	/**
	 * 传递办结束
	 */
	DefaultAction PASSENDACTION = new BaseDefaultAction("passEnd");

	/**
	 * 撤回
	 */
	DefaultAction CANCELSENDACTION = new BaseDefaultAction("cancelSend");

	/**
	 * 结束
	 */
	DefaultAction ENDACTION = new BaseDefaultAction("end");
}
