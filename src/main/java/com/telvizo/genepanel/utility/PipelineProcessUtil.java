package com.telvizo.genepanel.utility;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PipelineProcessUtil
{
    public static String getJobManagerStartFilePath()
    {
        return PipelineUtil.getProperty("JOB_MANAGER_START_FILE_PATH");
    }

    /**
     * True while the start file holds a time that a live manager's heartbeat keeps fresh: no older
     * than three heartbeats. The file of a manager that died goes stale and blocks no new start.
     */
    public static boolean isMGRRunning(String startFilePath)
    {
        // A missing or unreadable file gives 0, so the age is huge and the manager counts as not
        // running.
        long heartbeat = System.currentTimeMillis() - getTimestampFromLock(startFilePath);
        // With the default sleep of 5000 ms, a time under 15000 ms old means a live manager. A
        // time in the future also counts as live.
        return heartbeat < 3L * PipelineUtil.getIntProperty("DEFAULT_TIME_ENTRY_SLEEP_TIME", 5000);
    }

    /** The number that the start file holds; 0 where there is no file or no number in it. */
    public static long getTimestampFromLock(String startFilePath)
    {
        try
        {
            // The file holds milliseconds since the epoch as text, and surrounding whitespace is
            // ignored.
            return Long.parseLong(new String(Files.readAllBytes(Paths.get(startFilePath)), StandardCharsets.UTF_8).trim());
        }
        catch (IOException | NumberFormatException e)
        {
            return 0L;
        }
    }
}
