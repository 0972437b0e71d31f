package com.telvizo.genepanel.utility;

import com.telvizo.genepanel.constants.ApplicationConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyFileReaderWriter
{
    /**
     * Reads a value from the settings file named by ApplicationConfig; null when the key is missing.
     * The file is read on each call, so a changed file takes effect without a restart.
     */
    public static String getApplicationProperty(String key) throws FileNotFoundException
    {
        String resource = ApplicationConfig.getApplicationConfigFile();
        // A path without a leading slash is resolved against this class's package.
        InputStream in = (resource == null) ? null : PropertyFileReaderWriter.class.getResourceAsStream(resource);
        if (in == null)
        {
            // A null name and a missing resource both end here, so callers handle one exception.
            throw new FileNotFoundException("Settings file not found: " + resource);
        }
        Properties properties = new Properties();
        try (InputStream stream = in)
        {
            // The stream is closed here even where loading fails.
            properties.load(stream);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Settings file not readable: " + resource, e);
        }
        String value = properties.getProperty(key);
        // Trimmed, so a value such as "5445 " still parses as a number.
        return (value == null) ? null : value.trim();
    }
}
