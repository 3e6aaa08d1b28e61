/*
 * Holds the latest gathering snapshot: apply replaces the header values and route rows parsed from
 * a payload and stamps their arrival time. remainingSeconds uses that time to count the server's
 * gatheringSeconds down locally.
 */
package pl.elnevex.migration.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Snapshot stanu zbierania. */
public final class GatheringState {
    private final Map<String, String> header = new LinkedHashMap<>();
    private final List<Map<String, String>> routes = new ArrayList<>();
    private long receivedAt;

    public void apply(String payload, long now) {
        header.clear();
        header.putAll(WorldModel.values(payload));
        routes.clear();
        routes.addAll(UiState.rows(payload, "gatheringRoute"));
        receivedAt = now;
    }

    public String get(String key, String fallback) { return UiState.get(header, key, fallback); }

    public List<Map<String, String>> routes() { return Collections.unmodifiableList(routes); }

    public long remainingSeconds(long now) {
        long seconds;
        try { seconds = Long.parseLong(get("gatheringSeconds", "0")); } catch (NumberFormatException ignored) { seconds = 0; }
        // Subtracts the whole seconds elapsed since apply and clamps at 0: 30 seconds with 12500
        // ms elapsed gives 18. A clock earlier than receivedAt counts as no elapsed time.
        return Math.max(0, seconds - Math.max(0, now - receivedAt) / 1000L);
    }
}
