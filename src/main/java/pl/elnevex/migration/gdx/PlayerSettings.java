/*
 * Keeps the player's key bindings for the actions in ACTIONS, along with volume levels, two
 * display toggles and a UI scale, stored in one preferences file. The preferences handle exists
 * only after load(); before that, save(), scaleSave() and scale() ignore storage and work only in
 * memory. Bindings follow one rule everywhere: each key is between 1 and 255, is not Escape, Back,
 * Enter or numpad Enter, and no two actions share a key. bind() enforces this for one key, and
 * load() enforces it for a whole stored set or keeps the current one.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;

public final class PlayerSettings {
  public static final boolean AUDIO_ENABLED = false;
  public static final String[] ACTIONS = {"Lewo","Prawo","Góra","Dół","Atak","Interakcja","Czar 1","Czar 2","Mikstura","Zadania","Plecak","Runa 1","Runa 2"};
  /**
   * Matched to ACTIONS by index, so both arrays must keep the same order and length.
   */
  private static final int[] DEFAULTS = {Keys.A,Keys.D,Keys.W,Keys.S,Keys.SPACE,Keys.E,Keys.NUM_1,Keys.NUM_2,Keys.R,Keys.J,Keys.B,Keys.NUM_3,Keys.NUM_4};
  /**
   * A copy, so rebinding never changes DEFAULTS and reset() can restore from it.
   */
  public final int[] keys = DEFAULTS.clone();
  public float master = .70f, music = .30f, sound = .70f;
  public boolean effects = true, numbers = true;
  private Preferences prefs;

  public boolean bind(int action, int key) {
    if (key <= 0 || key > 255 || key == Keys.ESCAPE || key == Keys.BACK || key == Keys.ENTER || key == Keys.NUMPAD_ENTER) return false;
    // Skipping i == action lets a key be rebound to the action that already holds it; a key held
    // by another action is refused, e.g. binding action 0 to D fails while D belongs to action 1.
    for (int i = 0; i < keys.length; i++) if (i != action && keys[i] == key) return false;
    keys[action] = key;
    save();
    return true;
  }

  public void reset() { System.arraycopy(DEFAULTS, 0, keys, 0, keys.length); save(); }

  public void load() {
    prefs = Gdx.app.getPreferences("portable-islands-player-settings");
    master = unit(prefs.getFloat("master", master)); music = unit(prefs.getFloat("music", music)); sound = unit(prefs.getFloat("sound", sound));
    effects = prefs.getBoolean("effects", true); numbers = prefs.getBoolean("numbers", true);
    // Changes go to a working copy first, so invalid stored data leaves the current bindings
    // untouched.
    int[] loaded = keys.clone();
    for (int i = 0; i < keys.length; i++) loaded[i] = prefs.getInteger("key." + i, keys[i]);
    // Only actions 11 and 12 with no stored key are checked; if their default clashes with a lower
    // index, the first free candidate is taken. If action 6 is stored as NUM_3, action 11 gets
    // NUM_4, and action 12, whose default NUM_4 is now taken, gets NUM_5.
    for (int i = 11; i < loaded.length; i++) if (!prefs.contains("key." + i)) {
      boolean conflict = false;
      for (int j = 0; j < i; j++) conflict |= loaded[j] == loaded[i];
      if (conflict) for (int candidate : new int[] {Keys.NUM_3, Keys.NUM_4, Keys.NUM_5, Keys.NUM_6, Keys.Q, Keys.F}) {
        boolean free = true;
        for (int j = 0; j < i; j++) free &= loaded[j] != candidate;
        if (free) { loaded[i] = candidate; break; }
      }
    }
    // All or nothing: one out-of-range, reserved or duplicate key rejects the whole loaded set,
    // including when no candidate above was free.
    boolean valid = true;
    for (int i = 0; i < loaded.length; i++) {
      valid &= loaded[i] > 0 && loaded[i] <= 255 && loaded[i] != Keys.ESCAPE && loaded[i] != Keys.BACK && loaded[i] != Keys.ENTER && loaded[i] != Keys.NUMPAD_ENTER;
      for (int j = 0; j < i; j++) valid &= loaded[i] != loaded[j];
    }
    if (valid) System.arraycopy(loaded, 0, keys, 0, keys.length);
  }

  /**
   * Clamps to 0..1 and maps NaN or infinities to 0, e.g. 1.4 becomes 1.
   */
  private static float unit(float v) { return Float.isFinite(v) ? Math.max(0, Math.min(1, v)) : 0; }


  /**
   * Clamps the stored scale to .8..1.5, so 2.0 reads as 1.5; before load(), or for a non-finite
   * value, the fallback is used instead.
   */
  public float scale(float fallback) { float v = prefs == null ? fallback : prefs.getFloat("scale", fallback); return Float.isFinite(v) ? Math.max(.8f, Math.min(1.5f, v)) : fallback; }


  /**
   * Stores v unclamped; the clamping happens only when scale() reads it back.
   */
  public void scaleSave(float v) { if (prefs != null) { prefs.putFloat("scale", v); prefs.flush(); } }


  public void save() {
    if (prefs == null) return;
    prefs.putFloat("master", master).putFloat("music", music).putFloat("sound", sound).putBoolean("effects", effects).putBoolean("numbers", numbers);
    for (int i = 0; i < keys.length; i++) prefs.putInteger("key." + i, keys[i]);
    prefs.flush();
  }
}
