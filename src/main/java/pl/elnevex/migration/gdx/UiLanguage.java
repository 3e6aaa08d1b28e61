/*
 * Translates UI strings through a JSON catalog keyed by language code and keeps live labels and
 * buttons in step when the language changes. initialize loads the catalog and picks the language;
 * until it runs, text returns its input unchanged because the catalog is null. Widgets made
 * through label and button keep their untranslated source and register weak references, so choose
 * can retranslate each surviving widget and drop collected ones.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Local UI translation layer for runtime-created gdx-widgets. */
public final class UiLanguage {
    private static String language = "pl";
    private static JsonValue catalog;
    /**
     * Weak references let widgets be garbage collected without unregistering; cleared entries are
     * pruned in choose.
     */
    private static final List<WeakReference<LocalLabel>> labels = new ArrayList<WeakReference<LocalLabel>>();
    private static final List<WeakReference<LocalButton>> buttons = new ArrayList<WeakReference<LocalButton>>();
public static String language() { return language; }
    public static void initialize() {
        catalog = new JsonReader().parse(Gdx.files.internal("i18n/ui.json"));
        language = Gdx.app.getPreferences("portable-islands-language").getString("language", "pl");
        // The system property, when set, overrides the saved preference.
        language = System.getProperty("elnevex.language", language);
        // A code missing from the catalog falls back to "pl".
        if (!catalog.has(language)) language = "pl";
    }
    public static String[] languages() {
        ArrayList<String> codes = new ArrayList<String>();
        for (JsonValue v = catalog.child; v != null; v = v.next) codes.add(v.name);
        return codes.toArray(new String[0]);
    }
    public static void choose(String code) {
        // Unknown codes are ignored, leaving the language, preference and widgets unchanged.
        if (!catalog.has(code)) return;
        language = code;
        Gdx.app.getPreferences("portable-islands-language").putString("language", code).flush();
        for (Iterator<WeakReference<LocalLabel>> it = labels.iterator(); it.hasNext();) {
            LocalLabel l = it.next().get(); if (l == null) it.remove(); else l.refresh();
        }
        for (Iterator<WeakReference<LocalButton>> it = buttons.iterator(); it.hasNext();) {
            LocalButton b = it.next().get(); if (b == null) it.remove(); else b.refresh();
        }
    }
    public static String text(String source) {
        if (source == null || catalog == null) return source;
        JsonValue map = catalog.get(language);
        // Lookup order is the current language, then the "pl" entry, then null.
        String exact = map.getString(source, catalog.get("pl").getString(source, null));
        if (exact != null) return exact;
        // Multi-line text is translated line by line; the -1 limit keeps trailing empty lines, so
        // "A\n" splits into "A" and "".
        if (source.indexOf("\n") >= 0) {
            String[] lines = source.split("\n", -1);
            for (int i = 0; i < lines.length; i++) lines[i] = text(lines[i]);
            return String.join("\n", lines);
        }
        for (JsonValue v = map.child; v != null; v = v.next) {
            // Keys ending in a space act as prefixes: with key "Gold: " and source "Gold: 5", the
            // result is the key's translation plus text("5").
            if ((v.name.endsWith(": ") || v.name.endsWith(" ")) && source.startsWith(v.name)) {
                return v.asString() + text(source.substring(v.name.length()));
            }
        }
        int colon = source.indexOf(": ");
        // Otherwise both sides of the first ": " are translated separately; colon > 0 skips text
        // that starts with ": ".
        if (colon > 0) return text(source.substring(0, colon)) + ": " + text(source.substring(colon + 2));
        return source;
    }
    /**
     * Reverse lookup returning the first key in the current language whose translation equals
     * display, or display itself.
     */
    public static String original(String display) {
        if (catalog == null) return display;
        for (JsonValue v = catalog.get(language).child; v != null; v = v.next) {
            if (v.asString().equals(display)) return v.name;
        }
        return display;
    }
    public static String[] texts(String[] source) {
        // Cloning leaves the caller's array untouched.
        String[] result = source.clone();
        for (int i = 0; i < result.length; i++) result[i] = text(result[i]);
        return result;
    }
    public static Label label(String text, Skin skin) { return new LocalLabel(text, skin); }
    public static TextButton button(String text, Skin skin) { return new LocalButton(text, skin); }
    public static TextButton button(String text, TextButton.TextButtonStyle style) { return new LocalButton(text, style); }
    public static Label label(String text, Label.LabelStyle style) { return new LocalLabel(text, style); }

    private static class LocalLabel extends Label {
        String source;
        LocalLabel(String s, LabelStyle style) { super(text(s), style); source = s; labels.add(new WeakReference<LocalLabel>(this)); }
        LocalLabel(String s, Skin skin) { super(text(s), skin); source = s; labels.add(new WeakReference<LocalLabel>(this)); }
        /**
         * A null becomes "", and the untranslated source is kept so refresh can retranslate it
         * after a language change.
         */
        public void setText(CharSequence s) { source = s == null ? "" : s.toString(); super.setText(text(source)); }
        void refresh() { super.setText(text(source)); }
    }

    private static class LocalButton extends TextButton {
        String source;
        LocalButton(String s, TextButtonStyle style) { super(text(s), style); source = s; buttons.add(new WeakReference<LocalButton>(this)); }
        LocalButton(String s, Skin skin) { super(text(s), skin); source = s; buttons.add(new WeakReference<LocalButton>(this)); }
        /**
         * The source is stored before translating so later refresh calls use the original text.
         */
        @Override public void setText(String s) { source = s; super.setText(text(s)); }
        void refresh() { super.setText(text(source)); }
    }
}
