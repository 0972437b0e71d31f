/*
 * Reads and rewrites the status of one design in gpr_design_details by design_id, with status
 * texts taken from the message bundle.
 */
package com.telvizo.genepanel.entities.dao;

import com.telvizo.genepanel.utility.Messages;

import java.util.Map;

import javax.sql.DataSource;

/** The design details table. */
public class DesignDao extends AbstractGPREntityDao
{
    public DesignDao(DataSource dataSource)
    {
        super(dataSource);
    }

    public Object getEntityData(String id, String queryName, Map<String, ?> columnData)
    {
        if (queryName.equals("DESIGN_STATUS"))
        {
            // Null when no design has this id.
            return queryForString("SELECT status FROM gpr_design_details WHERE design_id = ?", id);
        }
        throw unknownQuery(queryName);
    }

    /** A design that is not ready (message 151474) when its job stopped has failed (message 150463). */
    public void updateEntityData(String id, String queryName, Object data, Map<String, ?> columnData)
    {
        if (!queryName.equals("UPDATE_DESIGN_STATUS_FROM_GPR_DESIGN_DETAILS"))
        {
            throw unknownQuery(queryName);
        }
        // IS DISTINCT FROM also matches a null status, where != would not, so the only rows left
        // unchanged are those already holding message 151474's text.
        jdbcTemplate.update("UPDATE gpr_design_details SET status = ? WHERE design_id = ? AND status IS DISTINCT FROM ?",
                Messages.getMessage(150463), id, Messages.getMessage(151474));
    }
}
