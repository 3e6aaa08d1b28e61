/*
 * Derives quick-bar data from UiState: the id of a usable healing potion stack, the total potion
 * count, and a two-line tracker text for an active quest.
 */
package pl.elnevex.migration.core;

import java.util.Map;

public final class QuickActions {
    private QuickActions() {}

    public static String potion(UiState state) {
        for (Map<String, String> item : state.inventory.values())
            if ("healing_potion".equals(item.get("definition")) && quantity(item) > 0) return UiState.get(item, "id", "");
        return "";
    }

    public static int potions(UiState state) {
        int count = 0;
        for (Map<String, String> item : state.inventory.values())
            if ("healing_potion".equals(item.get("definition"))) count += quantity(item);
        return count;
    }

    private static int quantity(Map<String, String> item) {
        // A missing quantity counts as 1, and a negative or unparsable one counts as 0.
        try { return Math.max(0, Integer.parseInt(UiState.get(item, "quantity", "1"))); } catch (NumberFormatException ignored) { return 0; }
    }

    public static String tracking(UiState state, String id) {
        Map<String, String> quest = state.quests.get(id);
        if (quest == null || !"ACTIVE".equals(quest.get("state"))) return "";
        boolean ready = "true".equals(quest.get("ready"));
        // The first line shows name and progress; the second shows the reward NPC once ready,
        // otherwise the destination, falling back to the description.
        return UiState.get(quest, "name", "Zadanie") + " \u00b7 "
                + UiState.get(quest, "progress", "0") + " / " + UiState.get(quest, "required", "?") + "\n"
                + (ready ? "Odbierz nagrod\u0119: " + UiState.get(quest, "returnTo", "NPC oferuj\u0105cy zadanie")
                : UiState.get(quest, "destination", UiState.get(quest, "description", "Cel w dzienniku zada\u0144")));
    }
}
