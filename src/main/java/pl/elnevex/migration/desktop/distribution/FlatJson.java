/*
 * Reads one flat JSON object into an insertion-ordered map with a single forward cursor over the
 * text. parse drives the object syntax, value picks a string, literal or number by its first
 * character, and string decodes escapes. skip, expect and space move the shared cursor past
 * whitespace and punctuation. Malformed input throws IllegalArgumentException with the cursor
 * position.
 */
package pl.elnevex.migration.desktop.distribution;

import java.util.LinkedHashMap;
import java.util.Map;

/** Czyta jeden płaski obiekt JSON polityki aktualizacji i stanu instalacji. */
final class FlatJson {
    private final String text;
    /**
     * Index of the next unread character; every helper reads and advances it, so calls must follow
     * the text in order.
     */
    private int at;

    private FlatJson(String text) { this.text = text; }

    /**
     * Parses one object whose values are strings, numbers, true, false or null. Whole numbers
     * come back as Long and other numbers as Double; nested objects, arrays and trailing text throw.
     */
    static Map<String, Object> parse(String text) {
        FlatJson json = new FlatJson(text);
        Map<String, Object> values = new LinkedHashMap<>();
        json.expect('{');
        // An immediate '}' gives an empty map; otherwise pairs repeat while a comma follows, so a
        // trailing comma fails when string() expects a quote.
        if (!json.skip('}')) {
            do {
                String key = json.string();
                json.expect(':');
                // A repeated key overwrites the earlier value but keeps its first place in the
                // map's order.
                values.put(key, json.value());
            } while (json.skip(','));
            json.expect('}');
        }
        json.space();
        // Only whitespace may follow the closing brace; a second object or any other text throws.
        if (json.at != text.length()) throw json.error();
        return values;
    }

    private Object value() {
        space();
        if (at >= text.length()) throw error();
        char c = text.charAt(at);
        if (c == '"') return string();
        for (String word : new String[]{"true", "false", "null"}) if (text.startsWith(word, at)) {
            at += word.length();
            return word.equals("null") ? null : Boolean.valueOf(word);
        }
        // Takes the longest run of number-like characters; an empty run, as for an unquoted word,
        // matches neither pattern below and throws.
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        String number = text.substring(start, at);
        // A whole number beyond the long range fails Long.valueOf and is reported as a JSON error,
        // not read as a Double.
        try {
            // A number without fraction or exponent is whole, so it stays exact as a Long.
            if (number.matches("-?(0|[1-9][0-9]*)")) return Long.valueOf(number);
            // "1.5e3" fails the whole-number pattern and becomes Double 1500.0; "01" and "+1"
            // match neither and throw.
            if (number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) return Double.valueOf(number);
        } catch (NumberFormatException tooLarge) { throw error(); }
        throw error();
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            // Raw control characters below 0x20 are refused inside strings and must arrive
            // escaped.
            if (c < 0x20) throw error();
            if (c != '\\') { out.append(c); continue; }
            if (at >= text.length()) break;
            char e = text.charAt(at++);
            switch (e) {
                case '"', '\\', '/' -> out.append(e);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (at + 4 > text.length()) throw error();
                    try { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); }
                    catch (NumberFormatException bad) { throw error(); }
                    at += 4;
                }
                default -> throw error();
            }
        }
        // Reached when the text ends before the closing quote, including a backslash as the last
        // character.
        throw error();
    }

    private void expect(char c) {
        if (!skip(c)) throw error();
    }

    /**
     * Whitespace is skipped before the test, so any token may be preceded by spaces or newlines;
     * on a mismatch the cursor stays after that whitespace.
     */
    private boolean skip(char c) {
        space();
        if (at < text.length() && text.charAt(at) == c) { at++; return true; }
        return false;
    }

    private void space() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Niepoprawny JSON w pozycji " + at);
    }
}
