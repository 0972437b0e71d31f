/*
 * Maps named queries onto the client_connection_info table, keyed by client_name. Reads take the
 * machine name, and optionally a status, from columnData and aggregate over the matching rows.
 * Writes either upsert one column of a machine's row or update its job count under the same where
 * clause.
 */
package com.telvizo.genepanel.entities.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/** The client connection table: a row for each machine that runs a manager. */
public class ClientDao extends AbstractGPREntityDao
{
    /** The column that each of the upserting queries sets; its data is {value, machine name}. */
    private static final Map<String, String> SET_COLUMN = Map.of(
            "UPDATE_CLIENT_CONNECTION_INFO_SET_CONNECTIONSTATUS_WHERE_CLIENTNAME", "connection_status",
            "UPDATE_CLIENT_CONNECTION_INFO_SET_LAST_START_TIME_WHERE_CLIENTNAME", "last_start_time",
            "UPDATE_CLIENT_CONNECTION_INFO_SET_LAST_STOP_TIME_WHERE_CLIENTNAME", "last_stop_time");

    public ClientDao(DataSource dataSource)
    {
        super(dataSource);
    }

    public Object getEntityData(String id, String queryName, Map<String, ?> columnData)
    {
        List<Object> args = new ArrayList<Object>();
        // whereClientName adds its values to args in the order of its placeholders, so the SQL and
        // the argument list stay aligned.
        String where = whereClientName(columnData, args);
        switch (queryName)
        {
            case "SELECT_NUMBER_OF_JOBS_FROM_CLIENT_CONNECTION_INFO_WHERE_CLIENTNAME":
                // max with coalesce always yields one row: 0 when no row matches, so
                // queryForObject never sees an empty result.
                return queryForInteger("SELECT coalesce(max(number_of_jobs), 0) FROM client_connection_info" + where, args.toArray());
            case "SELECT_IS_PRIVATE_FROM_CLIENT_CONNECTION_INFO_WHERE_CLIENTNAME":
                // bool_or is true when any matching row is private; with no matching row, coalesce
                // gives false.
                return jdbcTemplate.queryForObject("SELECT coalesce(bool_or(is_private), false) FROM client_connection_info" + where,
                        Boolean.class, args.toArray());
            default:
                throw unknownQuery(queryName);
        }
    }

    public void updateEntityData(String id, String queryName, Object data, Map<String, ?> columnData)
    {
        String column = SET_COLUMN.get(queryName);
        if (column != null)
        {
            // data must be an Object[] with at least two elements; index 1 is bound to client_name
            // and index 0 to the column, so {v, "vm1"} writes v into the row of vm1.
            Object[] valueAndMachine = (Object[]) data;
            // The column name comes only from SET_COLUMN, one of three fixed names, never from the
            // caller; ON CONFLICT (client_name) needs a unique constraint on client_name.
            jdbcTemplate.update("INSERT INTO client_connection_info (client_name, " + column + ") VALUES (?, ?)"
                    + " ON CONFLICT (client_name) DO UPDATE SET " + column + " = EXCLUDED." + column,
                    valueAndMachine[1], valueAndMachine[0]);
        }
        else if (queryName.equals("UPDATE_CLIENT_CONNECTION_INFO_SET_NUMBER_OF_JOBS_WHERE_CLIENTNAME"))
        {
            List<Object> args = new ArrayList<Object>();
            // The new count goes in first because its placeholder comes before those of the where
            // clause.
            args.add(data);
            jdbcTemplate.update("UPDATE client_connection_info SET number_of_jobs = ?" + whereClientName(columnData, args), args.toArray());
        }
        else
        {
            throw unknownQuery(queryName);
        }
    }

    /** Selects the row of MachineName, and of its status where one is given. */
    private static String whereClientName(Map<String, ?> columnData, List<Object> args)
    {
        args.add(columnData.get("MachineName"));
        // A status that is null, or a key that is absent, selects by machine name alone.
        if (columnData.get("status") == null)
        {
            return " WHERE client_name = ?";
        }
        args.add(columnData.get("status"));
        return " WHERE client_name = ? AND connection_status = ?";
    }
}
