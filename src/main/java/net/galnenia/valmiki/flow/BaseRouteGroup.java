/*
 * Models an action that carries an ordered list of routes, exposed as an unmodifiable view, plus
 * an extra action script alongside the id, name and condition inherited from BaseAction.
 */
package net.galnenia.valmiki.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分支路径组的基本实现
 */
public class BaseRouteGroup extends BaseAction implements RouteGroup {
	private static final long serialVersionUID = 1L;

	private final List<Route> routes = new ArrayList<>();
	private Script action;

	@Override
	public List<Route> getRoutes() {
		return Collections.unmodifiableList(routes);
	}

	public void addRoute(Route route) {
		routes.add(route);
	}

	@Override
	public Script getAction() {
		return action;
	}

	public void setAction(Script action) {
		this.action = action;
	}
}
