/*
 * Runs a single-machine job dispatcher. main first claims a start file by writing a launch token
 * and checking, after a pause, that the token is still there; then a daemon thread keeps rewriting
 * the file with the current time. After loading a Spring context and a per-type parallel limit,
 * main loops forever. Each pass exits the process once nothing waits and nothing runs, and
 * otherwise calls runJob for each job type that has waiting jobs and a free slot. runJob takes a
 * job from a HornetQ queue or from the job table, and startJob records a JobThread in a per-type
 * list before starting it. getRunningJobCountFor prunes finished threads from those lists and
 * marks their jobs in the database, so the lists and isPrivate are state shared across passes.
 */
package com.telvizo.pipeline;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineProcessUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.ProcessCreator;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.utils.ExtendedHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.OverlappingFileLockException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.hornetq.utils.json.JSONException;
import org.hornetq.utils.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * All members are static, and JobThread reaches back into them (appContext, runDesignJob), so the
 * class works as one process-wide dispatcher rather than as separate instances.
 */
public class SimplePipelineManager
{
    private static Logger objLogger = Logger.getLogger(SimplePipelineManager.class.getName());

    /**
     * Set once in main from CONTEXT_FILE. Every DAO lookup goes through
     * appContext.getBean("GPREntityFactory"), so any method that reaches the database, including
     * the public isIdle and reduceClientJobs, throws NullPointerException if it is called before
     * main has loaded the context.
     */
    private static ApplicationContext appContext = null;
    private static Thread thread = null;
    static boolean isStopFilePresent;
    /**
     * Read again from the database at the start of every loop pass. When true, waiting-job queries
     * are narrowed to this machine's name. runJob sets it to true for one count and then to false;
     * the next pass reads it again.
     */
    static boolean isPrivate;
    // Job types: 0 = workflow pipeline, 3 = design, 4 = download design VCF, 5 = reference import
    static ArrayList<JobThread> jobProcessThreads = new ArrayList<JobThread>();
    /**
     * Each list holds the threads that startJob created for one job type (3, 4 or 5). Type 0 and
     * any other type share jobProcessThreads. Threads stay listed until getRunningJobCountFor
     * finds them no longer alive and removes them.
     */
    static ArrayList<JobThread> designJobProcessThreads = new ArrayList<JobThread>();
    static ArrayList<JobThread> downloadDesignJobProcessThreads = new ArrayList<JobThread>();
    static ArrayList<JobThread> refrenceJobProcessThreads = new ArrayList<JobThread>();
    /**
     * The limit applies to each job type on its own, so with a value of 2 up to two jobs of each
     * of the four types can run at once. It stays 1 unless MAX_JOB_RUN_IN_PARALLEL_COUNT parses as
     * an integer.
     */
    private static int maxJobRunCount = 1;
    /**
     * Cached once in main and used as the client or host name in job queries. Some methods fetch
     * the local host name again instead of reading this field.
     */
    private static String machineName;

    /**
     * Obtained lazily by the first runJob call. startJob acknowledges messages through it, which
     * is safe because a non-null message only reaches startJob from inside runJob, after pm has
     * been assigned.
     */
    private static PipelineManagerUtil pm = null;
    /**
     * The file holds decimal milliseconds: first the launch token, then the heartbeat time from
     * each rewrite. Both stop paths delete it before exiting.
     */
    static String  startLockFilePath = null;

