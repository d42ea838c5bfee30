/*
 * Receiver of a node, adding step id, group id and node name to the receiver fields of
 * NodeReceiverInfo. Receivers built from a step copy its receiver, and those built from an
 * instance copy its creator; the service's enhancer, if any, then adjusts them. Checked exceptions
 * from the enhancer are wrapped in WorkFlowException, while WorkFlowException and RuntimeException
 * pass through unchanged. Equality and hashing use only the receiver id, so one receiver at two
 * steps counts as equal.
 */
package net.galnenia.valmiki.flow;

/**
 * 结点接收者信息
 */
public class NodeReceiver extends NodeReceiverInfo {
	private static final long serialVersionUID = 6991964188819257543L;
	private String stepId;
	private String groupId;
	private String nodeName;
	
	public NodeReceiver() {
	}
        
        public NodeReceiver(String receiver, String receiverName) {
		this.receiver = receiver;
		this.receiverName = receiverName;
	}

	public NodeReceiver(String receiver, String receiverName, boolean multiple) {
		this.receiver = receiver;
		this.receiverName = receiverName;
		this.multiple = multiple;
	}
        
        public NodeReceiver(NodeReceiverSelect receiverSelect){
            this.receiver = receiverSelect.getReceiver();
            this.receiverName = receiverSelect.getReceiverName();
            this.multiple = receiverSelect.isMultiple();
            this.properties = receiverSelect.getProperties();
        }
        
        /**
         * Package-private; stepId, groupId and nodeName stay unset here unless the enhancer sets
         * them.
         */
        NodeReceiver(FlowStep step,FlowService service) throws WorkFlowException {
		this.receiver = step.getReceiver();
		this.receiverName = step.getReceiverName();
		FlowEnhancer enhancer = service.getEnhancer();
		if(enhancer!=null){
			try{
				enhancer.initReceiver(this,step,service);
			}catch (WorkFlowException ex){
			   throw ex ;
		        }catch (RuntimeException rt){
			   throw rt;
		        }catch (Exception ex){
			   throw new WorkFlowException(ex);
			}
		}
	}

	/**
	 * The instance's creator becomes the receiver, e.g. for steps that return to whoever started
	 * the instance.
	 */
	NodeReceiver(FlowInstance instance,FlowService service) throws WorkFlowException {
		this.receiver = instance.getCreator();
		this.receiverName = instance.getCreatorName();
		FlowEnhancer enhancer = service.getEnhancer();
		if(enhancer!=null){
			try{
				enhancer.initReceiver(this,instance,service);
			}catch (WorkFlowException ex){
			   throw ex;
		        }catch (RuntimeException rt){
			   throw rt;
		        }catch (Exception ex){
			   throw new WorkFlowException(ex);
			}
		}
	}
	
	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}
	
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof NodeReceiver){
			NodeReceiver receiver = (NodeReceiver)obj;
			// equals and hashCode both rest on the receiver id alone, which keeps them consistent;
			// contains, removeAll and retainAll in NodeReceiverList depend on this.
			return getReceiver().equals(receiver.getReceiver());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return receiver.hashCode();
	}
	
}
