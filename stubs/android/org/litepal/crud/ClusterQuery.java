// Stand-in for LitePal's org.litepal.crud.ClusterQuery: the where(...) query that DataSupport hands out.
package org.litepal.crud;

import java.util.List;

/**
 * Only limit is kept here; LitePal's select, order and offset have no counterpart.
 */
public class ClusterQuery {
    private final String[] conditions;
    private String limit;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public ClusterQuery limit(int value) {
        limit = String.valueOf(value);
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions, limit);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = DataSupport.query(modelClass, conditions, "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
