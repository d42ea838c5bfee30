/*
 * Backs the base flow DAO with an H2 in-memory database of its own for each object, whose
 * connection URL runs the flow.sql script through H2's INIT setting. It also hands out ids from
 * one counter and receiver display names from the map given to the constructor. The same object is
 * passed to the engine as the flow enhancer, and its three hooks add nothing.
 */
package net.galnenia.valmiki.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.galnenia.valmiki.flow.FlowEnhancer;
import net.galnenia.valmiki.flow.FlowProperty;
import net.galnenia.valmiki.flow.FlowService;
import net.galnenia.valmiki.flow.FlowStep;
import net.galnenia.valmiki.flow.NodeReceiver;
import net.galnenia.valmiki.flow.dao.BaseFlowDao;
import net.galnenia.valmiki.flow.dao.FlowContextEntity;
import net.galnenia.valmiki.flow.dao.FlowInstanceEntity;
import net.galnenia.valmiki.flow.dao.FlowStepEntity;

/**
 * 示例的流程DAO：每个对象一个新的H2内存数据库（表由flow.sql创建），id取自计数器，接收人名称取自Map。
 * 它同时是示例的流程增强接口，不加扩展字段。
 */
public class ExampleFlowDao extends BaseFlowDao implements FlowEnhancer {

	/**
	 * Counts objects across the JVM so that each one gets its own database name: the first object
	 * uses example1, the second example2.
	 */
	private static final AtomicLong DATABASES = new AtomicLong();

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * data saved through one connection is still there on the next getConnection call.
	 */
	private final String url = "jdbc:h2:mem:example" + DATABASES.incrementAndGet()
			+ ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:net/galnenia/valmiki/flow/dao/flow.sql'";
	/**
	 * One counter serves all three id kinds: the first call to any create method returns "1" and
	 * the next returns "2", whichever method it is, so ids never repeat within one object.
	 */
	private final AtomicLong ids = new AtomicLong();
	private final Map<String, String> names;

	public ExampleFlowDao(Map<String, String> names) {
		super(FlowInstanceEntity.class, FlowStepEntity.class, FlowContextEntity.class);
		this.names = names;
	}

	@Override
	public Connection getConnection() throws Exception {
		return DriverManager.getConnection(url);
	}

	public String createStepId() {
		return String.valueOf(ids.incrementAndGet());
	}

	public String createInstanceId() {
		return String.valueOf(ids.incrementAndGet());
	}

	public String createStepGroupId() {
		return String.valueOf(ids.incrementAndGet());
	}

	@Override
	protected String getReceiverName(String receiver) {
		// An id missing from the map yields a null name.
		return names.get(receiver);
	}

	public void initReceiver(NodeReceiver receiver, FlowProperty property, FlowService service) {
	}

	public void initStep(FlowStep step, FlowProperty property, FlowService service) {
	}

	public boolean isReceiver(String nodeId, String userId, FlowService service) {
		return false;
	}
}
