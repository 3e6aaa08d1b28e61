/*
 * Tracks a cat NPC's mood score and a short petting window, both parsed from a key=value payload.
 */
package pl.elnevex.migration.core;

import java.util.Map;

public final class CatMoodState {
    public String npc = "";
    public String name = "";
    public int score = 75;
    private double until;

    public void clear() {
        npc = "";
        name = "";
        score = 75;
        until = 0;
    }

    public void apply(String payload, double now) {
        Map<String, String> v = WorldModel.values(payload);
        // Missing keys fall back to score 75 and no petting; a non-numeric value throws
        // NumberFormatException.
        int next = Integer.parseInt(v.getOrDefault("score", "75"));
        long duration = Long.parseLong(v.getOrDefault("petDurationMs", "0"));
        // Validation happens before any field changes, so a rejected payload leaves the previous
        // mood intact.
        if (next < 0 || next > 100 || duration < 0 || duration > 1_800) {
            throw new IllegalArgumentException("Invalid cat mood");
        }
        score = next;
        npc = v.getOrDefault("npc", "");
        name = v.getOrDefault("moodName", "");
        // Converts milliseconds to seconds: a 1500 ms pet at now=10 lasts until 11.5.
        until = now + duration / 1e3;
    }

    public boolean petting(String id, double now) {
        return npc.equals(id) && now < until;
    }
}
