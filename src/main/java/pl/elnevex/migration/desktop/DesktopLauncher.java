/*
 * Starts the libGDX desktop client. It checks the Java version and applies macOS GLFW and shader
 * settings. It then turns command-line flags into a ClientOptions, adding server environment
 * variables when routing allows it, and builds the LWJGL3 window configuration that it hands to
 * PortableGame. Flags are read in one pass in argument order, so a later flag overwrites what an
 * earlier one set. The window listener sends focus changes to the same game instance that the
 * application runs.
 */
package pl.elnevex.migration.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.Locale;

import pl.elnevex.migration.gdx.ClientOptions;
import pl.elnevex.migration.gdx.Performance;
import pl.elnevex.migration.gdx.PortableGame;

public final class DesktopLauncher {
    public static void main(String[] args) {
        // Only the part before the first dot is compared. For example, "1.8" parses as 1 and
        // exits, while "25" passes. A missing property defaults to "0" and also exits.
        String runtime = System.getProperty("java.specification.version", "0");
        if (Integer.parseInt(runtime.split("\\.")[0]) < 25) {
            System.err.println("This desktop distribution requires Java 25 or newer. Check JAVA_HOME and PATH.");
            System.exit(1);
            return;
        }
        // On macOS, unless the GLFW library name was already set from outside, this switches to
        // the async GLFW build, turns off its first-thread check and prefixes every vertex and
        // fragment shader with a GLSL 1.20 version line.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")
                && System.getProperty("org.lwjgl.glfw.libname") == null) {
            System.setProperty("org.lwjgl.glfw.libname", "glfw_async");
            System.setProperty("org.lwjgl.glfw.checkThread0", "false");
            ShaderProgram.prependVertexCode = "#version 120\n";
            ShaderProgram.prependFragmentCode = "#version 120\n";
        }
        // Distribution builds must run with no arguments, so any flag is rejected here before
        // parsing. DistributionLauncher calls this main with an empty array.
        if (Boolean.getBoolean("elnevex.distribution") && args.length > 0) {
            throw new IllegalArgumentException("Pakiet gracza nie obsługuje trybów deweloperskich");
        }
        // A --help anywhere in the arguments prints usage and returns before any option is parsed
        // or any window is created.
        for (String arg : args) if ("--help".equals(arg)) {
            System.out.println("Portable Islands LibGDX desktop\nDefault: login screen. --preview opens offline preview. --map=amberfang_island selects the troll island. --island-preview --smoke=70 captures island views. --model-preview shows equipped 3D players.\n--smoke=180 --output=reports/name --width=1280 --height=720\n--performance-profile=DESKTOP|MOBILE_30|MOBILE_60\n--profile-frames=180 or --profile-seconds=1800\nServer: PORTABLE_ISLANDS_API_BASE_URL, PORTABLE_ISLANDS_GAME_SERVER_HOST, PORTABLE_ISLANDS_GAME_SERVER_PORT");
            return;
        }
        // The defaults are the login screen and a 1280×720 window. Each preview flag below clears
        // startInLogin.
        var options = new ClientOptions(); options.startInLogin = true; int width = 1280, height = 720;
        for (String arg : args) {
            if ("--ember-preview".equals(arg)) { options.emberPreview = true; options.previewMap = "ember_reach"; options.startInLogin = false; }
            if ("--adventure-preview".equals(arg)) { options.adventurePreview = true; options.previewMap = "frostvault"; options.startInLogin = false; }
            if ("--specialization-preview".equals(arg)) { options.specializationPreview = true; options.startInLogin = false; }
            if ("--snow-preview".equals(arg)) { options.snowPreview = true; options.previewMap = "frosthaven_start"; options.startInLogin = false; }
            if ("--swamp-preview".equals(arg)) { options.swampPreview = true; options.previewMap = "sunken_marsh"; options.startInLogin = false; }
            if ("--dungeon-preview".equals(arg)) { options.dungeonPreview = true; options.previewMap = "orc_dungeon_2"; options.startInLogin = false; }
            // Previews also set previewMap, so the order of flags decides the map: "--map=x
            // --island-preview" ends on amberfang_island, while "--island-preview --map=x" ends on
            // x.
            if (arg.startsWith("--map=")) options.previewMap = arg.substring(6);
            if ("--island-preview".equals(arg)) { options.islandPreview = true; options.previewMap = "amberfang_island"; options.startInLogin = false; }
            if (arg.startsWith("--language=")) System.setProperty("elnevex.language", arg.substring(11));
            if ("--model-preview".equals(arg)) options.modelPreview = true;
            if ("--preview".equals(arg)) options.startInLogin = false;
            // valueOf throws IllegalArgumentException for an unknown profile name, so a typo stops
            // startup. Only the enum name is stored.
            if (arg.startsWith("--performance-profile=")) options.performanceProfile = Performance.Profile.valueOf(arg.substring(22)).name();
            // The numeric flags use parseInt, so a value such as "--width=abc" throws
            // NumberFormatException and stops startup.
            if (arg.startsWith("--profile-frames=")) options.profileFrames = Integer.parseInt(arg.substring(17));
            if (arg.startsWith("--profile-seconds=")) options.profileSeconds = Integer.parseInt(arg.substring(18));
            if (arg.startsWith("--smoke=")) options.smokeFrames = Integer.parseInt(arg.substring(8));
            if (arg.startsWith("--output=")) options.smokeOutput = arg.substring(9);
            if (arg.startsWith("--width=")) width = Integer.parseInt(arg.substring(8));
            if (arg.startsWith("--height=")) height = Integer.parseInt(arg.substring(9));
        }
        // These overrides apply only when the build is neither a distribution nor DEV. Each
        // variable is checked on its own, so setting only the host keeps the default API URL and
        // port. validateRouting runs once, after all three.
        if (!options.distribution && !options.environment.equals("DEV") && System.getenv("PORTABLE_ISLANDS_API_BASE_URL") != null) options.apiUrl = System.getenv("PORTABLE_ISLANDS_API_BASE_URL");
        if (!options.distribution && !options.environment.equals("DEV") && System.getenv("PORTABLE_ISLANDS_GAME_SERVER_HOST") != null) options.host = System.getenv("PORTABLE_ISLANDS_GAME_SERVER_HOST");
        if (!options.distribution && !options.environment.equals("DEV") && System.getenv("PORTABLE_ISLANDS_GAME_SERVER_PORT") != null) options.port = Integer.parseInt(System.getenv("PORTABLE_ISLANDS_GAME_SERVER_PORT"));
        options.validateRouting();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        // The window starts hidden when any one of these preview system properties is true, for
        // example -Delnevex.runesPreview=true.
        config.setInitialVisible(!Boolean.getBoolean("elnevex.combatStylePreview")
                && !Boolean.getBoolean("elnevex.runesPreview")
                && !Boolean.getBoolean("elnevex.gatheringPreview")
                && !Boolean.getBoolean("elnevex.homesteadPreview")
                && !Boolean.getBoolean("elnevex.housingSiegePreview")
                && !Boolean.getBoolean("elnevex.releasePreview")
                && !Boolean.getBoolean("elnevex.adventurePolishPreview"));
        // The window can shrink to 640×480 at minimum. Passing -1 for the maximum width and height
        // leaves them unbounded.
        config.setTitle("Portable Islands [" + options.environment + "]"); config.setWindowedMode(width, height); config.setWindowSizeLimits(640, 480, -1, -1);
        config.useVsync(true); config.setForegroundFPS(60); config.setIdleFPS(15);
        // Normal runs (smokeFrames 0) go fullscreen at the current display mode. Smoke runs keep
        // the windowed width and height from the flags.
        if (options.smokeFrames == 0) config.setFullscreenMode(Lwjgl3ApplicationConfiguration.getDisplayMode());
        // Pausing on minimize and on focus loss is turned off so the game keeps running. Focus
        // changes are reported through desktopFocus instead.
        config.setPauseWhenMinimized(false);
        config.setPauseWhenLostFocus(false); var game = new PortableGame(options); config.setWindowListener(new com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter() { @Override public void focusLost(){game.desktopFocus(false);} @Override public void focusGained(){game.desktopFocus(true);}});
        // The Lwjgl3Application constructor runs the render loop, so main returns only after the
        // window closes.
        new Lwjgl3Application(game, config);
    }
}
