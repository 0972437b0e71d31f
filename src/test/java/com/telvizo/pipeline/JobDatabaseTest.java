/*
 * Drives runs through ManagerHarness and checks the database rows and the output they leave behind
 * in the job, design, reference and client tables.
 */
package com.telvizo.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class JobDatabaseTest
{
    @Test
    public void recordsWhatAStoppedProcessLeftUnfinished() throws Exception
    {
        ManagerHarness harness = new ManagerHarness();
        harness.addJob("W-old", 0, "Waiting", ManagerHarness.HOST, "{}", "mutationJob");
        harness.addJob("W-new", 0, "Waiting", ManagerHarness.HOST, "{}", "mutationJob");
        // An Aborted job is not Waiting, so none of the waiting-job queries lists it.
        harness.addJob("W-aborted", 0, "Aborted", ManagerHarness.HOST, "{}", "mutationJob");
        // The design tool finds no BED file, and the reference job's folder is a file: the
        // engine finds no jobInput.json. Both programs exit without reporting.
        harness.db.update("INSERT INTO gpr_design_details VALUES ('D1', 'InProgress')");
        // Job type 3, with a BED path that does not exist in the test folder.
        harness.addJob("D-job", 3, "Waiting", ManagerHarness.HOST, harness.designProperties("D-job", "D1", harness.dir.resolve("none.bed")), "designJob");
        harness.db.update("INSERT INTO reference_import VALUES ('R-job', 'InProgress')");
        harness.addJob("R-job", 5, "Waiting", ManagerHarness.HOST, "{}", "referenceJob");
        // A plain file where the job folder should be makes Files.createDirectories in
        // createJobJSONFile fail, so jobInput.json is not written.
        Files.writeString(harness.dir.resolve("R-job"), "not a folder");

        // The argument is the current time in milliseconds, as text.
        ManagerHarness.Result run = harness.run("" + System.currentTimeMillis());

        // A zero exit code is expected even though two of the jobs fail.
        assertEquals(0, run.exitCode);
        assertEquals("Completed", harness.status("job_summary", "job_id", "W-old"));
        assertEquals("Completed", harness.status("job_summary", "job_id", "W-new"));
        // JobDao orders waiting jobs by created_at and then job_id; by job_id alone W-new would
        // come first, so this order holds only if W-old has the earlier created_at.
        assertTrue(run.output.indexOf("W-old/jobInput.json") < run.output.indexOf("W-new/jobInput.json"));
        assertEquals("Aborted", harness.status("job_summary", "job_id", "W-aborted"));
        // No folder for W-aborted shows that the job was never prepared.
        assertFalse(Files.exists(harness.dir.resolve("W-aborted")));
        // These come from the after-stop updates: Waiting or Running jobs and InProgress imports
        // become Failed, and the design's status text is replaced.
        assertEquals("Failed", harness.status("job_summary", "job_id", "D-job"));
        assertEquals("Failed", harness.status("gpr_design_details", "design_id", "D1"));
        assertEquals("Failed", harness.status("job_summary", "job_id", "R-job"));
        assertEquals("Failed", harness.status("reference_import", "job_id", "R-job"));
    }

    @Test
    public void privateManagerRunsOnlyItsOwnJobsAndSharedOneAny() throws Exception
    {
        ManagerHarness harness = new ManagerHarness();
        // One private client row for this host with one job recorded; the count is expected to be
        // 0 after the run.
        harness.db.update("INSERT INTO client_connection_info (client_name, number_of_jobs, is_private) VALUES (?, 1, true)", ManagerHarness.HOST);
        harness.addJob("P-own", 0, "Waiting", ManagerHarness.HOST, "{}", "mutationJob");
        harness.addJob("P-other", 0, "Waiting", "another-host", "{}", "mutationJob");

        assertEquals(0, harness.run("" + System.currentTimeMillis()).exitCode);
        assertEquals("Completed", harness.status("job_summary", "job_id", "P-own"));
        // The private manager leaves alone a job meant for another machine.
        assertEquals("Waiting", harness.status("job_summary", "job_id", "P-other"));
        assertEquals(0, clientJobCount(harness));

        // With no private row, the next run takes waiting jobs of any host.
        harness.db.update("UPDATE client_connection_info SET is_private = false");
        assertEquals(0, harness.run("" + System.currentTimeMillis()).exitCode);
        assertEquals("Completed", harness.status("job_summary", "job_id", "P-other"));
        assertEquals(0, clientJobCount(harness));
    }

    private static int clientJobCount(ManagerHarness harness)
    {
        // queryForObject needs exactly one row, so this relies on the table holding only this
        // host's row.
        return harness.db.queryForObject("SELECT number_of_jobs FROM client_connection_info", Integer.class);
    }
}
