/*
 * Bean for one workflow instance: id, flow id, times, state, title and creator, plus a map of
 * context variables. Creator and creator name, when not set, are taken from the receiver of the
 * attached service's first step and cached. Context variables are loaded from the service's dao on
 * first access, and each setContextVariable is also recorded in a separate change map. That lets
 * callers tell what changed and clear the record afterwards. The variables can be turned into
 * UTF-8 XML bytes with the root "variables" and read back into a map.
 */
package net.galnenia.valmiki.flow;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.xml.XmlBeanSerializer;
import net.galnenia.commons.util.xml.XmlUtils;

import org.w3c.dom.Document;

public class FlowInstance extends BaseFlowProperty {

	private static final long serialVersionUID = 4468779752298987436L;
	private String instanceId;

    private String flowId;
    private Date startTime;
    private Date endTime;
    private Integer state;
    private String flowTag;
    private String title;
    private String creator;
    private String creatorName;

    private String mainStepId;

    private Map<String,Object> contextVariables;
    /**
     * Holds only the names set since the last clearContextVariableChanged, with their latest
     * values, and is never replaced.
     */
    private final  Map<String,Object> changedContextVariable=new HashMap<>();
    private FlowService service;

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getFlowTag() {
        return flowTag;
    }

    public void setFlowTag(String flowTag) {
        this.flowTag = flowTag;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getCreator() throws WorkFlowException {
        // Cached after the first lookup. Without a service, a null creator stays null.
        if(creator==null&&service!=null) creator=service.getFirstStep().getReceiver();
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Map<String, Object> getContextVariables() throws WorkFlowException {
        try {
            // Loads only while the map is null, so a dao that returns null is asked again on the
            // next call.
            if(contextVariables==null) contextVariables=service.getDao().loadContextVariables(instanceId);
        }catch (Exception ex){
            throw new WorkFlowException("load context variables failed,instanceId:"+instanceId,ex);
        }
        return contextVariables;
    }

    @SuppressWarnings("rawtypes")
	public Map getChangedContextVariable(){
        return changedContextVariable;
    }

    public Object getContextVariable(String name) throws WorkFlowException {
        return getContextVariables().get(name);
    }

    public void setContextVariable(String name, Object value) throws WorkFlowException {
        // The change is recorded before the load is attempted, so it stays recorded even if
        // loading the variables throws.
        changedContextVariable.put(name,value);
        getContextVariables().put(name, value);
    }

    public void clearContextVariableChanged(){
        changedContextVariable.clear();
    }

    public boolean isContextVariableChanged(){
        return !changedContextVariable.isEmpty();
    }

    public String getCreatorName() throws WorkFlowException {
        if(creatorName==null&&service!=null) creatorName=service.getFirstStep().getReceiverName();
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getMainStepId() {
        return mainStepId;
    }

    public void setMainStepId(String mainStepId) {
        this.mainStepId = mainStepId;
    }

    void initContextVariables(){
        // Gives an empty map without asking the dao, and leaves an existing map untouched.
        if(contextVariables==null) contextVariables=new HashMap<String,Object>();
    }

    void setService(FlowService service) {
        this.service = service;
    }

    //将上下文环境变量序列化为xml格式的二进制数据
    public byte[] variablesToXml() throws Exception {
        // Returns null when the variables were never loaded or initialised.
        if(contextVariables==null) return null;
        XmlBeanSerializer serializer=new XmlBeanSerializer(true);
        serializer.setRootName("variables");
        serializer.serialize(contextVariables);
        return XmlUtils.saveDocument(serializer.getDocument(),"UTF-8");
    }

    //将xml格式的二进制数据解析为上下文环境变量
    public static Map<String,Object> xmlToVariables(byte[] xml) throws Exception {
        // A null input gives an empty map, not null.
        if(xml==null) return new HashMap<String,Object>();
        Document document= XmlUtils.createDocument(xml);
        return (Map<String,Object>) XmlBeanSerializer.load(document.getDocumentElement(), BeanUtils.getMapType(String.class, Object.class));
    }

    public FlowService getService() {
        return service;
    }

    @Override
    public String toString(){
        return "instance "+instanceId;
    }
}