    public static void main(String[] args)
    {
        try
        {
            // The config file must be set before the logger and every property lookup below,
            // because they all read from it.
            ApplicationConfig.setApplicationConfigFile("/config/Pipelinemanager.properties");
            PipelineUtil.initializeLogger();
            machineName = PipelineUtil.getLocalHostName();
            startLockFilePath = PipelineProcessUtil.getJobManagerStartFilePath();
            System.out.println("startLockFilePath:: " + startLockFilePath);
            // If the file shows another manager, the process exits with status 0 before writing
            // anything to the start file.
            if (PipelineProcessUtil.isMGRRunning(startLockFilePath))
            {
                System.out.println("Another instance of pipeline Manager is already running");
                System.exit(0);
            }
            System.out.println("new start file is created...make entry of timestamp into that... ");
            
            // With no argument, or a first argument that is null, main returns before the start
            // file is touched or any thread is started, so the process simply ends.
            if (args.length == 0 || args[0] == null)
            {
                return;
            }
            long launchToken;
            try
            {
                // The caller supplies the token, and it is written to the file verbatim. For
                // example, the argument "12345" makes the start file hold the text 12345. A
                // non-numeric argument ends main just as a missing one does.
                launchToken = Long.parseLong(args[0]);
            }
            catch (NumberFormatException nfe)
            {
                return;
            }

            // The token has to be written before the heartbeat thread starts. Otherwise the
            // heartbeat's clock value would replace it and the comparison below would always fail.
            makeTimeEntryInStartFile(launchToken);
            sleepFor(1000);

            objLogger.debug("TT "+launchToken);
            // Re-reading the timestamp after a one-second pause detects a race: if another
            // launcher wrote its own value to the start file in the meantime, the value read back
            // differs from the token and this instance quits, leaving the later writer as the only
            // manager.
            long tokenInStartFile = PipelineProcessUtil.getTimestampFromLock(startLockFilePath);
            objLogger.debug("File : "+tokenInStartFile);
            if (launchToken != tokenInStartFile)
            {
                return;
            }
            // The heartbeat starts only after this instance has won the token check, so a losing
            // launcher never rewrites the file.
            startTimerThread();
            // CONTEXT_FILE names a classpath XML file. If the property is missing, the process
            // exits with status 0 without deleting the start file.
            String contextFilePath = PropertyFileReaderWriter.getApplicationProperty("CONTEXT_FILE");

            if (contextFilePath != null)
            {
                appContext = new ClassPathXmlApplicationContext(contextFilePath);
            }
            else
            {
                System.out.println("Context file not found");
                System.exit(0);
            }

            // Database properties must come from the context before the first DAO call, which is
            // updateDBForStartClientJob a few lines below.
            PipelineUtil.setDBProperties(appContext);

            // Surrounding whitespace is trimmed. A missing or blank value keeps the default of 1,
            // and a value such as "two" fails to parse and also gives 1.
            String count = PipelineUtil.getProperty("MAX_JOB_RUN_IN_PARALLEL_COUNT");
            if ((count != null) && (!count.trim().isEmpty()))
            {
                try
                {
                    maxJobRunCount = Integer.valueOf(count.trim());
                }
                catch (Exception e)
                {
                    maxJobRunCount = 1;
                }
            }

            objLogger.debug(PipelineUtil.getDebugMsg(1130, "main"));
            // Records this machine as Started, with the current time, before the first pass. Both
            // stop paths later record it as Stopped.
            updateDBForStartClientJob();

            // The loop ends only through System.exit in stopProcess, or when a
            // FileNotFoundException or JMSException escapes to the catch blocks below.
            do
            {
                // The private setting is read on every pass, so a change in the database takes
                // effect on the next pass.
                isPrivate = PipelineUtil.isPipelineMgrPrivate(machineName, appContext);
                objLogger.debug("isPrivate: " + isPrivate);
                // In private mode this is the job count stored in this machine's client-connection
                // row; otherwise it is the number of waiting jobs in the job summary table.
                int numJobs = getNumJobs();
                objLogger.debug("numJobs: " + numJobs);
                int runningWorkflowEnginejobCount = getRunningJobCountFor(0);
                objLogger.debug("runningJobCountFor: " + runningWorkflowEnginejobCount);
                // The process shuts down only when no jobs are reported and all four types show
                // zero running. stopProcess then recounts, and it returns without exiting if
                // anything is still running.
                if (numJobs <= 0)
                {
                    if ((runningWorkflowEnginejobCount == 0)
                             && (getRunningJobCountFor(5) == 0)
                             && (getRunningJobCountFor(3) == 0)
                             && (getRunningJobCountFor(4) == 0))
                    {
                        stopProcess();
                    }
                }
                // Counted again because the calls above may have pruned finished threads, and
                // stopProcess may have returned without exiting.
                runningWorkflowEnginejobCount = getRunningJobCountFor(0);
                objLogger.debug("runningJobCountFor2: " + runningWorkflowEnginejobCount);

                int waitingWorkflowEngineJobCount = getWaitingJobCountFor(0);
                objLogger.debug("waitingJobCountFor: " + waitingWorkflowEngineJobCount);

                // Example with the limit at 1: one job running and two waiting gives false; none
                // running and one waiting gives true.
                boolean runJob = (runningWorkflowEnginejobCount < maxJobRunCount) && (waitingWorkflowEngineJobCount > 0);
                objLogger.debug("runJob: " + runJob);
                boolean runDesignJob = (getRunningJobCountFor(3) < maxJobRunCount)
                        && (getWaitingJobCountFor(3) > 0);
                objLogger.debug("runDesignJob:" + runDesignJob);
                boolean downloadDesignJob = (getRunningJobCountFor(4) < maxJobRunCount)
                        && (getWaitingJobCountFor(4) > 0);
                objLogger.debug("downloadDesignJob:" + downloadDesignJob);

                boolean referenceImportJob  = (getRunningJobCountFor(5) < maxJobRunCount)
                                           && (getWaitingJobCountFor(5) > 0);
                objLogger.debug("ReferenceImportJob:" + referenceImportJob);


                // When there is nothing to start, the loop waits 5 seconds. Otherwise the next
                // pass begins straight after the runJob calls.
                if ((numJobs <= 0) || ((runJob == false) && (runDesignJob == false) && (downloadDesignJob == false) && (referenceImportJob == false)))
                {
                      sleepFor(5000);
                }
                else
                {

                    // The types are tried in the order workflow, design, reference import,
                    // download design. Each runJob call starts at most one job, so a pass adds at
                    // most one job per type.
                    if (runJob)
                   {
                       runJob(0);
                   }
                   if (runDesignJob)
                   {
                       runJob(3);
                   }
                   if(referenceImportJob)
                   {
                       runJob(5);
                   }
                   if (downloadDesignJob)
                   {
                       runJob(4);
                   }

                }
            } while (true);

        }
        catch (FileNotFoundException e)
        {
          // A FileNotFoundException ends main. It is only logged here.
          objLogger.error(e);
        }
        catch (JMSException e)
        {
            // A JMSException from runJob or startJob also ends main, after it is printed and
            // logged.
            e.printStackTrace();
            objLogger.error(e);
        }

    }

