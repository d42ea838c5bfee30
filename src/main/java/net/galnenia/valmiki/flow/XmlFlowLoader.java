/*
 * Builds a BaseFlow from an XML flow definition whose stream a subclass supplies through
 * getInputStream. loadFlow parses the document and closes the stream. It then walks the root's
 * child elements and hands each one by name to loadScript, loadNode or loadRoute, while unknown
 * names become flow properties. Nodes, actions and routes are read the same way: recognized
 * children set structure, and any other child goes to an overridable load*Attribute hook. By
 * default that hook stores the child's text or script under the child's element name. Script
 * elements take their language from their type attribute or from getDefaultScriptType.
 */
package net.galnenia.valmiki.flow;

import java.io.InputStream;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Xml文件流程加载器
 */
public abstract class XmlFlowLoader implements FlowLoader{


    @Override
    public final Flow loadFlow(String flowId) throws Exception {

        InputStream in = null;
        Document document = null;
        try{
            in = getInputStream(flowId);
            document = XmlUtils.createDocument(in);
        }catch(Exception ex){
            // Runtime exceptions pass through unchanged. Checked ones, including those thrown by
            // getInputStream, are wrapped in a WorkFlowException that names the flow id.
            if(ex instanceof RuntimeException){
                throw ex;
            }
            throw new WorkFlowException("load flow "+flowId +" failed",ex);
        }finally{
            // Closing can happen before the walk because the parsed document no longer needs the
            // stream.
            IOUtils.close(in);
        }

        BaseFlow flow = new BaseFlow(flowId);

        // Only Element children count, so whitespace text and comments between elements are
        // skipped.
        NodeList nodeList = document.getDocumentElement().getChildNodes();
        int n = nodeList.getLength();
        for(int i=0;i<n;i++){
            Node node = nodeList.item(i);
            if(node instanceof Element){
                Element element = (Element)node;
                String nodeName = element.getNodeName();
                if("event".equals(nodeName)){
                    String eventName = element.getAttribute("name");
                    flow.setEvent(eventName,loadScript(element));
                }else if("script".equals(nodeName)){
                    flow.addScript(loadScript(element));
                }else if("node".equals(nodeName)){
                    loadNode(element,flow);
                }else if("start".equals(nodeName)){
                    flow.addStartRoute(loadRoute(element));
                }else{
                    // Any other root child, for example <title>Leave</title>, becomes a flow
                    // property named "title" with the value "Leave".
                    loadFlowAttribute(element,flow);
                }

            }

        }

        return flow;
    }

    protected abstract InputStream getInputStream(String flowId) throws Exception;

    /**
     * loadScript uses this for script elements that have no type attribute.
     */
    protected String getDefaultScriptType(){
        return "bsh";
    }

    protected void loadFlowAttribute(Element element,BaseFlow flow) throws Exception {
        loadAttribute(element,flow);
    }

    protected void loadNodeAttribute(Element element,BaseNode flowNode) throws Exception {
        loadAttribute(element,flowNode);
    }

    protected void loadActionAttribute(Element element,BaseAction action) throws Exception {
        loadAttribute(element,action);
    }

    protected void loadRouteAttribute(Element element,BaseRoute route) throws Exception {
        loadAttribute(element,route);
    }

    protected final void loadAttribute(Element element,BaseFlowProperty property){
        property.setProperty(element.getNodeName(),loadAttributeValue(element));
    }

    /**
     * A child named "script" makes the value a Script; otherwise the value is the element's text
     * as a String. The "name" and "prompt" branches tell the two apart with instanceof.
     */
    protected final Object loadAttributeValue(Element element){
        Element scriptElement = XmlUtils.getChildElement(element,"script");
        return scriptElement==null?XmlUtils.getElementValue(element):loadScript(scriptElement);
    }

