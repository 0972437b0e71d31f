/*
 * Holds a sample's read group id, wrapped in a ReadgroupInfo, as JobArguments builds it from each
 * sampleInfoList entry and createJobJSONFile reads it back.
 */
package com.telvizo.genepanel.job;

public class SampleInfo
{
    private final ReadgroupInfo readgroupInfo;

    public SampleInfo(String readGroupId)
    {
        readgroupInfo = new ReadgroupInfo(readGroupId);
    }

    public ReadgroupInfo getReadgroupInfo()
    {
        return readgroupInfo;
    }

    public static class ReadgroupInfo
    {
        private final String readGroupId;

        public ReadgroupInfo(String readGroupId)
        {
            this.readGroupId = readGroupId;
        }

        public String getReadGroupId()
        {
            return readGroupId;
        }
    }
}
