/*
 * Stores the server cooldown together with the time it arrived and derives the remaining wait from
 * elapsed time; also sums inventory quantities for a definition.
 */
package pl.elnevex.migration.core;

import java.util.Map;

/** Converts the server cooldown into a locally counted-down wait indicator. */
public final class CombatStyleState {
    private long receivedAt, cooldown;
    public void apply(Map<String, String> state, long now) {
        receivedAt = now;
        try { cooldown = Math.max(0, Long.parseLong(UiState.get(state, "fightCooldownMs", "0"))); } catch (NumberFormatException ignored) { cooldown = 0; }
    }
    /**
     * Cooldown 1500 received at 1000 gives 900 at now 1600; a clock earlier than receivedAt counts
     * as no time elapsed.
     */
    public long remaining(long now) { return Math.max(0, cooldown - Math.max(0, now - receivedAt)); }
    public void reset() { receivedAt = 0; cooldown = 0; }

    /**
     * A missing quantity counts as 1 and an unparseable one is skipped; the long sum is clamped
     * into int range.
     */
    public static int count(UiState ui, String id) { long count = 0; for (Map<String, String> item : ui.inventory.values()) if (id.equals(item.get("definition"))) try { count += Long.parseLong(UiState.get(item, "quantity", "1")); } catch (NumberFormatException ignored) {} return (int)Math.min(Integer.MAX_VALUE, Math.max(0, count)); }
}