    /**
     * Starts the heartbeat on a daemon thread. The pause length is fetched from properties again
     * on every iteration, not just once.
     */
    private static void startTimerThread()
    {
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                // This loop never ends; as a daemon thread it does not keep the process alive,
                // so the heartbeat stops when the process exits. The pause between writes comes
                // from DEFAULT_TIME_ENTRY_SLEEP_TIME and defaults to 5000 ms.
                while (true)
                {
                    makeTimeEntryInStartFile();
                    sleepFor(PipelineUtil.getIntProperty("DEFAULT_TIME_ENTRY_SLEEP_TIME", 5000));
                }
            }
        });
        // The daemon flag must be set before start(), because Thread.setDaemon throws
        // IllegalThreadStateException on a thread that has already started.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Writes the current time in milliseconds as decimal text and replaces whatever the file held
     * before. Every failure is printed and swallowed, so one failed write never ends the heartbeat
     * loop.
     */
    private static void makeTimeEntryInStartFile()
    {
        try
        {
            File startFile = new File(startLockFilePath);
            System.out.println("SimplePipelineManager.startLockFilePath:"+startFile.getAbsolutePath());
            objLogger.debug("makeTimeEntryInStartFile() Started: canWrite:"+startFile.canWrite());
            boolean perm = PipelineUtil.getBooleanProperty("DO_NOT_CHECK_WRITE_PERMISSION_FOR_TT_WR", true);
            // The property defaults to true, so by default the write is tried even when canWrite
            // reports false. A failure then ends up in the catch blocks.
            if ((startFile != null) && (startFile.canWrite() || perm))
            {
                String epoch = "" + System.currentTimeMillis();
                System.out.println("current time in millis:: " + epoch);
                // FileOutputStream without append truncates the file, and creates it if it is
                // missing, so the file holds only the latest value.
                FileOutputStream fos = new FileOutputStream(startFile);
                try
                {
                    fos.write(epoch.getBytes());
                    fos.flush();
                }
                finally
                {
                    // Closing in finally releases the file handle even when write or flush throws.
                    fos.close();
                }
            }
        }
        catch (OverlappingFileLockException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            System.out.println("error in make time entry api:: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same write as the heartbeat version, but it stores the caller's token instead of the clock.
     * main calls it once, so the token check can read back exactly what was written.
     */
    private static void makeTimeEntryInStartFile(Long timestamp)
    {
        try
        {
            File startFile = new File(startLockFilePath);
            System.out.println("SimplePipelineManager.startLockFilePath:"+startFile.getAbsolutePath());
            objLogger.debug("makeTimeEntryInStartFile() Started: canWrite:"+startFile.canWrite());
            boolean perm = PipelineUtil.getBooleanProperty("DO_NOT_CHECK_WRITE_PERMISSION_FOR_TT_WR", true);
            objLogger.debug("Permission: " + perm);
            objLogger.debug("startFile: " + startFile);
            objLogger.debug("startFile.canWrite(): " + startFile.canWrite());
            if ((startFile != null) && (startFile.canWrite() || perm))
            {
                System.out.println("current time in millis:: " + timestamp);
                FileOutputStream fos = new FileOutputStream(startFile);
                try
                {
                    fos.write(("" + timestamp).getBytes());
                    fos.flush();
                }
                finally
                {
                    fos.close();
                }
            }
        }
        catch (OverlappingFileLockException e)
        {
            objLogger.debug("FileWriteException");
            e.printStackTrace();
        }
        catch (Exception e)
        {
            System.out.println("error in make time entry api:: " + e.getMessage());
            objLogger.debug("FileWriteException");
            e.printStackTrace();
        }
    }

    /**
     * An interrupt is printed and swallowed, and the sleep just ends early. The interrupted status
     * stays cleared, so callers carry on as if the full time had passed.
     */
    private static void sleepFor(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Picks the list for the type: 3, 4 and 5 have their own lists, and 0 or any other value uses
     * jobProcessThreads. It removes dead threads and updates the database for each one. The result
     * is the larger of the list size and the running count stored for this type and machine.
     * Example: three listed threads with one dead leaves 2; if the table reports 3, the method
     * returns 3.
     */
    private static int getRunningJobCountFor(int jobType)
    {
        int count = 0;
        ArrayList<JobThread> p_jobProcessThreads = jobProcessThreads;
        if(jobType == 3)
        {
            p_jobProcessThreads = designJobProcessThreads;
        }
        else if (jobType == 4)
        {
            p_jobProcessThreads = downloadDesignJobProcessThreads;
        }
        else if(jobType == 5)
        {
            p_jobProcessThreads = refrenceJobProcessThreads;
        }
        

        int jobThreadSize = p_jobProcessThreads.size();
        if (jobThreadSize > 0)
        {
            // The loop walks backward so that remove(i) shifts only entries that have already been
            // checked.
            for (int i = jobThreadSize - 1; i >= 0; i--)
            {
                if (p_jobProcessThreads.get(i).isAlive() == false)
                {
                    JobThread finishedThread = p_jobProcessThreads.remove(i);
                    System.out.println("remove thread with job id:: " + finishedThread.getJobID());
                    // For design and download-design jobs, the design named by GPR_DESIGN_ID is
                    // updated. A thread without arguments skips this step.
                    if (finishedThread.getJobType() == 3 || finishedThread.getJobType() == 4)
                    {
                        System.out.println("job type is:: " + finishedThread.getJobType());
                        JobArguments jobArgs = finishedThread.getJobArgument();
                        if (jobArgs != null)
                        {
                            String designID = (String) jobArgs.getJobProperties().get("GPR_DESIGN_ID");
                            System.out.println("designID:: " + designID);
                            updateDesignStatusToFailed(designID);
                        }                      
                    }

                    if(finishedThread.getJobType() == 5)
                    {
                         updateReferenceStatusToFailed(finishedThread.getJobID());  
                    }
                    // Every removed thread's job id goes to UPDATE_JOB_STATUS_AFTER_PROCESS_STOP,
                    // whether the thread ended normally or by an exception.
                    updateStatus(finishedThread.getJobID());
                }
            }
            count = p_jobProcessThreads.size();



        }

       // Taking the maximum means a job that the table still counts as running on this machine
       // keeps its slot, even after its thread has left the list or if it was never listed here.
       int runningJobsCount = getNumberOFRunningJobs(jobType);
       if(runningJobsCount > count)
       {
           count = runningJobsCount ;
       }

        objLogger.debug("getRunningJobCount end: for jobtype: " + jobType + " and count= " + count);
       return count;
    }

    /**
     * Returns true only when all four types count zero. Each count prunes finished threads and
     * writes their database updates, so this check has side effects.
     */
    public static boolean isIdle()
    {
        boolean result = false;
        boolean mutationJobIsIdle = getRunningJobCountFor(0) == 0;
        boolean designJobIsIdle = getRunningJobCountFor(3) == 0;
        boolean downloadDesignJobIsIdle = getRunningJobCountFor(4) == 0;
        boolean referenceImportJobIsIdle = getRunningJobCountFor(5) == 0;

        if (mutationJobIsIdle && designJobIsIdle && downloadDesignJobIsIdle && referenceImportJobIsIdle)
        {
            result = true;
        }
        return result;
    }

    private static void updateStatus(String jobID)
    {
      // The factory bean and DAO are looked up again on every call; nothing is cached.
      IGPREntityDao jobDao = ((IGPRFactory)(appContext.getBean("GPREntityFactory"))).getGPREntityDao("JobDao");
      jobDao.updateEntityData(jobID, "UPDATE_JOB_STATUS_AFTER_PROCESS_STOP", null, null);
     
    }

     /**
      * Called only for finished type-5 threads. It passes the job id, not a reference id, to the
      * reference-status update.
      */
     private static void updateReferenceStatusToFailed(String jobID)
    {
       IGPREntityDao jobDao = ((IGPRFactory)(appContext.getBean("GPREntityFactory"))).getGPREntityDao("JobDao");
       jobDao.updateEntityData(jobID, "UPDATE_REFERENCE_STATUS_AFTER_PROCESS_STOP", null, null);
       
    }

    /**
     * The design id comes from the finished job's GPR_DESIGN_ID property. A null id is passed
     * through to the DAO unchanged.
     */
    private static void updateDesignStatusToFailed(String designID)
    {
        IGPREntityDao designDao = ((IGPRFactory)(appContext.getBean("GPREntityFactory"))).getGPREntityDao("DesignDao");
        designDao.updateEntityData(designID, "UPDATE_DESIGN_STATUS_FROM_GPR_DESIGN_DETAILS", null, null);
         System.out.println("In API setDesignStatusToFailed....design ID: " + designID);
       
    }

    /**
     * In private mode, reads the job count from this machine's client row, keyed by MachineName.
     * Otherwise it counts every waiting job in the summary table, with no machine filter.
     */
    private static int getNumJobs()
    {
        IGPRFactory factory = ((IGPRFactory)(appContext.getBean("GPREntityFactory")));
        IGPREntityDao jobDao = factory.getGPREntityDao("JobDao");
        IGPREntityDao clientDao = factory.getGPREntityDao("ClientDao");
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("MachineName", machineName);
        Integer count = 0;

        objLogger.debug("getNumJobs isPrivate: " + isPrivate);
        objLogger.debug("getNumJobs machineName: " + machineName);
       if (isPrivate)
        {
            count = (Integer) clientDao.getEntityData(null, "SELECT_NUMBER_OF_JOBS_FROM_CLIENT_CONNECTION_INFO_WHERE_CLIENTNAME", paramMap);
       }
        else
        {
            count = (Integer) jobDao.getEntityData(null, "GET_NUMBER_OF_WAITING_JOBS_FROM_JOB_SUMMARY", null);
        }

        objLogger.debug("getNumJobs count: " + count);
        return count;
    }

    /**
     * Counts all four types again, which prunes threads once more. Only when every count is zero
     * does it delete the start file, record Stopped with the stop time, and exit with status 0.
     * Otherwise it returns and the main loop carries on.
     */
    private static void stopProcess()
    {
        int numberOfWorkflowRunningJobs = getRunningJobCountFor(0);
        int numberOfDesignRunningJobs = getRunningJobCountFor(3);
        int numberOfdownLoadRunningJobs = getRunningJobCountFor(4);
        int numberOfReferrnceRunningJobs = getRunningJobCountFor(5);
         if ((numberOfWorkflowRunningJobs == 0) && (numberOfDesignRunningJobs == 0) && (numberOfdownLoadRunningJobs == 0) && (numberOfReferrnceRunningJobs == 0))
        {
            System.gc();
            System.out.println("garbage collection run...");
            // The result of the delete is only printed, and the shutdown continues even if it
            // fails.
            boolean deleted = (new File(startLockFilePath)).delete();
            System.out.println("start file deleted:: "+deleted);
            updateDBForClientJob();

            objLogger.debug("stopProcess end");
            System.exit(0);
        }
        objLogger.debug("stopProcess end witout exit");

    }

    /**
     * Goes through the same shutdown steps as stopProcess, but without checking for running jobs
     * first.
     */
    private static void stopProcessForcibly()
    {
        System.gc();
        System.out.println("garbage collection run...");
        boolean deleted = (new File(startLockFilePath)).delete();
        System.out.println("start file deleted:: "+deleted);
        updateDBForClientJob();

        objLogger.debug("focibly stopProcess end");
        System.exit(0);
    }

    /**
     * Two separate updates on this machine's client row: the status becomes Stopped, and the last
     * stop time becomes now.
     */
    private static void updateDBForClientJob()
    {
        String machineName = PipelineUtil.getLocalHostName();
        IGPREntityDao clientDao = ((IGPRFactory)(appContext.getBean("GPREntityFactory"))).getGPREntityDao("ClientDao");
        clientDao.updateEntityData(null, "UPDATE_CLIENT_CONNECTION_INFO_SET_CONNECTIONSTATUS_WHERE_CLIENTNAME", new Object[]
                {
                        "Stopped", machineName
                }, null);
        clientDao.updateEntityData(null, "UPDATE_CLIENT_CONNECTION_INFO_SET_LAST_STOP_TIME_WHERE_CLIENTNAME", new Object[]
                {
                        new Timestamp(new Date().getTime()), machineName
                }, null);
    }

   
    /**
     * Mirrors updateDBForClientJob: the status becomes Started, and the last start time becomes
     * now.
     */
    private static void updateDBForStartClientJob()
    {
      String machineName = PipelineUtil.getLocalHostName();
      IGPREntityDao clientDao = ((IGPRFactory)(appContext.getBean("GPREntityFactory"))).getGPREntityDao("ClientDao");
      clientDao.updateEntityData(null, "UPDATE_CLIENT_CONNECTION_INFO_SET_CONNECTIONSTATUS_WHERE_CLIENTNAME", new Object[]
              {
                      "Started", machineName
              }, null);
      clientDao.updateEntityData(null, "UPDATE_CLIENT_CONNECTION_INFO_SET_LAST_START_TIME_WHERE_CLIENTNAME", new Object[]
              {
                      new Timestamp(new Date().getTime()), machineName
              }, null);
    }

    /**
     * Returns the first waiting job id of the type, in the order the query returns them, or null
     * when there is none. JOB_TYPE is passed as a string, for example "3". In private mode the
     * list is also filtered by this machine's name.
     */
    private static String getWaitingJobID(int jobType)
    {
        IGPRFactory factory =  (IGPRFactory)appContext.getBean("GPREntityFactory");
        IGPREntityDao jobDao = factory.getGPREntityDao("JobDao");
        String jobID = null;
        List<String> listOfJobIDs = null;
        Map<String, Object> columnData = new HashMap<String, Object>();
        if (isPrivate)
        {
            columnData.put("JOB_TYPE",""+jobType);
            columnData.put("CLIENT_NAME",machineName);
            listOfJobIDs = (List<String>) jobDao.getEntityData(null, "SELECT_JOB_ID_FROM_JOB_SUMMARY_TABLE_WHERE_STATUS_IS_WAITING_AND_JOBTYPE_IS_AND_IS_HOST_NAME", columnData);
        }
        else
        {
            columnData.put("JOB_TYPE",""+jobType);                
            listOfJobIDs = (List<String>) jobDao.getEntityData(null, "SELECT_JOB_ID_FROM_JOB_SUMMARY_TABLE_WHERE_STATUS_IS_WAITING_AND_JOBTYPE_IS", columnData);
        }
        jobID = listOfJobIDs.isEmpty() ? null : listOfJobIDs.get(0);
        return jobID;
    }

    /**
     * Uses one of two routes. When the queue service is up, a waiting job already in the table
     * comes first; otherwise a queue message is taken. When the service is down, only the table is
     * used. Each call starts at most one job.
     */
    private static void runJob(int jobType) throws JMSException
    {
        if (pm == null)
        {
            pm = PipelineManagerUtil.getInstance();
        }
        objLogger.debug("runJob started");
        if (pm.isHornetQServiceRunning())
        {
            System.out.println("HornetQ service is running.. Before checking for jobs in queue we will check if there are any jobs in waiting state when service was down...");

            // Table jobs go ahead of new messages. They are started with a null message, so
            // nothing is acknowledged for them.
            String jobID = getWaitingJobID(jobType);
            if (jobID != null)
            {
                System.out.println("Found job when hornetq service was down:: " + jobID);
                IGPRFactory factory =  (IGPRFactory)appContext.getBean("GPREntityFactory");
                IGPREntityDao jobDao = factory.getGPREntityDao("JobDao");
                Map<String, Object> columnData = new HashMap<String, Object>();
                String jobExecutionContext = (String) jobDao.getEntityData(jobID, "SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID", columnData);
                JobArguments jobArguments = JobArguments.generateJobArguments(jobExecutionContext);
                startJob(null, jobArguments, jobID, jobType);
            }
            else
            {
                System.out.println("Do not found any jobs in waiting state when hornetq service was down...");
                System.out.println("So proceeding with newly submitted jobs...");

                boolean repeatprocess = true;
                Message message = null;
                // The loop repeats only when a message arrives whose job has a non-null status
                // other than Waiting; that message is acknowledged and skipped. It stops when
                // there is no message, or when the job's status is null or Waiting. An unknown
                // jobType leaves message null.
                while (repeatprocess)
                {
                    repeatprocess = false;
                    if(jobType == 0)
                    {
                        message = pm.listenForWorkflowJob("MutationPipelineQueue", isPrivate,jobType);
                    }else if(jobType == 3)
                    {
                        message = pm.listenForWorkflowJob("DesignPipelineQueue", isPrivate,jobType);
                    }
                    else if(jobType == 4)
                    {
                        message = pm.listenForWorkflowJob("DownloadDesignPipelineQueue", isPrivate,jobType);
                    }
                    else if (jobType == 5)
                    {
                        // Reference import jobs listen on the same queue name as workflow jobs;
                        // only the jobType argument differs.
                        message = pm.listenForWorkflowJob("MutationPipelineQueue", isPrivate, jobType);
                    }


                    if (message != null)
                    {
                        JobArguments jobArgs = pm.getJobArgumentFromMessage(message);
                        IGPRFactory factory =  (IGPRFactory)appContext.getBean("GPREntityFactory");
                        IGPREntityDao jobDao = factory.getGPREntityDao("JobDao");
                        String  jobStatus = (String)jobDao.getEntityData(jobArgs.getJobID().trim(), "GET_STATUS_OF_JOB", null);
                        if(jobStatus != null &&  ! jobStatus.equalsIgnoreCase("Waiting"))
                        {
                            System.out.println("job is already completed without HornetQ "+jobArgs.getJobID());
                            repeatprocess = true;
                            pm.ackMessage(message);
                            continue;
                        }
                    }
                }
                if (message != null)
                {
                    JobArguments jobArgs = pm.getJobArgumentFromMessage(message);
                    if (jobArgs != null)
                    {
                        objLogger.debug("job Id:: " + jobArgs.getJobID());
                        // True when the job has no HOST_NAME, or when HOST_NAME names this
                        // machine.
                        boolean currentJobPrivate = isCurrentJobPrivate(jobArgs);
                        if (isPrivate == true && currentJobPrivate)
                        {
                            startJob(message, jobArgs, jobArgs.getJobID(), jobType);
                        }
                        else
                        {
                            // Sets isPrivate to true just long enough to count the waiting jobs
                            // tied to this machine, then sets it to false.
                            isPrivate = true;
                            int countOfPrivatejob = getWaitingJobCountFor(jobType);
                            objLogger.debug("number of private jobs in waiting state:: " + countOfPrivatejob);
                            isPrivate = false;
                            sleepFor(1000);

                            // Example decisions: with 2 private jobs waiting and a job for this
                            // machine, it starts. With 0 private jobs waiting, it starts whatever
                            // HOST_NAME says. With 2 waiting and HOST_NAME naming another machine,
                            // neither branch runs, so the message is neither started nor
                            // acknowledged.
                            if (countOfPrivatejob != 0 && currentJobPrivate)
                            {
                                startJob(message, jobArgs, jobArgs.getJobID(), jobType);
                            }
                            else if (countOfPrivatejob == 0)
                            {
                                startJob(message, jobArgs, jobArgs.getJobID(), jobType);
                            }
                        }
                    }
                }
            }
        }
        else   // if hornetq service is not available then check in database for waiting jobs.
        {
            System.out.println("HornetQ service is down.. Before checking for jobs in database we will check if there are any jobs in waiting state when service was running...");

            String jobID = getWaitingJobID(jobType);
            if (jobID == null)
            {
                System.out.println("Do not found any jobs in waiting state when hornetq service was running...");
                System.out.println("So proceeding with newly submitted jobs...");
                // The second lookup runs only when this machine's running count for the type is
                // below the limit. It repeats the same query, so it can only find a job that
                // became waiting in between.
                int count = getNumberOFRunningJobs(jobType);
                if (count < maxJobRunCount)
                {
                    jobID = getWaitingJobID(jobType);
                }
                 System.out.println("jobID= " + jobID);               
            }
            else
            {
                System.out.println("Found job when hornetq service was running:: " + jobID);
            }

            // Rebuilds the job's arguments from the execution context stored in the table, then
            // starts it with a null message.
            if (jobID != null)
            {
                IGPRFactory factory =  (IGPRFactory)appContext.getBean("GPREntityFactory");
                IGPREntityDao jobDao = factory.getGPREntityDao("JobDao");
                Map<String, Object> columnData = new HashMap<String, Object>();
                String jobExecutionContext = (String) jobDao.getEntityData(jobID, "SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID", columnData);
                JobArguments jobArguments = JobArguments.generateJobArguments(jobExecutionContext);
                startJob(null, jobArguments, jobID, jobType);
            }
        }
        objLogger.debug("runJob end");
    }

    /**
     * Always filters by this machine's name, whatever isPrivate is. The DAO result is unboxed from
     * Integer.
     */
    private static int getNumberOFRunningJobs(int jobType)
    {
        IGPRFactory factory =  (IGPRFactory)appContext.getBean("GPREntityFactory");
        IGPREntityDao jobDao = factory.getGPREntityDao("JobDao");
        int jobCount = 0;
        Map<String, Object> columnData = new HashMap<String, Object>();
        columnData.put("JOB_TYPE",""+jobType);
        columnData.put("CLIENT_NAME",machineName);
        jobCount = (Integer)jobDao.getEntityData(null, "SELECT_NUMBER_OF_RUNNING_JOBS_FROM_JOB_SUMMARY_TABLE_JOB_TYPE_IS_AND_HOST_NAME_IS", columnData);
        return jobCount;
    }

    /**
     * A job whose status is Aborted or missing is skipped. Otherwise a thread is created and
     * listed under its type before it starts, so running counts see it straight away. The message,
     * if there is one, is acknowledged whether or not the job started.
     */
    private static void startJob(Message message, JobArguments jobArguments, String jobID, int jobType) throws JMSException
    {
        objLogger.debug("startJob started of jobtype:: " + jobType);

        JobThread jobProcess = null;
        if(isJobAborted(jobID) == false)  
        {
          // For types other than 3 and 4, the JobThread constructor reads the first sample's
          // read-group id, so the arguments must be non-null and hold at least one sample.
          jobProcess = new JobThread(jobID, jobArguments, jobType);
        
          if(jobType == 3)
          {
              designJobProcessThreads.add(jobProcess);
          }
          else if(jobType == 4)
          {
                downloadDesignJobProcessThreads.add(jobProcess);
          }
          else if (jobType == 5)
         {
                refrenceJobProcessThreads.add(jobProcess);
         }
         else
         {
          jobProcessThreads.add(jobProcess);
         }
         try
         {
            // Lowers this machine's client job count by one. A failure is printed and does not
            // stop the job from starting.
            reduceClientJobs();
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
        jobProcess.start();
        }
        if(message != null)
        {
           pm.ackMessage(message);
        }
        objLogger.debug("startJob end of jobtype: " + jobType );
    }

    /**
     * For every type except 4, the count is the number of waiting job ids. For type 4, each
     * waiting job's design status is looked up: jobs matching the first message text are counted,
     * jobs matching the second have their job status updated and are not counted, and all others
     * are ignored.
     */
    static int getWaitingJobCountFor(int jobType)
    {
        IGPRFactory factory =  (IGPRFactory)appContext.getBean("GPREntityFactory");
        IGPREntityDao jobDao = factory.getGPREntityDao("JobDao");
        Map<String, Object> columnData = new HashMap<String, Object>();
        List<String> jobIDs = null;
        int count = 0;
        if (isPrivate)
        {
            columnData.put("JOB_TYPE",""+jobType);
            columnData.put("CLIENT_NAME",machineName);
           jobIDs = (List<String>) jobDao.getEntityData(null, "SELECT_JOB_ID_FROM_JOB_SUMMARY_TABLE_WHERE_STATUS_IS_WAITING_AND_JOBTYPE_IS_AND_IS_HOST_NAME", columnData);
        }
        else
        {
            columnData.put("JOB_TYPE",""+jobType);
            jobIDs = (List<String>) jobDao.getEntityData(null, "SELECT_JOB_ID_FROM_JOB_SUMMARY_TABLE_WHERE_STATUS_IS_WAITING_AND_JOBTYPE_IS", columnData);
        }

        if(jobType == 4)
        {
              for(String jobID: jobIDs)
              {
                   Map<String, Object> colData = new HashMap<String, Object>();
                   String jobExecutionContext = (String) jobDao.getEntityData(jobID, "SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID", colData);
                   JobArguments jobArguments = JobArguments.generateJobArguments(jobExecutionContext);
                   String designID = (String)jobArguments.getJobProperties().get("GPR_DESIGN_ID");
                   System.out.println("GPRDEsignID in getwaiting job count for download design job:: " + designID);
                   String status = (String)((IGPRFactory)(appContext.getBean("GPREntityFactory"))).getGPREntityDao("DesignDao").getEntityData(designID, "DESIGN_STATUS", null);

                   System.out.println("import status: " + status);
                   // Statuses are compared case-insensitively with the message texts that Messages
                   // returns for these ids.
                   if(status.equalsIgnoreCase(Messages.getMessage(151474)))
                   {
                       count ++;
                   }
                   else if(status.equalsIgnoreCase(Messages.getMessage(150463)))
                   {
                        String jobIDinColumnData = jobArguments.getJobID();
                         System.out.println("jobID in getwaiting job count for download design job:: "+ jobIDinColumnData);
                         if(jobIDinColumnData != null)
                         {
                             updateStatus(jobIDinColumnData);
                         }
                   } 
              }
        }
         else
        {
            count  =  jobIDs.size();      
        }

        System.out.println("JobIDs from getWaitingJobCountFor-->" + jobIDs);
        objLogger.debug("getWaitingJobCountFor end:" + jobType + " count:" + count);
        return count;
    }

    /**
     * A job with no status row counts as aborted too, so startJob will not start it.
     */
    private static boolean isJobAborted(String jobID)
    {
        IGPREntityDao jobDao = ((IGPRFactory)(appContext.getBean("GPREntityFactory"))).getGPREntityDao("JobDao");
        boolean isAborted = false;
        String status = (String) jobDao.getEntityData(jobID, "SELECT_STATUS_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID", null);
        if (status == null || status.equalsIgnoreCase("Aborted"))
        {
            isAborted = true;
            objLogger.debug("isJobAborted for:" + jobID + " true");
        }
        return isAborted;
    }

    /**
     * HOST_NAME is trimmed and compared without regard to case. For example, " NodeA " matches a
     * machine name of "nodea". A missing HOST_NAME counts as private to this machine.
     */
    private static boolean isCurrentJobPrivate(JobArguments jobArguments)
    {
        Object obj = jobArguments.getJobProperties().get("HOST_NAME");
        if ((obj != null) && (!obj.toString().trim().equalsIgnoreCase(machineName)))
        {
            return false;
        }
        return true;
    }

    public static void reduceClientJobs()
    {
        String machineName = PipelineUtil.getLocalHostName();
        System.out.println("PipeUtil machine name: " + machineName);
        IGPREntityDao clientDao = ((IGPRFactory)(appContext.getBean("GPREntityFactory"))).getGPREntityDao("ClientDao");
        Map<String, Object> columnData = new HashMap<String, Object>();
        columnData.put("MachineName", machineName);
        columnData.put("status", "Started");
        int numberOfRunningJob = (Integer) clientDao.getEntityData(null, "SELECT_NUMBER_OF_JOBS_FROM_CLIENT_CONNECTION_INFO_WHERE_CLIENTNAME", columnData);
        // Writes count minus one when the count is positive; otherwise it writes the count
        // unchanged. Examples: 3 becomes 2, 0 stays 0, -1 stays -1.
        clientDao.updateEntityData(null, "UPDATE_CLIENT_CONNECTION_INFO_SET_NUMBER_OF_JOBS_WHERE_CLIENTNAME", numberOfRunningJob <= 0 ? numberOfRunningJob : numberOfRunningJob - 1, columnData);
    }

    /**
     * Starts the design VCF process with values taken either from the given arguments or, when
     * they are null, from the execution context stored in the table. DESIGN_JOB_NAME holds a
     * property key, and that property's value is passed on as the program to run.
     */
    public static void runDesignJob(JobArguments jobArguments, String jobID)
    {
        if(jobArguments != null)
        {
            ExtendedHashMap<String, Object> properties = jobArguments.getJobProperties();
            String appName = properties.get("DESIGN_JOB_NAME").toString();
            String designFolderPath = (String) properties.get("DESIGN_FOLDER_PATH");
            String designName = (String) properties.get("DESIGN_NAME");
            String designID = (String) properties.get("DESIGN_ID");
            String bedfilefullpathWithName = (String) properties.get("BED_FILE_PATH_STRING");
            String vcfFilePathAndName = (String) properties.get("DESIGN_VCF_FILE_PATH_STRING");
            ProcessCreator.startDesignVCFProcess(PipelineUtil.getProperty(appName), designFolderPath, designName, designID,jobID,bedfilefullpathWithName,vcfFilePathAndName, true);

        }
        else
        {
            IGPREntityDao jobDao = ((IGPRFactory)(appContext.getBean("GPREntityFactory"))).getGPREntityDao("JobDao");
            // A null execution context means nothing is started and nothing is reported.
            String jobExecutionContext = (String) jobDao.getEntityData(jobID, "SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID", null);
            if (jobExecutionContext != null)
            {
                try
                {
                    // The context is JSON whose jobProperties field is itself a string, which is
                    // converted into the property map. A JSONException is printed and nothing is
                    // started.
                    JSONObject ld = new JSONObject(jobExecutionContext);

                    String jobProperties = (String) ld.get("jobProperties");
                    HashMap<String,Object> properties = PipelineUtil.convertStringToObjectMap(jobProperties);
                    String appName = properties.get("DESIGN_JOB_NAME").toString();
                    String designFolderPath = (String) properties.get("DESIGN_FOLDER_PATH");
                    String designName = (String) properties.get("DESIGN_NAME");
                    String designID = (String) properties.get("DESIGN_ID");
                    String bedfilefullpathWithName = (String) properties.get("BED_FILE_PATH_STRING");
                    String vcfFilePathAndName = (String) properties.get("DESIGN_VCF_FILE_PATH_STRING");
                    ProcessCreator.startDesignVCFProcess(PipelineUtil.getProperty(appName), designFolderPath, designName, designID,jobID,bedfilefullpathWithName,vcfFilePathAndName, true);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }  
            }
        }
    }

    /**
     * One thread per job, created and listed by startJob. It keeps the job id, arguments and type
     * so that getRunningJobCountFor can mark the database after the thread ends.
     */
    public static class JobThread extends Thread
    {
        String jobID;
        String sampleId;
        JobArguments jobArgument;
        int jobType;

        public JobThread(String ID, JobArguments arguments, int jobtype)
        {
            jobID = ID;
            jobType = jobtype;
            // Design types (3 and 4) do not need a sample id. All other types read it from the
            // first sample entry.
            if(jobType != 3 && jobType != 4)
            {
                 sampleId = arguments.getSampleInfoList().get(0).getReadgroupInfo().getReadGroupId();
            }
            jobArgument = arguments;
        }

        public String getJobID()
        {
            return jobID;
        }

        public JobArguments getJobArgument()
        {
            return jobArgument;
        }

        public int getJobType()
        {
            return jobType;
        }

        @Override
        public void run()
        {
            // Chooses among four paths, depending on whether arguments are present and whether the
            // type is a design type. Design types go through runDesignJob, and all others through
            // WorkflowExecutor.
            if (jobArgument != null)
            {
                if (jobType != 3 && jobType != 4)
                {
                    WorkflowExecutor.startWorkflowEngine(jobArgument);
                }
                else
                {
                    runDesignJob(jobArgument, jobID);

                }

            }
            else
            {
                if (jobType != 3 && jobType != 4)
                {
                    // Without arguments, the workflow engine gets the raw execution context from
                    // the table, together with the sample id captured in the constructor.
                    IGPREntityDao jobDao = ((IGPRFactory)(appContext.getBean("GPREntityFactory"))).getGPREntityDao("JobDao");                    
                    Map<String, Object> columnData = new HashMap<String, Object>();
                    String jobExecutionContext = (String) jobDao.getEntityData(jobID, "SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID", columnData);
                    WorkflowExecutor.startWorkflowEngine(jobID, sampleId,jobExecutionContext);
                }
                else
                {
                    runDesignJob(null, jobID);
                }

            }
        }
    }
   
}
