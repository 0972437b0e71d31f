/*
 * Maps named queries onto job_summary and reference_import, each keyed by job_id or filtered by
 * JOB_TYPE and CLIENT_NAME from columnData. Reads return a single string, a count, or a list of
 * waiting job ids oldest first. Writes mark rows that are still unfinished as Failed once the
 * program that ran the job has stopped.
 */
package com.telvizo.genepanel.entities.dao;

import java.util.Map;

import javax.sql.DataSource;

/** The job summary table, and the reference import records of its jobs. */
public class JobDao extends AbstractGPREntityDao
{
    private static final String WAITING_JOB_IDS = "SELECT job_id FROM job_summary WHERE status = 'Waiting' AND job_type = ?";
    /**
     * created_at orders the queue, and job_id breaks ties, so jobs with equal times still come in
     * a fixed order.
     */
    private static final String OLDEST_FIRST = " ORDER BY created_at, job_id";

    public JobDao(DataSource dataSource)
    {
        super(dataSource);
    }

    public Object getEntityData(String id, String queryName, Map<String, ?> columnData)
    {
        switch (queryName)
        {
            case "SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID":
                // Null when no job has this id.
                return queryForString("SELECT execution_context FROM job_summary WHERE job_id = ?", id);
            case "SELECT_STATUS_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID":
            case "GET_STATUS_OF_JOB":
                return queryForString("SELECT status FROM job_summary WHERE job_id = ?", id);
            case "GET_NUMBER_OF_WAITING_JOBS_FROM_JOB_SUMMARY":
                // Counts waiting jobs of every type and every host.
                return queryForInteger("SELECT count(*) FROM job_summary WHERE status = 'Waiting'");
            case "SELECT_JOB_ID_FROM_JOB_SUMMARY_TABLE_WHERE_STATUS_IS_WAITING_AND_JOBTYPE_IS":
                // Gives an empty list when no job waits; columnData must hold JOB_TYPE.
                return jdbcTemplate.queryForList(WAITING_JOB_IDS + OLDEST_FIRST, String.class, jobType(columnData));
            case "SELECT_JOB_ID_FROM_JOB_SUMMARY_TABLE_WHERE_STATUS_IS_WAITING_AND_JOBTYPE_IS_AND_IS_HOST_NAME":
                return jdbcTemplate.queryForList(WAITING_JOB_IDS + " AND host_name = ?" + OLDEST_FIRST, String.class,
                        jobType(columnData), columnData.get("CLIENT_NAME"));
            case "SELECT_NUMBER_OF_RUNNING_JOBS_FROM_JOB_SUMMARY_TABLE_JOB_TYPE_IS_AND_HOST_NAME_IS":
                return queryForInteger("SELECT count(*) FROM job_summary WHERE status = 'Running' AND job_type = ? AND host_name = ?",
                        jobType(columnData), columnData.get("CLIENT_NAME"));
            default:
                throw unknownQuery(queryName);
        }
    }

    public void updateEntityData(String id, String queryName, Object data, Map<String, ?> columnData)
    {
        switch (queryName)
        {
            // A program that finished its job has set the job's final status itself.
            case "UPDATE_JOB_STATUS_AFTER_PROCESS_STOP":
                // Only rows still Waiting or Running change, so a Completed or Aborted status
                // stays as it is.
                jdbcTemplate.update("UPDATE job_summary SET status = 'Failed' WHERE job_id = ? AND status IN ('Waiting', 'Running')", id);
                break;
            case "UPDATE_REFERENCE_STATUS_AFTER_PROCESS_STOP":
                // Only an InProgress import is marked Failed; a job with no import row updates
                // nothing.
                jdbcTemplate.update("UPDATE reference_import SET status = 'Failed' WHERE job_id = ? AND status = 'InProgress'", id);
                break;
            default:
                throw unknownQuery(queryName);
        }
    }

    private static int jobType(Map<String, ?> columnData)
    {
        // Accepts an Integer or a numeric string; a missing key throws NullPointerException and a
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(columnData.get("JOB_TYPE").toString());
    }
}
