/*
 * Builds a new DAO on each call, choosing the class by exact name and handing it the data source
 * given to the setter. setDataSource must run first, because each DAO builds its JdbcTemplate in
 * its constructor.
 */
package com.telvizo.genepanel.entities.factory;

import com.telvizo.genepanel.entities.dao.ClientDao;
import com.telvizo.genepanel.entities.dao.DesignDao;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.dao.JobDao;

import javax.sql.DataSource;

/**
 * The bean GPREntityFactory of the context file: hands out the DAOs by name, on its data source.
 */
public class GPREntityFactory implements IGPRFactory
{
    private DataSource dataSource;

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public IGPREntityDao getGPREntityDao(String daoName)
    {
        switch (daoName)
        {
            case "JobDao":
                return new JobDao(dataSource);
            case "ClientDao":
                return new ClientDao(dataSource);
            case "DesignDao":
                return new DesignDao(dataSource);
            default:
                // Names are matched exactly, case included.
                throw new IllegalArgumentException("No DAO named " + daoName);
        }
    }
}
