/*
 * Keeps chat bubble stacks for each speaker. hear reads a JSON chat payload with small string
 * scanners, drops empty, slash-prefixed or control-character messages, picks a speaker key and
 * passes the line to say. say prunes expired lines, extends the survivors, appends the new line
 * with a length-based lifetime and keeps the newest STACK lines. active prunes a speaker's stack
 * and returns what remains.
 */
package pl.elnevex.migration.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Chat bubble state: latest four lines per speaker; older lines are held at least five seconds after a new one. */
public final class Speech {
    public static final int STACK = 4; public static final double HOLD = 5.0;
    public static final class Line {
        public final String key, name, text; public final double born; public double expiresAt;
        Line(String key, String name, String text, double born, double expiresAt) {
            this.key = key; this.name = name; this.text = text; this.born = born; this.expiresAt = expiresAt; }
    }
    /**
     * LinkedHashMap keeps speakers in the order their first line arrived.
     */
    private final Map<String, ArrayList<Line>> lines = new LinkedHashMap<String, ArrayList<Line>>();
    public void clear() { lines.clear(); }
    public void hear(String json, double now) {
        if (json == null) return; String text = jsonString(json, "message"); if (text == null) return;
        text = text.trim(); if (text.length() == 0 || text.charAt(0) == '/') return;
        // Any character below 0x20, including a newline decoded from \n, rejects the whole
        // message.
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) < 0x20) return;
        // The name falls back from characterName to username to sender, then to a fixed default.
        String name = jsonString(json, "characterName"); if (name == null || name.length() == 0) name = jsonString(json, "username");
        if (name == null || name.length() == 0) name = jsonString(json, "sender"); if (name == null || name.length() == 0) name = "Gracz";
        // accountId is accepted either as a bare number or as a quoted string.
        String id = jsonNumber(json, "accountId"); if (id == null) id = jsonString(json, "accountId");
        // Lines with account "0" that carry an npcId are keyed by that npcId, so separate NPCs get
        // separate stacks.
        String npc = "0".equals(id) ? jsonString(json, "npcId") : null; if (npc != null && !npc.isEmpty()) id = npc;
        say(id != null && id.length() > 0 ? id : "name:" + name, name, text, now);
    }
    public void say(String key, String name, String text, double now) {
        ArrayList<Line> stack = lines.get(key); if (stack == null) { stack = new ArrayList<Line>(); lines.put(key, stack); }
        for (int i = stack.size() - 1; i >= 0; i--) {
            // Iterating backward keeps remove(i) from skipping the element that moves into slot i.
            Line older = stack.get(i); if (older.expiresAt <= now) stack.remove(i);
            else if (older.expiresAt < now + HOLD) older.expiresAt = now + HOLD;
        }
        // Counting code points means a surrogate pair counts once; 50 points give a life of 8.0,
        // and 200 or more hit the cap of 14.
        int points = text.codePointCount(0, text.length()); double life = Math.min(14, 6 + points * 0.04);
        stack.add(new Line(key, name, text, now, now + life));
        while (stack.size() > STACK) stack.remove(0);
    }
    public List<Line> active(String key, double now) {
        ArrayList<Line> stack = lines.get(key); if (stack == null) return Collections.emptyList();
        for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).expiresAt <= now) stack.remove(i);
        // The stored list itself is returned, not a copy; when it empties, the key is dropped and
        // the empty list is still returned.
        if (stack.isEmpty()) lines.remove(key); return stack;
    }

    static String jsonString(String json, String key) {
        String needle = "\"" + key + "\"";
        for (int i = 0; (i = json.indexOf(needle, i)) >= 0; i += needle.length()) {
            int colon = json.indexOf(':', i + needle.length()); if (colon < 0) return null;
            int p = colon + 1; while (p < json.length() && json.charAt(p) <= 0x20) p++;
            // A non-string value skips to the next occurrence of the key.
            if (p >= json.length() || json.charAt(p) != '"') continue;
            StringBuilder value = new StringBuilder(); p++;
            for (; p < json.length(); p++) {
                char c = json.charAt(p);
                if (c == '\\' && p + 1 < json.length()) {
                    char e = json.charAt(++p);
                    if (e == 'n') value.append('\n'); else if (e == 'u' && p + 4 < json.length()) {
                        value.append((char) Integer.parseInt(json.substring(p + 1, p + 5), 16)); p += 4;
                    } else value.append(e);
                } else if (c == '"') return value.toString(); else value.append(c);
            }
            // An unterminated string gives null without searching further.
            return null;
        }
        return null;
    }
    /**
     * Reads only the first occurrence: an optional minus, then digits, so -12.5 yields "-12" and a
     * quoted value yields null.
     */
    static String jsonNumber(String json, String key) {
        String needle = "\"" + key + "\""; int i = json.indexOf(needle); if (i < 0) return null;
        int colon = json.indexOf(':', i + needle.length()); if (colon < 0) return null;
        int p = colon + 1; while (p < json.length() && json.charAt(p) <= 0x20) p++; int start = p;
        if (p < json.length() && json.charAt(p) == '-') p++; int digits = p;
        while (p < json.length() && json.charAt(p) >= '0' && json.charAt(p) <= '9') p++;
        return p > digits ? json.substring(start, p) : null;
    }
}
