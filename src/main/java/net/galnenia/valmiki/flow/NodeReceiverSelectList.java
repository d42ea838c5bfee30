/*
 * Serializable holder for a list of receiver selections; the list is stored and returned as given,
 * without copying.
 */
package net.galnenia.valmiki.flow;

import java.io.Serializable;
import java.util.List;

public class NodeReceiverSelectList implements Serializable {
    private static final long serialVersionUID = -1489768622408304563L;
    private List<NodeReceiverSelect> list;

    public NodeReceiverSelectList(List<NodeReceiverSelect> list) {
        this.list = list;
    }

    public List<NodeReceiverSelect> getList() {
        return list;
    }
}
