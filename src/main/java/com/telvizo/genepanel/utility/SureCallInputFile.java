package com.telvizo.genepanel.utility;

/** The data file that an execution context lists. */
public class SureCallInputFile extends AbstractSureCallDataFile
{
    public SureCallInputFile(String jobTypeName)
    {
        // jobTypeName comes from an entry of the context's dataList.
        super(jobTypeName);
    }
}
