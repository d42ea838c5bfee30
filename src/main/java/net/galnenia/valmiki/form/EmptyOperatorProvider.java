/*
 * Operator provider that knows no operator. Each identity and organisation getter returns an empty
 * string, and getAuthority returns null for every component and row.
 */
package net.galnenia.valmiki.form;

import java.util.Set;

/**
 * 空权限提供器
 *
 */
public class EmptyOperatorProvider implements OperatorProvider {

    /**
     * Shared instance; the private constructor keeps it the only one.
     */
    public static final EmptyOperatorProvider INSTANCE = new EmptyOperatorProvider();

    private EmptyOperatorProvider() {
    }

    @Override
    public String getOperator(FormProperty component) {
        return "";
    }

    @Override
    public String getOperatorName(FormProperty component) {
        return "";
    }

    @Override
    public String getOperationId(FormProperty component) {
        return "";
    }

    @Override
    public String getOrgName(FormProperty component) {
        return "";
    }

    @Override
    public String getOrgId(FormProperty component) {
        return "";
    }

    @Override
    public Set<String> getAuthority(FormProperty component, String rowId) {
        return null;
    }

}
