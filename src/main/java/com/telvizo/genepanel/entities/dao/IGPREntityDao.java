package com.telvizo.genepanel.entities.dao;

import java.util.Map;

/**
 * Reads and writes entities through named queries: id is the entity's key where the query takes
 * one, columnData the query's other values by column name, data the value to write.
 */
public interface IGPREntityDao
{
    /**
     * The DAOs here throw IllegalArgumentException for a query name they do not know.
     */
    Object getEntityData(String id, String queryName, Map<String, ?> columnData);

    void updateEntityData(String id, String queryName, Object data, Map<String, ?> columnData);
}
