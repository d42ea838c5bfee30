/*
 * Writes a Flow back out as a DOM document in the element layout XmlFlowLoader reads: a "flow"
 * root holding start routes, nodes, events and global scripts. Node, action and route properties
 * become child elements named after each property. Every Script becomes an element with a type
 * attribute and its code in a CDATA section. All methods are static; main loads a flow through a
 * file loader and writes it back as UTF-8.
 */
package net.galnenia.valmiki.flow;

import java.io.FileOutputStream;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 流程xml保存
 */
public final class XmlFlowSaver {

    private XmlFlowSaver(){

    }

    public static Document save(Flow flow) throws Exception {
        // Sections are written in the order start, node, event, script. The loader dispatches on
        // element names, so this order has no effect when the document is read back.
        Document document = XmlUtils.createDocument();
        Element rootElement = document.createElement("flow");
        document.appendChild(rootElement);

        for(Route route:flow.getStartRoutes()){
            Element startElement = document.createElement("start");
            saveRoute(route,startElement);
            rootElement.appendChild(startElement);
        }

        for(FlowNode node:flow.getNodes()){
            Element nodeElement = document.createElement("node");
            saveNode(node,nodeElement);
            rootElement.appendChild(nodeElement);

        }

        for(String eventName:flow.getEventNames()){
            Script event = flow.getEvent(eventName);
            // Events whose script is null are left out rather than written as empty elements.
            if(event!=null){
                Element eventElement = document.createElement("event");
                eventElement.setAttribute("name",eventName);
                saveScript(event,eventElement);
                rootElement.appendChild(eventElement);
            }
        }

        for(Script script:flow.getScripts()){
            Element scriptElement = document.createElement("script");
            saveScript(script,scriptElement);
            rootElement.appendChild(scriptElement);

        }

        return document;
    }

    public static void saveNode(FlowNode node,Element nodeElement){

        Document document = nodeElement.getOwnerDocument();
        // Only the id goes into an attribute. The name is written as a "name" child element,
        // holding either a string or a script, which the loader reads after the attribute so that
        // it overrides it.
        nodeElement.setAttribute("id",node.getNodeId());

        saveAttribute("name",node.getNodeNameObject(),nodeElement);
        saveAttributes(node,nodeElement);

        if(node.getReceiver()!=null){
            Element receiverElement = document.createElement("receiver");
            saveScript(node.getReceiver(),receiverElement);
            nodeElement.appendChild(receiverElement);
        }

        if(node.getNextNodeIds()!=null){
            // The ids are joined with commas, so ["n2","n3"] becomes "n2,n3", which matches the
            // split in the loader.
            XmlUtils.appendChildElement(nodeElement,"nextNodeId",String.join(",",node.getNextNodeIds()));
        }

        for(Action action:node.getActions()){
            Element actionElement = document.createElement("action");
            actionElement.setAttribute("id",action.getActionId());
            saveAttribute("name",action.getActionNameObject(),actionElement);
            saveAttributes(action,actionElement);
            // The type attribute picks the action class when the document is read back: "routes",
            // "script" or "default". An action of any other kind gets no type and would load as a
            // script action.
            if(action instanceof RouteGroup){
                actionElement.setAttribute("type","routes");
                for(Route route:((RouteGroup)action).getRoutes()){
                    Element routeElement = document.createElement("route");
                    saveRoute(route,routeElement);
                    actionElement.appendChild(routeElement);
                }
                Script groupAction = ((RouteGroup)action).getAction();
                if(groupAction!=null){
                    Element groupActionElement = document.createElement("action");
                    // The group's own script is written as a nested "action" element, which the
                    // loader reads as the first action child of a route group.
                    saveScript(groupAction,groupActionElement);
                    actionElement.appendChild(groupActionElement);
                }
            }else if(action instanceof ScriptAction){
                ScriptAction scriptAction = (ScriptAction)action;
                actionElement.setAttribute("type","script");
                // The flags are written as "true" or "false", the text the loader compares
                // against.
                actionElement.setAttribute("client", Boolean.toString(scriptAction.isClient()));
                actionElement.setAttribute("checkData",Boolean.toString(scriptAction.isCheckData()));
                Element scriptElement = document.createElement("script");
                saveScript(scriptAction.getScript(),scriptElement);
                actionElement.appendChild(scriptElement);
            }else if(action instanceof DefaultAction){
                actionElement.setAttribute("type","default");
            }

            Script condition = action.getCondition();
            if(condition!=null){
                Element conditionElement = document.createElement("condition");
                saveScript(condition,conditionElement);
                actionElement.appendChild(conditionElement);
            }

            nodeElement.appendChild(actionElement);
        }

        for(String eventName:node.getEventNames()){
            Script event = node.getEvent(eventName);
            if(event!=null){
                Element eventElement = document.createElement("event");
                eventElement.setAttribute("name",eventName);
                saveScript(event,eventElement);
                nodeElement.appendChild(eventElement);
            }
        }
    }

    public static void saveRoute(Route route,Element routeElement){

        // A route keeps its target in the nextNode attribute and its condition and receiver as
        // script elements, which loadRoute reads back.
        routeElement.setAttribute("nextNode",route.getNextNodeId());
        Script condition = route.getCondition();
        if(condition!=null){
            Element conditionElement = routeElement.getOwnerDocument().createElement("condition");
            saveScript(condition,conditionElement);
            routeElement.appendChild(conditionElement);
        }
        Script receiver = route.getReceiver();
        if(receiver!=null){
            Element receiverElement = routeElement.getOwnerDocument().createElement("receiver");
            saveScript(receiver,receiverElement);
            routeElement.appendChild(receiverElement);
        }
        saveAttributes(route,routeElement);

    }

    public static void saveScript(Script script,Element scriptElement){
        scriptElement.setAttribute("type",script.getType());
        // CDATA keeps characters such as < and & in the script text without escaping.
        scriptElement.appendChild(scriptElement.getOwnerDocument().createCDATASection(script.getScript()));
    }

    public static void saveAttributes(FlowProperty property,Element parentElement){
        for(String name:property.getPropertyNames()){
            saveAttribute(name,property.getProperty(name),parentElement);
        }
    }

    public static void saveAttribute(String name,Object value,Element parentElement){
        // A null value produces no element, so the property is absent when the document is loaded
        // back.
        if(value!=null){
            // A Script value is nested as <name><script type=...>code</script></name>, the shape
            // loadAttributeValue turns back into a Script. Other values become the element text
            // through DataConvert.toString.
            if(value instanceof Script){
                Document document = parentElement.getOwnerDocument();
                Element element = document.createElement(name);
                Element scriptElement = document.createElement("script");
                saveScript((Script)value,scriptElement);
                element.appendChild(scriptElement);
                parentElement.appendChild(element);
            }else{
                XmlUtils.appendChildElement(parentElement,name, DataConvert.toString(value));
            }
        }
    }

    /**
     * Round trip: loads the flow "receive2" through an anonymous FileXmlFlowLoader whose getPath
     * turns the flow id into a file path, converts it with save and writes the resulting document.
     */
    public static void main(String[] args) throws Exception {
        FileXmlFlowLoader loader = new FileXmlFlowLoader(){
            @Override
            protected String getPath(String flowId) {
                return "D:\\test\\flow\\"+flowId+".xml";
            }
        };


        Flow flow = loader.loadFlow("receive2");
        Document document = save(flow);
        XmlUtils.saveDocument(new FileOutputStream("d:\\test.xml"),document,"utf-8");
    }
}
