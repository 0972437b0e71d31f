/*
 * Hands out a DAO chosen by a name such as JobDao.
 */
package com.telvizo.genepanel.entities.factory;

import com.telvizo.genepanel.entities.dao.IGPREntityDao;

public interface IGPRFactory
{
    IGPREntityDao getGPREntityDao(String daoName);
}
