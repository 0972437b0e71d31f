/*
 * Static helpers shared by the manager: typed reads of the settings through
 * PropertyFileReaderWriter, logger and host setup, database wiring of the Spring context, a
 * privacy check through ClientDao, JSON decoding for JobArguments, and the writing of
 * jobInput.json. Every settings read goes back to the file, so a value changed between two calls
 * is seen by the second.
 */
package com.telvizo.genepanel.utility;

import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.SampleInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.hornetq.utils.json.JSONArray;
import org.hornetq.utils.json.JSONException;
import org.hornetq.utils.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class PipelineUtil
{
    private static Logger objLogger = Logger.getLogger(PipelineUtil.class.getName());

    /** A setting, or null where the key or the settings file is missing. */
    public static String getProperty(String key)
    {
        try
        {
            // FileNotFoundException means no settings resource is named or found; an unreadable
            // file raises IllegalStateException instead, which passes through to the caller.
            return PropertyFileReaderWriter.getApplicationProperty(key);
        }
        catch (FileNotFoundException e)
        {
            objLogger.error(e.getMessage());
            return null;
        }
    }

    public static int getIntProperty(String key, int defaultValue)
    {
        String value = getProperty(key);
        try
        {
            // The value arrives trimmed; "5000" gives 5000, while null, "" or "5s" give the
            // default.
            return (value == null) ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue)
    {
        String value = getProperty(key);
        // Only true or false, in any case, are accepted; "yes" or "1" give the default, where
        // Boolean.parseBoolean alone would read them as false.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
        {
            return Boolean.parseBoolean(value);
        }
        return defaultValue;
    }

    public static void initializeLogger()
    {
        PropertyConfigurator.configure(PipelineUtil.class.getResource("/log4j.properties"));
    }

    public static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            // Falls back to the literal localhost, so callers always get a name, for example for
            // the private-queue selector.
            return "localhost";
        }
    }

    public static String getDebugMsg(int messageNumber, String methodName)
    {
        // The message text is a MessageFormat pattern whose {0} receives the method name.
        return MessageFormat.format(Messages.getMessage(messageNumber), methodName);
    }

    /** Points the context's data source at the database that the settings name. */
    public static void setDBProperties(ApplicationContext appContext)
    {
        // The bean must be a DriverManagerDataSource named dataSource; a setting that is not found
        // leaves the url, user or password null.
        DriverManagerDataSource dataSource = appContext.getBean("dataSource", DriverManagerDataSource.class);
        dataSource.setUrl(getProperty("DB_URL"));
        dataSource.setUsername(getProperty("DB_USER"));
        dataSource.setPassword(getProperty("DB_PASSWORD"));
    }

    public static boolean isPipelineMgrPrivate(String machineName, ApplicationContext appContext)
    {
        // A new ClientDao is built on each call; a machine with no row counts as not private.
        IGPRFactory factory = (IGPRFactory) appContext.getBean("GPREntityFactory");
        Map<String, Object> columnData = new HashMap<String, Object>();
        columnData.put("MachineName", machineName);
        // Boolean.TRUE.equals turns any result other than true into false.
        return Boolean.TRUE.equals(factory.getGPREntityDao("ClientDao").getEntityData(null, "SELECT_IS_PRIVATE_FROM_CLIENT_CONNECTION_INFO_WHERE_CLIENTNAME", columnData));
    }

    /** The members of a JSON object, given as text, in a map. */
    public static HashMap<String, Object> convertStringToObjectMap(String json) throws JSONException
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        JSONObject object = new JSONObject(json);
        // keys() gives a raw iterator here, hence the cast; nested objects and arrays are stored
        // as JSONObject and JSONArray values, not converted to maps.
        for (Iterator<?> keys = object.keys(); keys.hasNext();)
        {
            String key = (String) keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }

    /** Writes the job's jobInput.json, the input of the workflow engine, into its job folder. */
    public static void createJobJSONFile(JobArguments jobArguments, boolean isAutoPP)
    {
        // The folder from JobArguments already ends in a separator, so plain concatenation forms
        // the path.
        Path file = Paths.get(jobArguments.getUNCJobFolder() + "jobInput.json");
        try
        {
            JSONArray readGroupIds = new JSONArray();
            for (SampleInfo sample : jobArguments.getSampleInfoList())
            {
                // The ids keep the order of the sample list, as do the job type names below.
                readGroupIds.put(sample.getReadgroupInfo().getReadGroupId());
            }
            JSONArray jobTypeNames = new JSONArray();
            for (AbstractSureCallDataFile dataFile : jobArguments.getSureCallDataFile().getDataList())
            {
                jobTypeNames.put(dataFile.getJobTypeName());
            }
            JSONObject input = new JSONObject();
            input.put("jobID", jobArguments.getJobID());
            input.put("jobType", jobArguments.getJobType());
            input.put("readGroupIds", readGroupIds);
            input.put("jobTypeNames", jobTypeNames);
            input.put("autoPostProcessing", isAutoPP);
            // Missing parent folders are created, but this fails when the folder path exists as a
            // plain file, and the catch below then leaves no file.
            Files.createDirectories(file.getParent());
            // Indented by two spaces; any earlier jobInput.json is replaced.
            Files.write(file, input.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException | JSONException e)
        {
            // The failure is only logged, so the caller gets no sign of whether the file exists.
            objLogger.error("jobInput.json not written: " + file, e);
        }
    }
}
