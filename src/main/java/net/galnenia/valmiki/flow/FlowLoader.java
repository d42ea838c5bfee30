/*
 * Source of flow definitions by id, with a version check.
 */
package net.galnenia.valmiki.flow;

public interface FlowLoader {
    Flow loadFlow(String flowId) throws Exception;
    boolean check(String flowId,long version) throws Exception;
}
