/*
 * Holds an editable combat-style sequence loaded from a state map and kept between one and eight
 * steps by add and remove. command() checks the sequence and slots again and serialises them into
 * a semicolon-separated save string. preview renders the same steps as labels.
 */
package pl.elnevex.migration.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Local editing state for the combat-style sequence. */
public final class CombatStyleDraft {
    /**
     * STEPS and LABELS are parallel: preview looks up each step's label by the same index, so both
     * arrays must keep the same length and order.
     */
    public static final String[] STEPS = {"NORMAL", "RUNE_1", "RUNE_2", "BOTH_1", "BOTH_2", "SPECIAL_1", "SPECIAL_2"};
    public static final String[] LABELS = {"Zwykły", "Runa 1", "Runa 2", "Zwykły + Runa 1", "Zwykły + Runa 2", "Zdolność 1", "Zdolność 2"};
    public boolean enabled; public boolean auto = true;
    public final String[] slots = {"rune_fire", "rune_ice"};
    public final List<String> steps = new ArrayList<>();
    public CombatStyleDraft(Map<String, String> state) {
        enabled = "true".equals(state.get("fightEnabled"));
        auto = !"false".equals(state.get("fightAuto"));
        // A missing fightSlot key keeps the default rune id.
        for (int i = 0; i < 2; i++) slots[i] = UiState.get(state, "fightSlot" + i, slots[i]);
        // Unknown step names are dropped and anything past eight ignored, e.g. "NORMAL,FOO,RUNE_2"
        // gives NORMAL, RUNE_2.
        for (String step : UiState.get(state, "fightSteps", "NORMAL,NORMAL,RUNE_1,NORMAL").split(",")) if (Arrays.asList(STEPS).contains(step) && steps.size() < 8) steps.add(step);
        if (steps.isEmpty()) steps.add("NORMAL");
    }
    public void preset() { steps.clear(); Collections.addAll(steps, "NORMAL","NORMAL","RUNE_1","NORMAL"); enabled = true; }
    /**
     * If either index falls outside the list the call does nothing, so move(0, -1) leaves the
     * order as it is.
     */
    public void move(int index, int offset) { int other = index + offset; if (index < 0 || index >= steps.size() || other < 0 || other >= steps.size()) return; Collections.swap(steps, index, other); }
    /**
     * Never drops the last step, keeping the sequence non-empty.
     */
    public void remove(int index) { if (steps.size() > 1) steps.remove(index); }
    public void add() { if (steps.size() < 8) steps.add("NORMAL"); }
    public String command() {
        // Checked again because steps and slots are public and can be changed directly. Output
        // looks like "fight;save;true;true;rune_fire;rune_ice;NORMAL,RUNE_1".
        if (steps.isEmpty() || steps.size() > 8) throw new IllegalArgumentException("Invalid sequence");
        for (String step : steps) if (!Arrays.asList(STEPS).contains(step)) throw new IllegalArgumentException("Invalid step");
        for (String id : slots) if (!id.isEmpty() && !id.equals("rune_fire") && !id.equals("rune_ice")) throw new IllegalArgumentException("Invalid rune");
        return "fight;save;" + enabled + ";" + auto + ";" + slots[0] + ";" + slots[1] + ";" + String.join(",", steps);
    }
    public String preview(){List<String>names=new ArrayList<>();for(String s:steps)names.add(LABELS[Arrays.asList(STEPS).indexOf(s)]);return String.join(" > ",names)+(" (pętla)");}
}
