/*
 * Pairs a receiver with the node it was chosen for and an optional selection mode. Constructors
 * either copy the receiver fields from an existing NodeReceiver or create an entry with a blank
 * receiver. Selection queries pass through to the SelectMode and return null, false or -1 when no
 * mode is set. Equality and hashing extend the parent's with the node id, node name and mode.
 */
package net.galnenia.valmiki.flow;

/**
 * 节点接收者选择 节点上一节点的接收者列表的选择
 */
public class NodeReceiverSelect extends NodeReceiver {
    private static final long serialVersionUID = 4977826357621067042L;
    /**
     * 节点id 如果为#end 表示到达流程结束
     */
    private String nodeId;

    /**
     * 节点名称
     */
    private String nodeName;

    /**
     * 选择模式
     */
    private SelectMode selectMode;


    /**
     * Targets the "#end" marker, meaning the flow finishes, and leaves nodeName and selectMode
     * null.
     */
    public NodeReceiverSelect() {
        //返回到结束
        nodeId="#end";
    }

    /**
     * nodeName and selectMode stay null here, and nodeId must not be null because equals and
     * hashCode call methods on it directly.
     */
    public NodeReceiverSelect(String nodeId, String receiver, String receiverName) {
        this.nodeId = nodeId;
        this.receiver = receiver;
        this.receiverName = receiverName;
    }

    /**
     * Takes the receiver, name, multiple flag, properties and selected flag from the given
     * receiver, which must not be null; selectMode stays null.
     */
    public NodeReceiverSelect(NodeReceiver nodeReceiver, String nodeId, String nodeName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        receiver = nodeReceiver.getReceiver();
        receiverName = nodeReceiver.getReceiverName();
        multiple = nodeReceiver.isMultiple();
        properties = nodeReceiver.getProperties();
        selected = nodeReceiver.isSelected();
    }

    /**
     * The three-argument constructor runs first, then the string is resolved through
     * SelectMode.getSelectMode.
     */
    public NodeReceiverSelect(NodeReceiver nodeReceiver, String nodeId, String nodeName, String selectMode) {
        this(nodeReceiver, nodeId, nodeName);
        this.selectMode = SelectMode.getSelectMode(selectMode);
    }


    /**
     * Receiver and receiver name are set to empty strings rather than left null.
     */
    public NodeReceiverSelect(String nodeId, String nodeName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        receiver = "";
        receiverName = "";
    }

    public NodeReceiverSelect(NodeReceiver nodeReceiver, String nodeId, String nodeName, SelectMode selectMode) {
        this(nodeReceiver, nodeId, nodeName);
        this.selectMode = selectMode;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    @Override
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public SelectMode getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(SelectMode selectMode) {
        this.selectMode = selectMode;
    }

    public void setSelectMode(String selectMode) {
        setSelectMode(SelectMode.getSelectMode(selectMode));
    }

    public SelectType getSelectType() {
        return selectMode == null ? null : selectMode.getSelectType();
    }

    /**
     * Replaces the whole mode with the one SelectMode maps from the type.
     */
    public void setSelectType(SelectType selectType) {
        setSelectMode(SelectMode.getSelectMode(selectType));
    }

    /**
     * Uses the same string lookup as setSelectMode(String).
     */
    public void setSelectType(String selectType) {
        setSelectMode(selectType);
    }

    /**
     * False when no mode is set; otherwise the mode decides.
     */
    public boolean isSelect() {
        return selectMode != null && selectMode.isSelect();
    }

    /**
     * -1 means no mode is set, not a real count.
     */
    public int getMinSelectCount() {
        return selectMode == null ? -1 : selectMode.getMinSelectCount();
    }

    public int getMaxSelectCount() {
        return selectMode == null ? -1 : selectMode.getMaxSelectCount();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeReceiverSelect)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        NodeReceiverSelect that = (NodeReceiverSelect) o;
        // nodeName and selectMode may be null and then match only another null.
        return nodeId.equals(that.nodeId) && (
                nodeName != null ? nodeName.equals(that.nodeName) : that.nodeName == null) && (selectMode != null ? selectMode.equals(that.selectMode) : that.selectMode == null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes the same fields equals compares, so equal objects give equal hashes.
        result = 31 * result + nodeId.hashCode();
        result = 31 * result + (nodeName != null ? nodeName.hashCode() : 0);
        result = 31 * result + (selectMode != null ? selectMode.hashCode() : 0);
        return result;
    }
}
