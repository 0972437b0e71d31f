/*
 * Gives each test its own temporary folder, a copy of the manager's properties that points the
 * start file into that folder, and an emptied job database reached through the same properties.
 * addJob and designProperties fill the database in the shape the manager reads. run starts
 * SimplePipelineManager's main in a child JVM whose classpath puts the copied properties ahead of
 * the originals, and status reads back the rows the run changed.
 */
package com.telvizo.pipeline;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.hornetq.utils.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** Runs the manager as its own process against the job database, with its start file in a temporary folder. */
class ManagerHarness
{
    /**
     * Used as each job's host and as the client name that the start test looks up.
     */
    static final String HOST = PipelineUtil.getLocalHostName();
    final Path dir;
    final Path startFile;
    final JdbcTemplate db;
    private final Path settingsDir;

    ManagerHarness() throws Exception
    {
        // Lets PipelineUtil below read the database settings in this JVM.
        ApplicationConfig.setApplicationConfigFile("/config/Pipelinemanager.properties");
        dir = Files.createTempDirectory("pipeline");
        startFile = dir.resolve("manager.start");
        settingsDir = dir.resolve("settings");
        Files.createDirectories(settingsDir.resolve("config"));
        try (InputStream settings = getClass().getResourceAsStream("/config/Pipelinemanager.properties"))
        {
            String text = new String(settings.readAllBytes(), StandardCharsets.UTF_8)
                    + "\nJOB_MANAGER_START_FILE_PATH=" + startFile + "\n";
            Files.write(settingsDir.resolve("config/Pipelinemanager.properties"), text.getBytes(StandardCharsets.UTF_8));
        }
        db = new JdbcTemplate(new DriverManagerDataSource(PipelineUtil.getProperty("DB_URL"), PipelineUtil.getProperty("DB_USER"), PipelineUtil.getProperty("DB_PASSWORD")));
        try (InputStream schema = getClass().getResourceAsStream("/schema.sql"))
        {
            db.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        // All harnesses share one database, so each new one clears the rows that any earlier one
        // left.
        db.execute("TRUNCATE job_summary, client_connection_info, gpr_design_details, reference_import");
    }

    /** Runs the manager's main in a new process; its exit code, then its output. */
    Result run(String... args) throws Exception
    {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        // The settings folder comes first, so the child finds the copied properties before those
        // in the test classes. Under Surefire the classpath comes from its property, otherwise
        // from java.class.path.
        command[2] = settingsDir + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        command[3] = SimplePipelineManager.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Path log = dir.resolve("manager.log");
        // Errors go into the same log, so the child's exceptions appear in Result.output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A manager still alive after 120 seconds is killed, and the test fails with its log.
        if (!process.waitFor(120, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
            throw new AssertionError("manager did not exit: " + Files.readString(log));
        }
        return new Result(process.exitValue(), Files.readString(log));
    }

    /** A job, created seconds after the epoch so that the order of the calls is the order of age. */
    void addJob(String jobID, int jobType, String status, String host, String properties, String dataFileJobType)
    {
        // %1$s reuses the job ID, so W0's read group is RG-W0. The properties go in as a quoted
        // JSON string, not as a nested object, and uncJobFolder is dir/jobID.
        String context = String.format("{\"jobID\":\"%s\",\"jobType\":%d,\"uncJobFolder\":\"%s\",\"jobProperties\":%s,"
                + "\"sampleInfoList\":[{\"readGroupId\":\"RG-%1$s\"}],\"dataList\":[{\"jobTypeName\":\"%s\"}]}",
                jobID, jobType, dir.resolve(jobID), JSONObject.quote(properties), dataFileJobType);
        // created_at is one day ago plus one second for each row already in job_summary: the first
        // job gets now minus a day, and the third gets now minus a day plus two seconds.
        db.update("INSERT INTO job_summary (job_id, job_type, status, host_name, execution_context, created_at)"
                + " VALUES (?, ?, ?, ?, ?, now() - interval '1 day' + (SELECT count(*) FROM job_summary) * interval '1 second')",
                jobID, jobType, status, host, context);
    }

    /** Properties of a design job whose BED file is bed and whose VCF file is JOB.vcf in the job's folder. */
    String designProperties(String jobID, String designID, Path bed)
    {
        // %2$s reuses the design ID for DESIGN_ID and GPR_DESIGN_ID, and DESIGN_NAME prefixes it,
        // so design D3 is named D-D3.
        return String.format("{\"DESIGN_JOB_NAME\":\"DESIGN_VCF_TOOL\",\"DESIGN_FOLDER_PATH\":\"%s\",\"DESIGN_NAME\":\"D-%s\","
                + "\"DESIGN_ID\":\"%2$s\",\"GPR_DESIGN_ID\":\"%2$s\",\"BED_FILE_PATH_STRING\":\"%s\",\"DESIGN_VCF_FILE_PATH_STRING\":\"%s\"}",
                dir, designID, bed, dir.resolve(jobID).resolve(jobID + ".vcf"));
    }

    String status(String table, String key, String id)
    {
        // Table and key are pasted into the SQL and only the ID is bound; queryForObject expects
        // exactly one matching row.
        return db.queryForObject("SELECT status FROM " + table + " WHERE " + key + " = ?", String.class, id);
    }

    static class Result
    {
        final int exitCode;
        final String output;

        Result(int exitCode, String output)
        {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}
