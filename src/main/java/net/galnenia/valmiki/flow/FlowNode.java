/*
 * Definition of one flow node: its id and name, which can also be worked out from a script
 * context, a receiver script, named actions and events, and the ids of the nodes that can follow
 * it.
 */
package net.galnenia.valmiki.flow;

import java.util.List;
import java.util.Set;

import net.galnenia.commons.util.Value;

public interface FlowNode extends FlowProperty, Value<String>{
    String WAITFOR="waitfor";
    String BEWAITFOR="bewaitfor";
    String START="#start";
    String END="#end";
	String COPY="#copy";
    String PASS="#pass";
    String ANY="#any";

    String getNodeId();

    Object getNodeNameObject();

    String getNodeName();

    String getNodeName(ScriptContext context) throws WorkFlowException;

    Script getReceiver();

    Action getAction(String name);

    List<Action> getActions();

    Script getEvent(String name);

    Set<String> getEventNames();

    Set<String> getNextNodeIds();

}