    protected final void loadNode(Element nodeElement,BaseFlow flow) throws Exception{
        String nodeId = nodeElement.getAttribute("id");
        String flowNodeName = nodeElement.getAttribute("name");
        // The id and name attributes seed the node; a "name" child element read below replaces the
        // name.
        BaseNode flowNode = new BaseNode(nodeId,flowNodeName);

        NodeList nodeList = nodeElement.getChildNodes();
        int n = nodeList.getLength();
        for(int i=0;i<n;i++){
            Node node = nodeList.item(i);
            if(node instanceof Element){
                Element element = (Element)node;
                String nodeName = element.getNodeName();

                if("name".equals(nodeName)){
                    Object value = loadAttributeValue(element);
                    if(value instanceof Script){
                        flowNode.setNodeName((Script)value);
                    }else{
                        flowNode.setNodeName((String)value);
                    }
                }else if("receiver".equals(nodeName)){
                    flowNode.setReceiver(loadScript(element));
                }else if("action".equals(nodeName)){
                    String actionid = element.getAttribute("id");
                    String actionName = element.getAttribute("name");
                    String type = element.getAttribute("type");
                    BaseAction action;
                    // "routes" builds a route group from its route children plus the first action
                    // child as the group script, and further action children are ignored.
                    // "default" builds a default action, and any other or missing type builds a
                    // script action.
                    if("routes".equals(type)){
                        action=new BaseRouteGroup();
                        NodeList routeElements = XmlUtils.getChildElements(element,"route");
                        int m = routeElements.getLength();
                        for(int j=0;j<m;j++){
                            Element routeElement = (Element)routeElements.item(j);
                            ((BaseRouteGroup)action).addRoute(loadRoute(routeElement));
                        }
                        NodeList actionElements = XmlUtils.getChildElements(element,"action");
                        if(actionElements.getLength()>0){
                            Element actionElement = (Element)actionElements.item(0);
                            ((BaseRouteGroup)action).setAction(loadScript(actionElement));
                        }
                    }else if("default".equals(type)){
                        action = new BaseDefaultAction();
                    }else{
                        action = new BaseScriptAction();
                        ((BaseScriptAction)action).setClient("true".equals(element.getAttribute("client")));
                        Element scriptElement = XmlUtils.getChildElement(element,"script");
                        ((BaseScriptAction)action).setScript(loadScript(scriptElement==null?element:scriptElement));
                        ((BaseScriptAction)action).setCheckData("true".equals(element.getAttribute("checkData")));
                    }

                    action.setActionId(actionid);
                    action.setActionName(actionName);
                    // This runs after the id and name setters, so a "name" child element overrides
                    // the name attribute.
                    loadActionAttributes(element,action);
                    flowNode.addAction(action);
                }else if("event".equals(nodeName)){
                    String eventName = element.getAttribute("name");
                    flowNode.setEvent(eventName,loadScript(element));
                }else if("nextNodeId".equals(nodeName)){
                    String nextNodeIds = XmlUtils.getElementValue(element);
                    if(!StringUtils.isEmpty(nextNodeIds)){
                        // A comma list such as "n2,n3" adds the ids "n2" and "n3".
                        flowNode.addNextNodeIds(nextNodeIds.split(","));
                    }
                }else{
                    loadNodeAttribute(element,flowNode);
                }

            }
        }
        // The node joins the flow only after all of its children are parsed.
        flow.addNode(flowNode);

    }

    protected final Route loadRoute(Element routeElement) throws Exception {

        String nextNodeId = routeElement.getAttribute("nextNode");
        BaseRoute route = new BaseRoute(nextNodeId);
        NodeList nodeList = routeElement.getChildNodes();
        int n = nodeList.getLength();
        for(int i=0;i<n;i++){
            Node node = nodeList.item(i);
            if(node instanceof Element){
                Element element = (Element)node;
                String nodeName = element.getNodeName();
                if("condition".equals(nodeName)){
                    // Only the first condition is kept and later ones are ignored; the receiver
                    // branch below works the same way.
                    if(route.getCondition()==null){
                        route.setCondition(loadScript(element));
                    }
                }else if("receiver".equals(nodeName)){
                    if(route.getReceiver()==null){
                        route.setReceiver(loadScript(element));
                    }
                }else{
                    loadRouteAttribute(element,route);
                }
            }
        }
        return route;

    }

    protected final Script loadScript(Element element){
        String type = element.getAttribute("type");
        // Element.getAttribute returns an empty string for a missing attribute, so the empty check
        // is what applies the default type.
        if(type==null||type.isEmpty()){
            type = getDefaultScriptType();
        }
        return new Script(XmlUtils.getElementValue(element),type);
    }

    protected final void loadActionAttributes(Element actionElement,BaseAction action) throws Exception {
        NodeList nodeList = actionElement.getChildNodes();
        int n = nodeList.getLength();
        for(int i=0;i<n;i++){
            Node node = nodeList.item(i);
            if(node instanceof Element){
                Element element = (Element)node;
                String nodeName = element.getNodeName();
                if("name".equals(nodeName)){
                    Object value = loadAttributeValue(element);

                    if(value instanceof Script){
                        action.setActionName((Script)value);
                    }else{
                        action.setActionName((String)value);
                    }

                }else if("condition".equals(nodeName)){
                    if(action.getCondition()==null){
                        action.setCondition(loadScript(element));
                    }
                }else if("prompt".equals(nodeName)){
                    Object value = loadAttributeValue(element);
                    if(value instanceof Script){
                        action.setPrompt((Script)value);
                    }else{
                        action.setPrompt((String)value);
                    }
                }else if("route".equals(nodeName) || "action".equals(nodeName)){
                    continue;
                }else{
                    // Remaining children, including the "script" child a script action reads its
                    // code from, are stored as action properties named after the element.
                    loadActionAttribute(element,action);
                }
            }
        }
    }

}
