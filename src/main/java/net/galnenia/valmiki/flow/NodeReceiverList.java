/*
 * List of node receivers with an optional select mode, plus set-style operations: add and plus
 * give a union, sub and minus a difference, multiply an intersection. Membership follows
 * NodeReceiver.equals, so receivers compare by receiver id only. The static operations return a
 * new list and leave both inputs unchanged, while union changes this list in place. The select
 * mode supplies the select flag and the min and max counts, and both counts are -1 when no mode is
 * set.
 */
package net.galnenia.valmiki.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 结点接收者列表
 */
public class NodeReceiverList implements Serializable {
    
	private static final long serialVersionUID = -6942709392056762611L;
        /**
         * Backed by the immutable Collections.EMPTY_LIST, so addReceiver or union on this shared
         * list throws UnsupportedOperationException.
         */
        public static final NodeReceiverList EMPTYRECEIVERLIST = new NodeReceiverList(Collections.EMPTY_LIST);

	private List<NodeReceiver> receiverList;
	private SelectMode selectMode;

	public NodeReceiverList() {
		receiverList = new ArrayList<NodeReceiver>();
	}
	
	public NodeReceiverList(int initialCapacity) {
		receiverList = new ArrayList<NodeReceiver>(initialCapacity);
	}
	
	public NodeReceiverList(List<NodeReceiver> receiverList) {
		// The given list is used as-is, so later changes through either reference show in both.
		this.receiverList = receiverList;
	}
	
	public NodeReceiverList(NodeReceiver receiver) {
		// singletonList is immutable, so addReceiver or union on this list throws
		// UnsupportedOperationException.
		this.receiverList = Collections.singletonList(receiver);
	}
	
	
	public void addReceiver(NodeReceiver receiver){
		receiverList.add(receiver);
	}


	public int getCount(){
		return receiverList.size();
	}
	
	public NodeReceiver getReceiver(int index){
		return receiverList.get(index);
	}
        
        public void union(NodeReceiverList list){
            for(NodeReceiver r:list.receiverList){
                // Appends only receivers not already present: this list's order comes first, then
                // new entries in the argument's order; e.g. [a,b] union [b,c] gives [a,b,c].
                if(!receiverList.contains(r)){
                    receiverList.add(r);
                }
            }
        }
	
	/**
	 * 加法操作，相当于并集
         * @param list1
	 * @param list2
	 * @return 并集
	 */
	public static NodeReceiverList add(NodeReceiverList list1,NodeReceiverList list2){
            // list1 is copied whole, including any duplicates it holds, before union drops list2's
            // entries already present; the capacity is the sum of both sizes.
            NodeReceiverList list =  new NodeReceiverList(list1.receiverList.size()+list2.receiverList.size());
            list.receiverList.addAll(list1.receiverList);
            list.union(list2);
            return list;
	}
	
	/**
	 * 减法操作，相当于差集
	 * @param list1
	 * @param list2
	 * @return 差集
	 */
	public static NodeReceiverList sub(NodeReceiverList list1,NodeReceiverList list2){
		NodeReceiverList list =  new NodeReceiverList(new ArrayList<NodeReceiver>(list1.receiverList));
                // removeAll drops every occurrence that matches list2, e.g. [a,b,a] minus [a]
                // gives [b]; the result has no select mode.
                list.receiverList.removeAll(list2.receiverList);
		return list;
	}
	/**
	 * 组合操作，相当于交集
	 * @param list1
	 * @param list2
	 * @return 交集
	 */
	public static NodeReceiverList multiply(NodeReceiverList list1,NodeReceiverList list2){
		NodeReceiverList list = new NodeReceiverList(new ArrayList<NodeReceiver>(list1.receiverList));
		// retainAll keeps list1's order and duplicates, e.g. [a,b,c] times [c,a] gives [a,c]; the
		// result has no select mode.
		list.receiverList.retainAll(list2.receiverList);
		return list;
	}
	
	/**
	 * 加法操作，相当于并集
	 * @param list 
	 * @return 并集
	 */
	public NodeReceiverList add(NodeReceiverList list){
		return add(this,list);
	}
	
	/**
	 * 加法操作，相当于并集
	 * @param list
	 * @return 并集
	 */
	public NodeReceiverList plus(NodeReceiverList list){
		return add(this,list);
	}
	/**
	 * 减法操作，相当于差集
	 * @param list 
	 * @return 差集
	 */
	public NodeReceiverList sub(NodeReceiverList list){
		return sub(this,list);
	}
	/**
	 * 减法操作，相当于差集
	 * @param list 
	 * @return 差集
	 */
	public NodeReceiverList minus(NodeReceiverList list){
		return sub(this,list);
	}
	/**
	 * 组合操作，相当于交集
	 * @param list 
	 * @return 交集
	 */
	public NodeReceiverList multiply(NodeReceiverList list){
		return multiply(this,list);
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
		return selectMode == null?null:selectMode.getSelectType();
	}

	/**
	 * 如果selectMode存在，则会覆盖它，
	 * @param selectType
	 */
	public void setSelectType(SelectType selectType) {
		setSelectMode(SelectMode.getSelectMode(selectType));
	}
        
        public void setSelectType(String selectType) {
		// A select type string goes through the same lookup as a select mode string.
		setSelectMode(selectType);
	}
        
	
        public boolean isSelect(){
            return selectMode!=null && selectMode.isSelect();
        }

        public int getMinSelectCount() {
            // -1 stands for no select mode, for the minimum and the maximum alike.
            return selectMode ==null?-1: selectMode.getMinSelectCount();
        }

        public int getMaxSelectCount() {
            return selectMode ==null?-1: selectMode.getMaxSelectCount();
        }

	public List<NodeReceiver> getReceiverList() {
	return receiverList;
	}
        
        public void selectAll(){
            // Marks every receiver as selected; the null check matters only for a null list passed
            // to the constructor.
            if(receiverList!=null){
                for(NodeReceiver nr:receiverList){
                   nr.setSelected(true);
                }
            }
        }
	
}
