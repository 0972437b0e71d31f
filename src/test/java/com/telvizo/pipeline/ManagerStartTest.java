/*
 * Runs the manager as a child process through ManagerHarness to check when it agrees to start,
 * with the start file marking a live manager. It also checks that the manager exits with code 1
 * when its main loop fails.
 */
package com.telvizo.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.Test;

public class ManagerStartTest
{
    @Test
    public void startsOnlyWithATokenAndWhileNoOtherManagerIsAlive() throws Exception
    {
        ManagerHarness harness = new ManagerHarness();
        // With no argument, or with a non-numeric one, the manager exits 0 and writes no start
        // file.
        for (String[] args : new String[][] { {}, {"not-a-number"} })
        {
            assertEquals(0, harness.run(args).exitCode);
            assertFalse(Files.exists(harness.startFile));
        }

        String fresh = "" + System.currentTimeMillis();
        // A start file holding the current time counts as a live manager: this run is refused and
        // leaves the file as it was.
        Files.writeString(harness.startFile, fresh);
        ManagerHarness.Result blocked = harness.run("" + System.currentTimeMillis());
        assertEquals(0, blocked.exitCode);
        assertTrue(blocked.output.contains("Another instance of pipeline Manager is already running"));
        assertEquals(fresh, Files.readString(harness.startFile));

        // A start file that no heartbeat keeps fresh is left by a manager that died.
        Files.writeString(harness.startFile, "" + (System.currentTimeMillis() - 60000));
        String token = "" + System.currentTimeMillis();
        ManagerHarness.Result run = harness.run(token);
        assertEquals(0, run.exitCode);
        int tokenWritten = run.output.indexOf("current time in millis:: " + token);
        assertTrue(run.output, tokenWritten >= 0);
        // The first such line after the token's line is a heartbeat. Split on whitespace, "current
        // time in millis:: 123" gives 123 at index 4.
        String heartbeat = run.output.substring(run.output.indexOf("current time in millis:: ", tokenWritten + 1)).split("\\s+")[4];
        assertNotEquals(token, heartbeat);
        // On exit the manager deletes its start file and marks its client row Stopped, with a stop
        // time not before the start time.
        assertFalse(Files.exists(harness.startFile));
        Map<String, Object> client = harness.db.queryForMap("SELECT * FROM client_connection_info WHERE client_name = ?", ManagerHarness.HOST);
        assertEquals("Stopped", client.get("connection_status"));
        assertFalse(((Timestamp) client.get("last_stop_time")).before((Timestamp) client.get("last_start_time")));
    }

    @Test
    public void exitsWhenItsMainLoopEndsOnAnError() throws Exception
    {
        // A workflow job with no sample ends the main loop; the heartbeat must not keep the process alive.
        ManagerHarness harness = new ManagerHarness();
        harness.db.update("INSERT INTO job_summary (job_id, job_type, status, host_name, execution_context)"
                + " VALUES ('E0', 0, 'Waiting', ?, '{\"jobID\":\"E0\",\"sampleInfoList\":[]}')", ManagerHarness.HOST);
        ManagerHarness.Result run = harness.run("" + System.currentTimeMillis());
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("IndexOutOfBoundsException"));
    }
}
