package net.galnenia.valmiki.flow;

import java.util.List;

/**
 * 分支路径组
 * 会调用action 根据action 执行结果 返回路径
 */
public interface RouteGroup extends Action {
    List<Route> getRoutes();

    /**
     * Script whose result picks which routes are returned.
     */
    Script getAction();

}
