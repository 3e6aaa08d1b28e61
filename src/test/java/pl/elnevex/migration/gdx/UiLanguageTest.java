/*
 * Checks UiLanguage on a headless app. The elnevex.language property sets the language for one
 * initialize, choose keeps a language for the next initialize, and text and original translate
 * between Polish keys and English.
 */
package pl.elnevex.migration.gdx;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UiLanguageTest {
    @BeforeAll
    static void gdx() { HeadlessGdx.start(); }

    @AfterEach
    void back() {
        System.clearProperty("elnevex.language");
        UiLanguage.choose("pl");
    }

    @Test
    void languageFlagSwitchesTextsAndAChosenLanguageIsKept() {
        System.setProperty("elnevex.language", "en");
        // The property only takes effect through initialize, which is why every change to it is
        // followed by that call.
        UiLanguage.initialize();
        assertEquals("en", UiLanguage.language());
        assertEquals("Log in", UiLanguage.text("Zaloguj się"));

        System.clearProperty("elnevex.language");
        UiLanguage.initialize();
        assertEquals("pl", UiLanguage.language(), "the flag is for one run only");
        UiLanguage.choose("en");
        UiLanguage.initialize();
        assertEquals("en", UiLanguage.language(), "a chosen language is kept for the next start");
    }

    @Test
    void lookupRules() {
        System.setProperty("elnevex.language", "en");
        UiLanguage.initialize();
        assertEquals("Gold 120", UiLanguage.text("Złoto 120"), "a key ending in a space is a prefix");
        assertEquals("Password\nLogin", UiLanguage.text("Hasło\nLogin"), "line by line");
        assertEquals("Combat effects: yes", UiLanguage.text("Efekty walki: tak"), "both sides of ': '");
        assertEquals("Nieznany tekst", UiLanguage.text("Nieznany tekst"));
        assertEquals("Zaloguj się", UiLanguage.original("Log in"));
        System.setProperty("elnevex.language", "xx");
        UiLanguage.initialize();
        assertEquals("pl", UiLanguage.language(), "an unknown code falls back to Polish");
        assertEquals("Zaloguj się", UiLanguage.text("Zaloguj się"));
    }
}
