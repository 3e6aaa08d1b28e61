/*
 * Calls the launcher's main in this JVM to check argument handling: the help output, the refusal
 * when the distribution property is set, and a rejected performance profile.
 */
package pl.elnevex.migration.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DesktopLauncherTest {
    @Test
    void helpPrintsUsageWithoutStartingTheGame() {
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured by swapping System.out. It is restored in finally, so a failure does
        // not leave later tests writing into the buffer.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            DesktopLauncher.main(new String[]{"--preview", "--help"});
        } finally {
            System.setOut(original);
        }
        String usage = printed.toString(StandardCharsets.UTF_8);
        assertTrue(usage.contains("LibGDX desktop"), usage);
        assertTrue(usage.contains("--performance-profile=DESKTOP|MOBILE_30|MOBILE_60"), usage);
    }

    @Test
    void distributionRefusesEveryArgument() {
        // The property is JVM-wide, so it is cleared in finally; otherwise later launcher calls
        // here would be refused too.
        System.setProperty("elnevex.distribution", "true");
        try {
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> DesktopLauncher.main(new String[]{"--help"}));
            assertEquals("Pakiet gracza nie obsługuje trybów deweloperskich", refused.getMessage());
        } finally {
            System.clearProperty("elnevex.distribution");
        }
    }

    @Test
    void unknownPerformanceProfileStopsStartUp() {
        // The usage lists MOBILE_30 in capitals, and the lower-case spelling must be rejected.
        assertThrows(IllegalArgumentException.class,
                () -> DesktopLauncher.main(new String[]{"--performance-profile=mobile_30"}));
    }
}
