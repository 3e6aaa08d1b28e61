/*
 * Checks PlayerSettings.bind on action index 4, whose default key is SPACE: the refused keys leave
 * it unchanged, F binds and binds again, and reset brings SPACE back.
 */
package pl.elnevex.migration.gdx;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Input.Keys;

import org.junit.jupiter.api.Test;

class PlayerSettingsTest {
    @Test
    void bindingRefusesReservedTakenAndInvalidKeys() {
        PlayerSettings settings = new PlayerSettings();
        int attack = 4;
        // Codes 0 and 256 are refused along with the named keys; each failure message carries the
        // refused key code.
        for (int key : new int[]{Keys.ESCAPE, Keys.BACK, Keys.ENTER, Keys.NUMPAD_ENTER, 0, 256, Keys.W})
            assertFalse(settings.bind(attack, key), "key " + key);
        assertEquals(Keys.SPACE, settings.keys[attack]);
        assertTrue(settings.bind(attack, Keys.F));
        assertTrue(settings.bind(attack, Keys.F), "its own key may be bound again");
        assertEquals(Keys.F, settings.keys[attack]);
        settings.reset();
        assertEquals(Keys.SPACE, settings.keys[attack]);
    }
}
