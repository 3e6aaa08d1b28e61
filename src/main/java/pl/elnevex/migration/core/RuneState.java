/*
 * Holds the latest runesmithing snapshot: apply replaces the header values and recipe rows parsed
 * from a payload and stamps their arrival time. remainingSeconds uses that time for the local
 * countdown.
 */
package pl.elnevex.migration.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stan runesmithingu. */
public final class RuneState {
    private final Map<String, String> header = new LinkedHashMap<>();
    private final List<Map<String, String>> recipes = new ArrayList<>();
    private long receivedAt;

    public void apply(String payload, long now) {
        header.clear();
        header.putAll(WorldModel.values(payload));
        recipes.clear();
        recipes.addAll(UiState.rows(payload, "runeRecipe"));
        receivedAt = now;
    }

    public String get(String key, String fallback) { return UiState.get(header, key, fallback); }

    public List<Map<String, String>> recipes() { return Collections.unmodifiableList(recipes); }

    public long remainingSeconds(long now) {
        long seconds;
        try { seconds = Long.parseLong(get("runeSeconds", "0")); } catch (NumberFormatException ignored) { seconds = 0; }
        // Counts runeSeconds down by whole elapsed seconds and never goes below 0; a non-numeric
        // value counts as 0.
        return Math.max(0, seconds - Math.max(0, now - receivedAt) / 1000L);
    }
}
