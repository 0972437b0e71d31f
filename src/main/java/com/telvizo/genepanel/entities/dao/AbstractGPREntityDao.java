/*
 * Shared base of the DAOs: it holds one JdbcTemplate built on the given data source and gives
 * subclasses query helpers for their getEntityData and updateEntityData. It also builds the
 * exception they throw for a query name they do not handle.
 */
package com.telvizo.genepanel.entities.dao;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

abstract class AbstractGPREntityDao implements IGPREntityDao
{
    protected final JdbcTemplate jdbcTemplate;

    protected AbstractGPREntityDao(DataSource dataSource)
    {
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /** The first column of the first row, or null where there is no row. */
    protected String queryForString(String sql, Object... args)
    {
        List<String> values = jdbcTemplate.queryForList(sql, String.class, args);
        return values.isEmpty() ? null : values.get(0);
    }

    protected Integer queryForInteger(String sql, Object... args)
    {
        // queryForObject needs exactly one row, so this suits count and aggregate queries, which
        // always return one row.
        return jdbcTemplate.queryForObject(sql, Integer.class, args);
    }

    protected static IllegalArgumentException unknownQuery(String queryName)
    {
        return new IllegalArgumentException("Unknown query " + queryName);
    }
}
