package com.telvizo.genepanel.utility;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.SampleInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/** Starts the outside programs that do a job's work. */
public class ProcessCreator
{
    private static Logger objLogger = Logger.getLogger(ProcessCreator.class.getName());

    /** Runs the workflow engine on the job's jobInput.json; true when it exits 0. */
    public static boolean startWorkflowProcess(JobArguments jobArguments)
    {
        // This always waits for the engine to exit.
        return run(workflowCommand(jobArguments), true);
    }

    /** As above, passing also the job ID and the samples' read group IDs. */
    public static boolean startWorkflowProcess(String jobID, boolean waitForExit, List<SampleInfo> sampleInfoList, JobArguments jobArguments)
    {
        List<String> command = workflowCommand(jobArguments);
        // ProcessBuilder takes no null argument, so a null job ID goes as an empty one and the
        // read group IDs keep their places.
        command.add(Objects.toString(jobID, ""));
        for (SampleInfo sample : sampleInfoList)
        {
            command.add(sample.getReadgroupInfo().getReadGroupId());
        }
        return run(command, waitForExit);
    }

    /** Runs the design VCF tool at appPath; true when it exits 0, or once started where not waiting. */
    public static boolean startDesignVCFProcess(String appPath, String designFolderPath, String designName, String designID,
            String jobID, String bedFile, String vcfFile, boolean waitForExit)
    {
        List<String> command = new ArrayList<String>();
        // The arguments have a fixed order. A null one becomes an empty string instead of being
        // dropped, so later arguments keep their positions.
        for (String argument : Arrays.asList(appPath, designFolderPath, designName, designID, jobID, bedFile, vcfFile))
        {
            command.add(Objects.toString(argument, ""));
        }
        return run(command, waitForExit);
    }

    private static List<String> workflowCommand(JobArguments jobArguments)
    {
        // The command is the engine path, the jobInput.json path, then the job ID. It is copied
        // into an ArrayList because the list from Arrays.asList cannot grow and callers add to it.
        return new ArrayList<String>(Arrays.asList(PipelineUtil.getProperty("WORKFLOW_ENGINE_PATH"),
                jobArguments.getUNCJobFolder() + "jobInput.json", jobArguments.getJobID()));
    }

    private static boolean run(List<String> command, boolean waitForExit)
    {
        objLogger.info("Starting " + command);
        try
        {
            // The child writes to this process's own output and error, so nothing has to drain a
            // pipe for it to keep running.
            Process process = new ProcessBuilder(command).inheritIO().start();
            // Without waiting, a process that starts counts as a success whatever its exit code.
            return !waitForExit || process.waitFor() == 0;
        }
        catch (IOException e)
        {
            objLogger.error("Could not start " + command, e);
            return false;
        }
        catch (InterruptedException e)
        {
            // This restores the interrupt flag that waitFor cleared. The child keeps running.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
