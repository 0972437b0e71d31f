package com.telvizo.genepanel.utility;

/** A data file of a job, named with the kind of job that it is input to. */
public abstract class AbstractSureCallDataFile
{
    private final String jobTypeName;

    protected AbstractSureCallDataFile(String jobTypeName)
    {
        this.jobTypeName = jobTypeName;
    }

    /**
     * These names go into jobInput.json in the order of the context's dataList.
     */
    public String getJobTypeName()
    {
        return jobTypeName;
    }
}
