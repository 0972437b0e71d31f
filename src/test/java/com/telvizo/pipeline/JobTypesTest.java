/*
 * Starts the manager once, as its own process, over one waiting job of each type (workflow 0,
 * design 3, two download-design 4s, reference import 5), and checks that this run reported the
 * broker down. Each test then reads the job folders, files and status rows that the single run
 * left, through the shared static harness and result. The last two tests add a job after that run
 * and call the workflow engine directly in this JVM, so the manager never sees them.
 */
package com.telvizo.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvizo.genepanel.job.JobArguments;

import java.nio.file.Files;
import java.nio.file.Path;

import org.hornetq.utils.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** One manager run, with the broker down, over a waiting job of each type. */
public class JobTypesTest
{
    /**
     * Shared by every test: its temporary folder holds each job's folder, and its database holds
     * the status rows checked.
     */
    private static ManagerHarness harness;
    private static ManagerHarness.Result run;

    @BeforeClass
    public static void runManager() throws Exception
    {
        harness = new ManagerHarness();
        Path bed = harness.dir.resolve("panel.bed");
        // A track header, then two 0-based BED intervals; all three design jobs point at this one
        // file.
        Files.writeString(bed, "track name=panel\nchr1\t100\t200\nchr2\t5000\t5100\n");
        // addJob gives each call a later creation time than the one before, so W0 is the oldest
        // job.
        harness.addJob("W0", 0, "Waiting", ManagerHarness.HOST, "{\"HOST_NAME\":\"" + ManagerHarness.HOST + "\"}", "mutationJob");
        // Each design job starts from a different design status: D3 InProgress for the design job,
        // D4 Ready and D4-failed Failed for the download jobs.
        harness.db.update("INSERT INTO gpr_design_details VALUES ('D3', 'InProgress'), ('D4', 'Ready'), ('D4-failed', 'Failed')");
        harness.addJob("J3", 3, "Waiting", ManagerHarness.HOST, harness.designProperties("J3", "D3", bed), "designJob");
        harness.addJob("J4", 4, "Waiting", ManagerHarness.HOST, harness.designProperties("J4", "D4", bed), "designJob");
        harness.addJob("J4-failed", 4, "Waiting", ManagerHarness.HOST, harness.designProperties("J4-failed", "D4-failed", bed), "designJob");
        harness.db.update("INSERT INTO reference_import VALUES ('J5', 'InProgress')");
        harness.addJob("J5", 5, "Waiting", ManagerHarness.HOST, "{}", "referenceJob");
        // The current time in milliseconds is the start token; ManagerStartTest shows that without
        // a numeric one the manager exits 0 and writes no start file.
        run = harness.run("" + System.currentTimeMillis());
        assertEquals(run.output, 0, run.exitCode);
        // Every job checked below was handled by this run, which found the broker unreachable.
        assertTrue(run.output.contains("HornetQ service is down"));
    }

    @Test
    public void workflowJobGetsItsInputAndIsRunByTheEngine() throws Exception
    {
        JSONObject input = new JSONObject(Files.readString(harness.dir.resolve("W0/jobInput.json")));
        assertEquals("W0", input.getString("jobID"));
        assertEquals(0, input.getInt("jobType"));
        assertEquals("RG-W0", input.getJSONArray("readGroupIds").getString(0));
        assertEquals("mutationJob", input.getJSONArray("jobTypeNames").getString(0));
        assertTrue(input.getBoolean("autoPostProcessing"));
        assertTrue(Files.exists(harness.dir.resolve("W0/workflowOutput.json")));
        assertEquals("Completed", harness.status("job_summary", "job_id", "W0"));
    }

    @Test
    public void designJobWritesTheVcfFromTheBedFile() throws Exception
    {
        String vcf = Files.readString(harness.dir.resolve("J3/J3.vcf"));
        // On chr1, BED start 100 becomes VCF position 101 and end 200 is kept as END=200; chr2
        // 5000 likewise becomes 5001. The VCF text is the failure message.
        assertTrue(vcf, vcf.contains("chr1\t101\t.\tN\t.\t.\tPASS\tEND=200\nchr2\t5001\t"));
        assertEquals("Ready", harness.status("gpr_design_details", "design_id", "D3"));
        assertEquals("Completed", harness.status("job_summary", "job_id", "J3"));
    }

    @Test
    public void downloadDesignJobRunsOnlyForAReadyDesign()
    {
        assertTrue(Files.exists(harness.dir.resolve("J4/J4.vcf")));
        assertEquals("Completed", harness.status("job_summary", "job_id", "J4"));
        // Against a Failed design, a download job creates no job folder at all and ends Failed.
        assertFalse(Files.exists(harness.dir.resolve("J4-failed")));
        assertEquals("Failed", harness.status("job_summary", "job_id", "J4-failed"));
    }

    @Test
    public void referenceImportJobCompletesItsRecord()
    {
        assertTrue(Files.exists(harness.dir.resolve("J5/workflowOutput.json")));
        assertEquals("Completed", harness.status("job_summary", "job_id", "J5"));
        assertEquals("Completed", harness.status("reference_import", "job_id", "J5"));
    }

    @Test
    public void reAnnotationJobTurnsAutoPostProcessingOff() throws Exception
    {
        // Added after the one manager run, so only the direct engine call below touches it.
        harness.addJob("RA", 0, "Waiting", ManagerHarness.HOST, "{}", "reAnnotationJob");
        String context = harness.db.queryForObject("SELECT execution_context FROM job_summary WHERE job_id = 'RA'", String.class);
        assertTrue(WorkflowExecutor.startWorkflowEngine(JobArguments.generateJobArguments(context)));
        assertFalse(new JSONObject(Files.readString(harness.dir.resolve("RA/jobInput.json"))).getBoolean("autoPostProcessing"));
    }

    @Test
    public void storedContextReusesAnExistingJobInput() throws Exception
    {
        harness.addJob("RU", 0, "Waiting", ManagerHarness.HOST, "{}", "mutationJob");
        Path input = harness.dir.resolve("RU/jobInput.json");
        Files.createDirectories(input.getParent());
        Files.writeString(input, "{\"given\": true}");
        String context = harness.db.queryForObject("SELECT execution_context FROM job_summary WHERE job_id = 'RU'", String.class);
        // The three-argument form takes the read group and the stored context; a jobInput.json
        // already in the folder is kept, not rewritten.
        assertTrue(WorkflowExecutor.startWorkflowEngine("eth0", "RG-RU", context));
        assertEquals("{\"given\": true}", Files.readString(input));
        assertTrue(Files.readString(harness.dir.resolve("RU/workflowOutput.json")).contains("\"input\": {\"given\": true}"));
    }
}
