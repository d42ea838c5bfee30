// Stand-in for the maker's library net.galnenia.thunwind (its Dao), which can't be had.
// Written from this project's calls (flow/dao/BaseFlowDao): the default methods translate the
// project's OQL to SQL and run it on an H2 database through plain JDBC. It is not a general OQL engine.
package net.galnenia.thunwind.dao;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据访问接口（替代实现），方法在H2数据库上通过JDBC完成。
 * <ul>
 * <li>连接：系统属性 {@code valmiki.jdbc.url}，默认 {@code jdbc:h2:mem:valmiki;DB_CLOSE_DELAY=-1}；
 * 表由调用方创建，例如在URL后加 {@code ;INIT=RUNSCRIPT FROM 'classpath:net/galnenia/valmiki/flow/dao/flow.sql'}。
 * 子类可覆盖 {@link #getConnection()}。每次调用使用一个新连接，自动提交（不支持事务）。</li>
 * <li>表：从实体类起沿父类向上，第一个其简单类名（不区分大小写）在当前schema中有表的类；
 * 列：实体的bean属性（不区分大小写，即未加引号的列名）；主键取自 DatabaseMetaData.getPrimaryKeys。</li>
 * <li>OQL：{@code :}/{@code :n} 必需参数，{@code ?}/{@code ?n} 可选参数（值为null时去掉所在条件），
 * {@code in} 后的数组或集合展开（空则不匹配），{@code exists X s where}、{@code (select ...) is [not] empty}、
 * {@code min(select ...)}、{@code sysdate()}、{@code delete X where}、{@code update X [s] set}，实体或标量查询。</li>
 * </ul>
 */
public interface Dao {

	/** 取得数据库连接，调用方负责关闭 */
	default Connection getConnection() throws Exception {
		return DriverManager.getConnection(System.getProperty("valmiki.jdbc.url", "jdbc:h2:mem:valmiki;DB_CLOSE_DELAY=-1"));
	}

	/** 按主键（单列）读取实体，没有时返回null */
	default <T> T get(Class<T> type, Object id) throws Exception {
		try (Connection c = getConnection()) {
			List<PropertyDescriptor> keys = keys(c, type);
			if (keys.size() != 1) throw new SQLException("get needs a one-column key: " + type.getName());
			List<T> list = query(c, "select e from " + type.getName() + " e where e." + keys.get(0).getName() + "=:1", new Object[] { id }, 1);
			return list.isEmpty() ? null : list.get(0);
		}
	}

	/** 插入实体（写入非null属性） */
	default void add(Object entity) throws Exception {
		try (Connection c = getConnection()) {
			insert(c, entity);
		}
	}

	/** 按主键更新实体，只写非null属性 */
	default void update(Object entity) throws Exception {
		try (Connection c = getConnection()) {
			Object[] w = keyWhere(c, entity);
			updateWhere(c, entity, (String) w[0], (Object[]) w[1]);
		}
	}

	/** 主键相同的行存在时更新其非null属性，否则插入 */
	default void save(Object entity) throws Exception {
		try (Connection c = getConnection()) {
			Object[] w = keyWhere(c, entity);
			if (query(c, "exists " + entity.getClass().getName() + " e where " + w[0], (Object[]) w[1], 1).isEmpty()) insert(c, entity);
			else updateWhere(c, entity, (String) w[0], (Object[]) w[1]);
		}
	}

	/** 按主键（单列）删除 */
	default void delete(Class<?> type, Object id) throws Exception {
		try (Connection c = getConnection()) {
			execute(c, "delete " + type.getName() + " where " + keys(c, type).get(0).getName() + "=:1", id);
		}
	}

	/** OQL查询：实体、或按属性类型返回的标量 */
	default <T> List<T> oqlQuery(String oql, Object... args) throws Exception {
		try (Connection c = getConnection()) {
			return query(c, oql, args, 0);
		}
	}

	/** OQL查询的第一行，没有时返回null */
	default Object oqlQueryFirst(String oql, Object... args) throws Exception {
		try (Connection c = getConnection()) {
			List<Object> list = query(c, oql, args, 1);
			return list.isEmpty() ? null : list.get(0);
		}
	}

	/** {@code exists X s where ...} 或查询是否有结果 */
	default boolean oqlExists(String oql, Object... args) throws Exception {
		try (Connection c = getConnection()) {
			return !query(c, oql, args, 1).isEmpty();
		}
	}

	/** 执行 update/delete 语句，返回行数 */
	default int executeOql(String oql, Object... args) throws Exception {
		try (Connection c = getConnection()) {
			return execute(c, oql, args);
		}
	}

	/** 把实体的非null属性写入满足where条件的所有行，返回行数 */
	default int oqlUpdate(Object entity, String where, Object... args) throws Exception {
		try (Connection c = getConnection()) {
			return updateWhere(c, entity, where, args);
		}
	}

	private void insert(Connection c, Object e) throws Exception {
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		List<Object> vals = new ArrayList<>();
		for (PropertyDescriptor p : columns(c, e.getClass()).values()) {
			Object v = p.getReadMethod().invoke(e);
			if (v == null) continue;
			cols.append(vals.isEmpty() ? "" : ",").append(p.getName());
			marks.append(vals.isEmpty() ? "?" : ",?");
			vals.add(v);
		}
		try (PreparedStatement ps = prepare(c, "insert into " + quote(table(c, e.getClass())) + " (" + cols + ") values (" + marks + ")", vals)) {
			ps.executeUpdate();
		}
	}

	/** {where, args} selecting the entity's row by its key */
	private Object[] keyWhere(Connection c, Object e) throws Exception {
		List<PropertyDescriptor> keys = keys(c, e.getClass());
		StringBuilder w = new StringBuilder();
		Object[] args = new Object[keys.size()];
		for (int i = 0; i < args.length; i++) {
			w.append(i > 0 ? " and " : "").append(keys.get(i).getName()).append("=:").append(i + 1);
			args[i] = keys.get(i).getReadMethod().invoke(e);
		}
		return new Object[] { w.toString(), args };
	}

	private int updateWhere(Connection c, Object e, String where, Object[] args) throws Exception {
		StringBuilder set = new StringBuilder();
		List<Object> all = new ArrayList<>(Arrays.asList(args));
		for (PropertyDescriptor p : columns(c, e.getClass()).values()) {
			Object v = p.getReadMethod().invoke(e);
			if (v == null) continue;
			all.add(v);
			set.append(set.length() > 0 ? "," : "").append(p.getName()).append("=:").append(all.size());
		}
		if (set.length() == 0) return 0;
		return execute(c, "update " + e.getClass().getName() + " set " + set + " where " + where, all.toArray());
	}

	private int execute(Connection c, String oql, Object... args) throws Exception {
		Object[] q = translate(c, oql, args);
		try (PreparedStatement ps = prepare(c, (String) q[0], (List<?>) q[1])) {
			return ps.executeUpdate();
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Connection c, String oql, Object[] args, int max) throws Exception {
		Object[] q = translate(c, oql, args);
		Class<?> type = (Class<?>) q[2];
		Map<String, PropertyDescriptor> props = type == null ? null : props(type);
		List<Object> out = new ArrayList<>();
		try (PreparedStatement ps = prepare(c, (String) q[0], (List<?>) q[1])) {
			ps.setMaxRows(max);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					if (type == null) {
						out.add(read(rs, 1, (Class<?>) q[3]));
						continue;
					}
					Object e = type.getDeclaredConstructor().newInstance();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						PropertyDescriptor p = props.get(md.getColumnLabel(i).toLowerCase());
						if (p != null) p.getWriteMethod().invoke(e, read(rs, i, p.getPropertyType()));
					}
					out.add(e);
				}
			}
		}
		return (List<T>) out;
	}

	/**
	 * OQL to SQL: answers {sql, bound values, entity class of an entity select or null, Java type of a scalar select or null}.
	 * Class names become their tables; property names are kept as column names; aliases are kept.
	 */
	private Object[] translate(Connection c, String oql, Object[] args) throws Exception {
		List<Object> t = new ArrayList<>();
		Matcher m = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*|\\d+(?:\\.\\d+)?|[:?]\\d*|<>|<=|>=|!=|\\S").matcher(oql);
		while (m.find()) t.add(m.group());
		if (is(t, 0, "exists")) { // exists X s where ... -> select 1 from X s where ...
			t.set(0, "from");
			t.addAll(0, List.of("select", "1"));
		}
		Map<String, Class<?>> alias = new HashMap<>();
		Class<?> main = null;
		for (int i = 0; i < t.size() - 1; i++) {
			if (is(t, i, "delete") && !is(t, i + 1, "from")) t.add(i + 1, "from");
			if (!is(t, i, "from") && !is(t, i, "update")) continue;
			Class<?> cls = Class.forName((String) t.get(i + 1), true, getClass().getClassLoader());
			if (main == null) main = cls;
			t.set(i + 1, quote(table(c, cls)));
			if (i + 2 < t.size() && ((String) t.get(i + 2)).matches("[A-Za-z_]\\w*") && !word(t.get(i + 2), " where set order group having join left inner on union "))
				alias.put((String) t.get(i + 2), cls);
		}
		for (int i = 0; i < t.size(); i++) {
			if (is(t, i, "sysdate") && is(t, i + 1, "(") && is(t, i + 2, ")")) {
				t.set(i, "LOCALTIMESTAMP");
				t.subList(i + 1, i + 3).clear();
			} else if (word(t.get(i), " min max sum avg count ") && is(t, i + 1, "(") && is(t, i + 2, "select")) {
				// min(select x from ...) -> (select min(x) from ...)
				Object fn = t.remove(i);
				int f = i + 2;
				for (int d = 0; d > 0 || !is(t, f, "from"); f++) d += is(t, f, "(") ? 1 : is(t, f, ")") ? -1 : 0;
				t.add(f, ")");
				t.add(i + 2, "(");
				t.add(i + 2, fn);
			} else if (is(t, i, "(") && is(t, i + 1, "select")) {
				// (select ...) is [not] empty -> [not] exists (select ...)
				int j = i + 1;
				for (int d = 1; d > 0; j++) d += is(t, j, "(") ? 1 : is(t, j, ")") ? -1 : 0;
				boolean not = is(t, j + 1, "not");
				if (is(t, j, "is") && is(t, not ? j + 2 : j + 1, "empty")) {
					t.subList(j, not ? j + 3 : j + 2).clear();
					t.add(i, "exists");
					if (!not) t.add(i, "not");
				}
			}
		}
		Class<?> entity = null, scalar = null;
		for (int i = 0; i < t.size(); i++) {
			if (!is(t, i, "select")) continue;
			int k = is(t, i + 1, "distinct") ? i + 2 : i + 1;
			if (!is(t, k + 1, "from")) continue;
			Class<?> cls = alias.get(t.get(k));
			if (cls != null) { // select s from X s: the entity
				t.set(k, t.get(k) + ".*");
				if (i == 0) entity = cls;
			} else if (i == 0) scalar = type(alias, main, (String) t.get(k));
		}
		int n = 0;
		for (int i = 0; i < t.size(); i++) {
			String p = t.get(i) instanceof String ? (String) t.get(i) : "";
			if (!p.matches("[:?]\\d*")) continue;
			Object v = args[(p.length() > 1 ? Integer.parseInt(p.substring(1)) : ++n) - 1];
			Class<?> type = null; // the type of the property the parameter is compared with or assigned to
			for (int j = i - 1; j >= 0 && t.get(j) instanceof String; j--) {
				if (word(t.get(j), " in not = <> < > <= >= != like ( ")) continue;
				type = type(alias, main, (String) t.get(j));
				break;
			}
			if (v == null && p.startsWith("?")) {
				i = cut(t, i, null) - 1;
				continue;
			}
			List<Object> vs = null;
			if (v instanceof Collection) vs = new ArrayList<>((Collection<?>) v);
			else if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
				vs = new ArrayList<>();
				for (int k = 0; k < Array.getLength(v); k++) vs.add(Array.get(v, k));
			}
			if (vs != null && vs.isEmpty()) { // x in () matches nothing, x not in () everything
				i = cut(t, i, is(t, i - 2, "not") ? "1=1" : "1=0") - 1;
				continue;
			}
			boolean paren = vs != null || is(t, i - 1, "in");
			if (vs == null) vs = Collections.singletonList(v);
			t.remove(i);
			if (paren) t.add(i++, "(");
			for (int k = 0; k < vs.size(); k++) {
				if (k > 0) t.add(i++, ",");
				t.add(i++, new Object[] { convert(vs.get(k), type) });
			}
			if (paren) t.add(i++, ")");
			i--;
		}
		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<>();
		for (Object o : t) {
			if (o instanceof Object[]) {
				binds.add(((Object[]) o)[0]);
				o = "?";
			}
			sql.append(sql.length() > 0 ? " " : "").append(o);
		}
		return new Object[] { sql.toString(), binds, entity, scalar };
	}

	/** removes the predicate around token i (or replaces it with repl), with its and/or; answers where to go on */
	private static int cut(List<Object> t, int i, String repl) {
		String bound = " and or where set , order group having ";
		int a = i, b = i + 1, d = 0;
		for (; a > 0; a--) {
			if (is(t, a - 1, ")")) d++;
			else if (is(t, a - 1, "(") && d-- == 0) break;
			if (d == 0 && word(t.get(a - 1), bound)) break;
		}
		for (d = 0; b < t.size(); b++) {
			if (is(t, b, "(")) d++;
			else if (is(t, b, ")") && d-- == 0) break;
			if (d == 0 && word(t.get(b), bound)) break;
		}
		t.subList(a, b).clear();
		if (repl != null) t.add(a++, repl);
		else if (word(a > 0 ? t.get(a - 1) : "", " and or ")) t.remove(--a);
		else if (a < t.size() && word(t.get(a), " and or ")) t.remove(a);
		else if (is(t, a - 1, "where")) t.remove(--a);
		else t.add(a++, "1=1");
		return a;
	}

	private static boolean is(List<Object> t, int i, String s) {
		return i >= 0 && i < t.size() && s.equalsIgnoreCase(String.valueOf(t.get(i)));
	}

	private static boolean word(Object o, String words) {
		return o instanceof String && words.contains(" " + ((String) o).toLowerCase() + " ");
	}

	/** Java type of a property named as {@code alias.name} or {@code name} (of the statement's first class), or null */
	private static Class<?> type(Map<String, Class<?>> alias, Class<?> main, String name) throws Exception {
		int dot = name.lastIndexOf('.');
		Class<?> cls = dot < 0 ? main : alias.get(name.substring(0, dot));
		PropertyDescriptor p = cls == null ? null : props(cls).get(name.substring(dot + 1).toLowerCase());
		return p == null ? null : p.getPropertyType();
	}

	private static Object convert(Object v, Class<?> type) throws Exception {
		if (v instanceof String && type != null && (Number.class.isAssignableFrom(type) || type == Boolean.class))
			return type.getMethod("valueOf", String.class).invoke(null, ((String) v).trim());
		return v;
	}

	private static PreparedStatement prepare(Connection c, String sql, List<?> vals) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < vals.size(); i++) {
			Object v = vals.get(i);
			ps.setObject(i + 1, v != null && v.getClass() == Date.class ? new Timestamp(((Date) v).getTime()) : v);
		}
		return ps;
	}

	private static Object read(ResultSet rs, int i, Class<?> type) throws Exception {
		if (type == null) return rs.getObject(i);
		if (type == Date.class) {
			Timestamp ts = rs.getTimestamp(i);
			return ts == null ? null : new Date(ts.getTime());
		}
		return type == byte[].class ? rs.getBytes(i) : rs.getObject(i, type);
	}

	/** readable and writable bean properties by lower-case name; a {@code Boolean isX()} counts as a getter */
	private static Map<String, PropertyDescriptor> props(Class<?> cls) throws Exception {
		Map<String, PropertyDescriptor> m = new LinkedHashMap<>();
		for (PropertyDescriptor p : Introspector.getBeanInfo(cls, Object.class).getPropertyDescriptors()) {
			if (p.getReadMethod() == null && p.getWriteMethod() != null && p.getPropertyType() == Boolean.class) {
				try {
					p.setReadMethod(cls.getMethod("is" + p.getWriteMethod().getName().substring(3)));
				} catch (NoSuchMethodException e) {
					// write-only
				}
			}
			if (p.getReadMethod() != null && p.getWriteMethod() != null) m.put(p.getName().toLowerCase(), p);
		}
		return m;
	}

	/** the properties that have a column, in column order */
	private Map<String, PropertyDescriptor> columns(Connection c, Class<?> cls) throws Exception {
		Map<String, PropertyDescriptor> props = props(cls), m = new LinkedHashMap<>();
		try (ResultSet rs = c.getMetaData().getColumns(null, c.getSchema(), table(c, cls), null)) {
			while (rs.next()) {
				PropertyDescriptor p = props.get(rs.getString("COLUMN_NAME").toLowerCase());
				if (p != null) m.put(p.getName(), p);
			}
		}
		return m;
	}

	private List<PropertyDescriptor> keys(Connection c, Class<?> cls) throws Exception {
		Map<String, PropertyDescriptor> props = props(cls);
		Map<Integer, PropertyDescriptor> keys = new TreeMap<>();
		try (ResultSet rs = c.getMetaData().getPrimaryKeys(null, c.getSchema(), table(c, cls))) {
			while (rs.next()) keys.put(rs.getInt("KEY_SEQ"), props.get(rs.getString("COLUMN_NAME").toLowerCase()));
		}
		if (keys.isEmpty() || keys.containsValue(null)) throw new SQLException("no primary key properties for " + cls.getName());
		return new ArrayList<>(keys.values());
	}

	/** the table of the class: the first of the class and its superclasses whose simple name is a table */
	private static String table(Connection c, Class<?> cls) throws Exception {
		List<String> names = new ArrayList<>();
		try (ResultSet rs = c.getMetaData().getTables(null, c.getSchema(), null, null)) {
			while (rs.next()) names.add(rs.getString("TABLE_NAME"));
		}
		for (Class<?> k = cls; k != null; k = k.getSuperclass())
			for (String name : names)
				if (name.equalsIgnoreCase(k.getSimpleName())) return name;
		throw new SQLException("no table for " + cls.getName() + " or its superclasses");
	}

	private static String quote(String name) {
		return '"' + name + '"';
	}
}
