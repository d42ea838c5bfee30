// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import bsh.ExternalNameSpace;
import bsh.Interpreter;
import bsh.Primitive;

public final class BeanUtils {
	private BeanUtils() {
	}

	/**
	 * Runs the scripts in order in one scope whose variables are the map, and returns the
	 * last one's value as a plain Java object. "bsh" is BeanShell; another type is looked up
	 * by name in javax.script.
	 */
	public static Object executeScript(String type, Map<String, Object> vars, String[] scripts) throws Exception {
		Object result = null;
		if ("bsh".equals(type)) {
			Interpreter interpreter = new Interpreter();
			ExternalNameSpace space = new ExternalNameSpace(interpreter.getNameSpace(), "script", new ScriptMap(vars));
			for (String script : scripts) {
				if (!StringUtils.isEmpty(script)) {
					result = unwrap(interpreter.eval(script, space));
				}
			}
			return result;
		}
		ScriptEngine engine = new ScriptEngineManager().getEngineByName(type);
		if (engine == null) {
			throw new IllegalArgumentException("no script engine for type " + type);
		}
		SimpleBindings bindings = new SimpleBindings(vars);
		for (String script : scripts) {
			if (!StringUtils.isEmpty(script)) {
				result = engine.eval(script, bindings);
			}
		}
		return result;
	}

	private static Object unwrap(Object value) {
		if (value == Primitive.NULL || value == Primitive.VOID) {
			return null;
		}
		return value instanceof Primitive ? ((Primitive)value).getValue() : value;
	}

	/**
	 * The script's view of the variables. ExternalNameSpace puts back every variable it reads,
	 * and takes a null value as undefined: such a put is dropped, and a key that the map
	 * contains with a null value reads as Primitive.NULL.
	 */
	private static class ScriptMap extends AbstractMap<String, Object> {
		private final Map<String, Object> map;
		private final Map<Object, Object> read = new HashMap<>();

		ScriptMap(Map<String, Object> map) {
			this.map = map;
		}

		@Override
		public boolean containsKey(Object key) {
			return map.containsKey(key);
		}

		@Override
		public Object get(Object key) {
			Object value = map.get(key);
			if (value == null && map.containsKey(key)) {
				value = Primitive.NULL;
			}
			if (value != null) {
				read.put(key, value);
			}
			return value;
		}

		@Override
		public Object put(String key, Object value) {
			if (read.containsKey(key) && unwrap(read.get(key)) == unwrap(value)) {
				return null;
			}
			read.remove(key);
			return map.put(key, unwrap(value));
		}

		@Override
		public Object remove(Object key) {
			read.remove(key);
			return map.remove(key);
		}

		@Override
		public Set<Map.Entry<String, Object>> entrySet() {
			return map.entrySet();
		}
	}

	/** The type Map<key, value>. */
	public static Type getMapType(Class<?> key, Class<?> value) {
		return new ParameterizedType() {
			@Override
			public Type[] getActualTypeArguments() {
				return new Type[]{key, value};
			}

			@Override
			public Type getRawType() {
				return Map.class;
			}

			@Override
			public Type getOwnerType() {
				return null;
			}

			@Override
			public String toString() {
				return "java.util.Map<" + key.getName() + ", " + value.getName() + ">";
			}
		};
	}

	@SuppressWarnings("rawtypes")
	public static Class getClassForName(String name) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return Class.forName(name, true, loader != null ? loader : BeanUtils.class.getClassLoader());
	}

	/**
	 * The type that the class concrete gives to the type variable of the class generic,
	 * through its superclasses and interfaces; the variable itself when it stays unresolved,
	 * null when generic is not a supertype.
	 */
	public static Type getRealType(Class<?> generic, String typeVariable, Class<?> concrete) {
		return resolve(concrete, generic, typeVariable, new HashMap<>());
	}

	private static Type resolve(Type type, Class<?> generic, String name, Map<TypeVariable<?>, Type> outer) {
		Class<?> raw = toClass(type);
		if (raw == null || !generic.isAssignableFrom(raw)) {
			return null;
		}
		TypeVariable<?>[] variables = raw.getTypeParameters();
		Map<TypeVariable<?>, Type> bindings = new HashMap<>();
		if (type instanceof ParameterizedType) {
			Type[] arguments = ((ParameterizedType)type).getActualTypeArguments();
			for (int i = 0; i < variables.length; i++) {
				bindings.put(variables[i], outer.getOrDefault(arguments[i], arguments[i]));
			}
		}
		if (raw == generic) {
			for (TypeVariable<?> variable : variables) {
				if (variable.getName().equals(name)) {
					return bindings.getOrDefault(variable, variable);
				}
			}
			return null;
		}
		List<Type> supers = new ArrayList<>(List.of(raw.getGenericInterfaces()));
		if (raw.getGenericSuperclass() != null) {
			supers.add(0, raw.getGenericSuperclass());
		}
		for (Type superType : supers) {
			Type result = resolve(superType, generic, name, bindings);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/** The class of a type: a parameterized type's raw class, a variable's or wildcard's first bound. */
	public static Class<?> toClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>)type;
		}
		if (type instanceof ParameterizedType) {
			return toClass(((ParameterizedType)type).getRawType());
		}
		if (type instanceof TypeVariable) {
			return toClass(((TypeVariable<?>)type).getBounds()[0]);
		}
		if (type instanceof WildcardType) {
			return toClass(((WildcardType)type).getUpperBounds()[0]);
		}
		if (type instanceof GenericArrayType) {
			Class<?> component = toClass(((GenericArrayType)type).getGenericComponentType());
			return component == null ? null : java.lang.reflect.Array.newInstance(component, 0).getClass();
		}
		return null;
	}
}
