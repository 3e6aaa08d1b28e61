/*
 * Runs each preview as a separate client process. Each run must exit with 0 within 600 s and write
 * every expected screenshot, non-empty, under a shared reports/p prefix. Each run gets its own
 * temporary working directory, so reusing the prefix cannot mix results.
 */
package pl.elnevex.migration.desktop;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Every map preview and screen preview run, started from the packed jar; each must pass its own built-in checks. */
class PreviewRunsIT {
    private static void run(List<String> properties, String[] args, String... screenshots) throws Exception {
        // The caller's arguments are copied and --output=reports/p is appended last, so every run
        // writes under the same prefix.
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--output=reports/p";
        String[] files = new String[screenshots.length];
        // Each screenshot name becomes a path, for example "camp" becomes reports/p-camp.png,
        // which passes then checks.
        for (int i = 0; i < files.length; i++) files[i] = "reports/p-" + screenshots[i] + ".png";
        ClientRun.start(properties, all).passes(600, files);
    }

    @Test
    void mapPreviewsPassTheirChecks() throws Exception {
        // Runs execute one after another, so the first failing preview ends the test and the later
        // ones in the list do not run.
        run(List.of(), new String[]{"--island-preview", "--smoke=70"}, "camp", "shield-inventory", "lagoon", "overview");
        run(List.of(), new String[]{"--ember-preview", "--smoke=60"}, "camp", "bestiary", "ranged-warning");
        run(List.of(), new String[]{"--snow-preview", "--smoke=90"}, "town", "tracks", "tadeusz", "ice-trolls", "island");
        run(List.of(), new String[]{"--swamp-preview", "--smoke=80"}, "village", "forest", "hydra", "loot", "overview");
        run(List.of(), new String[]{"--dungeon-preview", "--smoke=70"}, "boss", "amulet", "level-1", "overview", "portal-denied");
        run(List.of(), new String[]{"--adventure-preview", "--smoke=70"}, "grotto", "riddle", "trial", "crafting", "weapon-roll");
        run(List.of(), new String[]{"--specialization-preview", "--map=rat_cave", "--smoke=60"}, "tree", "abilities", "sniper-actions", "ready-actions");
        run(List.of(), new String[]{"--model-preview", "--smoke=110"}, "equipped", "attack", "unequipped", "walk", "back");
    }

    @Test
    void screenPreviewsPassTheirChecks() throws Exception {
        // These previews are switched on by a system property, which run passes as a JVM option
        // ahead of -jar, with only a smoke count as client argument.
        run(List.of("-Delnevex.combatStylePreview=true"), new String[]{"--smoke=60"}, "creator", "steps", "hud");
        run(List.of("-Delnevex.runesPreview=true"), new String[]{"--smoke=60"}, "idle", "active", "ready");
        run(List.of("-Delnevex.gatheringPreview=true"), new String[]{"--smoke=60"}, "idle", "active", "ready");
        // The same property runs once per map, and each run expects a single world screenshot.
        for (String map : new String[]{"besieged_route", "haven_island", "haven_house_1"})
            run(List.of("-Delnevex.housingSiegePreview=true"), new String[]{"--smoke=40", "--map=" + map}, "world");
        run(List.of("-Delnevex.homesteadPreview=true"), new String[]{"--smoke=100", "--map=haven_house_1"},
                "world", "panel", "storage", "craft", "trophies", "rewards", "placement", "occupied");
        run(List.of("-Delnevex.realmPreview=true"), new String[]{"--smoke=36", "--map=storm_harbor"}, "world", "map");
        run(List.of("-Delnevex.expeditionPreview=true"), new String[]{"--smoke=50"}, "runes", "dungeon", "loot");
        run(List.of("-Delnevex.adventurePolishPreview=true"), new String[]{"--smoke=160"}, "hud", "journal", "equipment",
                "first-expedition", "party", "discoveries", "contracts", "talent-preview");
        run(List.of("-Delnevex.releasePreview=true"), new String[]{"--smoke=40"}, "dragon", "journal");
    }
}
