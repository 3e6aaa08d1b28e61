/*
 * Each test starts the packed client in its own process through ClientRun and judges it from
 * outside. It looks at whether the process stays alive, at its exit code within a time limit, and
 * at the report and screenshot files written into its working directory.
 */
package pl.elnevex.migration.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.utils.JsonValue;

/** The client's offline jobs, each started from the packed jar as the README starts it. */
class DesktopClientIT {
    @Test
    void loginScreenStaysOpenOverThePreviewWorld() throws Exception {
        ClientRun client = ClientRun.start();
        try {
            // With no arguments the client keeps running, so the test waits a fixed 20 s. It then
            // demands the client is still alive with no exception in its log, and the finally
            // block kills it either way.
            Thread.sleep(20_000);
            assertTrue(client.process.isAlive(), client.output());
            assertFalse(client.output().contains("Exception"), client.output());
        } finally {
            client.stop();
        }
    }

    @Test
    void offlinePreviewOpensTheChosenMap() throws Exception {
        ClientRun client = ClientRun.start("--preview", "--map=rat_cave", "--smoke=30", "--output=reports/cave");
        client.passes(240, "reports/cave.png");
        assertEquals("rat_cave", client.json("reports/cave.json").getString("scene"));
    }

    @Test
    void smokeRunWritesItsReport() throws Exception {
        ClientRun client = ClientRun.start("--smoke=60", "--output=reports/smoke");
        client.passes(240, "reports/smoke.png", "reports/smoke-samples.json");
        JsonValue report = client.json("reports/smoke.json");
        // The frame count in the report equals the --smoke value, 60.
        assertEquals(60, report.getInt("frames"));
        assertEquals("valoria", report.getString("scene"));
        assertTrue(report.getInt("tiles") > 0);
    }

    @Test
    void longSmokeScriptPassesEveryCheck() throws Exception {
        ClientRun client = ClientRun.start("--smoke=300", "--output=reports/long");
        client.passes(900, "reports/long.png", "reports/long-cat-mru.png", "reports/long-roof-open.png",
                "reports/long-mountains.png", "reports/long-settings.png", "reports/long-profession-confirmation.png",
                "reports/long-spell-reactivated.png");
    }

    @Test
    void profilingRunWritesCsvAndJson() throws Exception {
        ClientRun client = ClientRun.start("--profile-frames=120", "--performance-profile=MOBILE_30", "--output=reports/profile");
        client.passes(300, "reports/profile-performance.csv");
        // The CSV must begin with its header row, and the JSON report names the profile passed on
        // the command line.
        assertTrue(Files.readString(client.dir.resolve("reports/profile-performance.csv")).startsWith("segment,profile,seconds,fps,p95_ms"));
        assertEquals("MOBILE_30", client.json("reports/profile-performance.json").getString("profile"));
    }

    @Test
    void settingsPageOpensAndScrolls() throws Exception {
        // The property goes before -jar, so the JVM receives it, not the client's argument parser.
        ClientRun client = ClientRun.start(List.of("-Delnevex.settingsPreview=true"), "--smoke=40", "--output=reports/settings");
        client.passes(240, "reports/settings-settings.png", "reports/settings-audio.png");
    }
}
