package com.telvizo.genepanel.constants;

/**
 * Names the settings file, a classpath resource, that the whole program reads.
 */
public class ApplicationConfig
{
    private static String applicationConfigFile;

    /**
     * Set this before any setting is read: while it is null, every lookup finds no settings file
     * and gets null.
     */
    public static void setApplicationConfigFile(String resourcePath)
    {
        applicationConfigFile = resourcePath;
    }

    public static String getApplicationConfigFile()
    {
        return applicationConfigFile;
    }
}
