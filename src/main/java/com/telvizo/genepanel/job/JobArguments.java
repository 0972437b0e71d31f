/*
 * Parses a job's execution context once, in generateJobArguments, into an object that the manager
 * and PipelineUtil.createJobJSONFile read through its getters. The folder is made to end in a
 * separator so that callers can append a file name. jobProperties is a second JSON text, decoded
 * into a map. Each sample and each data file keeps one field only. The map and lists are filled
 * during parsing and returned live, so every caller shares the same objects.
 */
package com.telvizo.genepanel.job;

import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.SureCallInputFile;
import com.telvizo.utils.ExtendedHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hornetq.utils.json.JSONArray;
import org.hornetq.utils.json.JSONException;
import org.hornetq.utils.json.JSONObject;

/**
 * A job's arguments, from its execution context: the JSON object stored in the job table and
 * carried by queue messages, for example
 * {"jobID":"J1","jobType":0,"uncJobFolder":"/data/J1/","jobProperties":"{\"HOST_NAME\":\"vm\"}",
 *  "sampleInfoList":[{"readGroupId":"RG1"}],"dataList":[{"jobTypeName":"mutationJob"}]}.
 * jobProperties is a string that holds a JSON object.
 */
public class JobArguments
{
    private static Logger objLogger = Logger.getLogger(JobArguments.class.getName());

    private String jobID;
    private int jobType;
    private String uncJobFolder;
    private final ExtendedHashMap<String, Object> jobProperties = new ExtendedHashMap<String, Object>();
    private final List<SampleInfo> sampleInfoList = new ArrayList<SampleInfo>();
    private final SureCallDataFile sureCallDataFile = new SureCallDataFile();

    /** The arguments of an execution context; null where there is none or it is not JSON. */
    public static JobArguments generateJobArguments(String executionContext)
    {
        if (executionContext == null)
        {
            return null;
        }
        try
        {
            JSONObject context = new JSONObject(executionContext);
            JobArguments arguments = new JobArguments();
            // The null default leaves jobID null when it is absent; optInt gives 0 for a missing
            // or non-numeric jobType.
            arguments.jobID = context.optString("jobID", null);
            arguments.jobType = context.optInt("jobType");
            String folder = context.optString("uncJobFolder", "");
            // Example: "/data/J1" becomes "/data/J1/" where the separator is "/"; a missing folder
            // gives the bare separator.
            arguments.uncJobFolder = (folder.endsWith("/") || folder.endsWith("\\")) ? folder : folder + File.separator;
            // A jobProperties text that is not a JSON object raises JSONException, which fails the
            // whole parse.
            arguments.jobProperties.putAll(PipelineUtil.convertStringToObjectMap(context.optString("jobProperties", "{}")));
            JSONArray samples = context.optJSONArray("sampleInfoList");
            // A missing sampleInfoList leaves the list empty; an element without readGroupId
            // throws, and the method returns null.
            for (int i = 0; samples != null && i < samples.length(); i++)
            {
                arguments.sampleInfoList.add(new SampleInfo(samples.getJSONObject(i).getString("readGroupId")));
            }
            JSONArray dataFiles = context.optJSONArray("dataList");
            for (int i = 0; dataFiles != null && i < dataFiles.length(); i++)
            {
                arguments.sureCallDataFile.dataList.add(new SureCallInputFile(dataFiles.getJSONObject(i).getString("jobTypeName")));
            }
            return arguments;
        }
        catch (JSONException e)
        {
            // Any malformed part, not only the outer object, ends here and discards what was
            // already parsed.
            objLogger.error("Execution context is not valid JSON: " + executionContext, e);
            return null;
        }
    }

    public String getJobID()
    {
        return jobID;
    }

    public int getJobType()
    {
        return jobType;
    }

    public String getUNCJobFolder()
    {
        return uncJobFolder;
    }

    public ExtendedHashMap<String, Object> getJobProperties()
    {
        return jobProperties;
    }

    public List<SampleInfo> getSampleInfoList()
    {
        return sampleInfoList;
    }

    public SureCallDataFile getSureCallDataFile()
    {
        return sureCallDataFile;
    }

    /** The job's data files. */
    public static class SureCallDataFile
    {
        private final List<AbstractSureCallDataFile> dataList = new ArrayList<AbstractSureCallDataFile>();

        public List<AbstractSureCallDataFile> getDataList()
        {
            return dataList;
        }
    }
}
