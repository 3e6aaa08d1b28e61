package pl.elnevex.migration.gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import pl.elnevex.migration.core.Actions;
import pl.elnevex.migration.core.Packet;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

public final class GameUi {
    private final Stage stage;
    private final Skin skin;
    private final WorldModel world;
    private final Actions touch;
    private final Host host;
    private final BagPanel bag;
    private int bindingAction = -1;
    private final DepotPanel depot;
    private final Table overlay = new Table();
    private final Table content = new Table();
    private final ScrollPane scroll;
    private String page = "Menu";
    private String selected = "";
    private final SpellLoadout spellLoadout;
    private boolean navigating;
    private boolean dirty;
    private final Touchpad stick;
    private final Table talk = new Table();
    private final Label[] talkLines = new Label[5];
    private final ActionButton talkToggle;
    private boolean talkHidden = true;
    private boolean joystickEnabled;
    private float stickSize = 0;
    private float mapSize = 120;
    private float safeWidth;
    private float safeHeight;
    private float insetLeft;
    private float insetRight;
    private float insetTop;
    private float insetBottom;
    private boolean smokeSpellCapture;

    private String smokeSpellPayload = "";

    private void guild() {
        details(world.ui.guild);
        TextField name = field("guildName", "Nazwa gildii / gracza", "", false);
        action("Utwórz gildię", () -> textCommand(GamePacketType.GUILD_CREATE_REQUEST, name));
        action("Zaproś gracza", () -> textCommand(GamePacketType.GUILD_INVITE_REQUEST, name));
        Map<String, String> invite = WorldModel.values(world.ui.raw(GamePacketType.GUILD_INVITATION));
        if (invite.containsKey("guildId")) {
            details(invite);
            command("Przyjmij zaproszenie", GamePacketType.GUILD_INVITATION_RESPONSE,
                    "accept;" + invite.get("guildId"));
            command("Odrzuć zaproszenie", GamePacketType.GUILD_INVITATION_RESPONSE,
                    "decline;" + invite.get("guildId"));
        }
        for (String[] r : UiState.positional(world.ui.raw(GamePacketType.GUILD_MEMBER_LIST), "member")) {
            // Rows with fewer than three fields are skipped. r[0] is the id used in every request
            // payload, and r[1] is the shown name.
            if (r.length >= 3) {
                label(r[1] + " — " + r[2]);
                command("Awansuj " + r[1], GamePacketType.GUILD_RANK_REQUEST, "promote;" + r[0]);
                command("Degraduj " + r[1], GamePacketType.GUILD_RANK_REQUEST, "demote;" + r[0]);
                command("Usuń " + r[1], GamePacketType.GUILD_KICK_REQUEST, r[0]);
            }
        }
        final TextField amount = field("treasury", "Kwota skarbca", "1", true);
        // op is final per iteration, so each button keeps its own "deposit" or "withdraw".
        for (final String op : new String[]{"deposit", "withdraw"}) {
            action(op.equals("deposit") ? "Wpłać" : "Wypłać", () -> {
                // Only positive amounts are sent. The raw field text, not the parsed number, goes
                // into the payload.
                if (number(amount.getText()) > 0) {
                    send(GamePacketType.GUILD_TREASURY_REQUEST, op + ";" + amount.getText());
                }
            });
        }
        command("Opuść gildię", GamePacketType.GUILD_LEAVE_REQUEST, "");
    }

    private void travel() {
        if (world.map() != null) {
            label(world.map().id + "   " + (int) world.x() + ", " + (int) world.y());
            content.add(new MapOverview(world, skin, false)).growX().height(220).row();
        }
        label("Dostępne trasy — koszt i wymagany poziom podaje serwer.");
        for (String route : world.ui.raw(GamePacketType.FAST_TRAVEL_LIST).split("\\|")) {
            // Each route is "id,key,value pairs". The limit of 2 keeps everything after the first
            // comma together. Those commas are then turned into ';' so WorldModel.values can parse
            // them.
            String[] r = route.split(",", 2);
            // Splitting an empty result yields one empty entry, which is skipped here.
            if (r[0].length() == 0) {
                continue;
            }
            Map<String, String> v = r.length > 1 ? WorldModel.values(r[1].replace(',', ';')) : new LinkedHashMap<>();
            command("Podróż: " + r[0] + " | złoto " + v.get("cost") + " | poziom " + v.get("level"),
                    GamePacketType.FAST_TRAVEL_REQUEST, r[0]);
        }
        String result = world.ui.raw(GamePacketType.FAST_TRAVEL_RESULT);
        if (result.length() > 0) {
            details(WorldModel.values(result));
        }
    }

    private void chat() {
        if (world.ui.chat.isEmpty()) {
            label("Czat jest pusty. Napisz poniżej albo naciśnij Enter w świecie.");
            return;
        }
        for (String raw : world.ui.chat) {
            String name = "Gracz";
            String message = raw;
            try {
                JsonValue j = new JsonReader().parse(raw);
                name = j.getString("characterName", j.getString("username",
                        j.getString("sender", "Gracz")));
                message = j.getString("message", "");
            } catch (RuntimeException invalid) {
                name = "Czat";
                message = "Nieczytelna wiadomość";
            }
            Table row = new Table();
            row.setBackground(skin.newDrawable("white", new Color(0.10f, 0.15f, .22f, 1)));
            row.pad(8, 10, 8, 10);
            Label who = new Label(name, skin);
            who.setColor(.93f, .80f, .42f, 1);
            Label msg = new Label(message, skin);
            msg.setWrap(true);
            msg.setColor(.96f, .94f, .90f, 1);
            row.add(who).left().row();
            row.add(msg).minWidth(0).growX().row();
            content.add(row).growX().padBottom(6).row();
        }
    }

    private void submit(TextField field) {
        String text = field.getText().trim();
        // The field is cleared only when send reports success, so unsent text stays for another
        // try.
        if (text.length() > 0 && send(GamePacketType.GLOBAL_CHAT_SEND, text)) {
            field.setText("");
            dirty = true;
        }
    }

    private void refreshTalk() {
        int count = world.ui.chat.size();
        for (int i = 0; i < talkLines.length; i++) {
            // The labels show the newest lines in order, oldest at the top. With 7 messages and 5
            // labels the indices are 2..6. With 3 messages, indices -2 and -1 are negative, so the
            // first two labels are hidden and cleared.
            int index = count - talkLines.length + i;
            if (index < 0) {
                talkLines[i].setVisible(false);
                talkLines[i].setText("");
            } else {
                talkLines[i].setVisible(true);
                talkLines[i].setText(talkText(world.ui.chat.get(index)));
            }
        }
    }

    /**
     * Shows the chat lines above the joystick and minimap in world view; the
     * toggle sits beside the panel, or beside the minimap while chat is hidden.
     */
    private void placeTalk() {
        // The world view counts as up only with a map loaded, the world entered, and no menu
        // overlay, bag or depot open; otherwise both the chat panel and its toggle are hidden.
        boolean worldUp = world.map() != null && world.entered()
                && !overlay.isVisible() && !bag.isOpen() && !depot.isOpen();
        talk.setVisible(worldUp && !talkHidden);
        talkToggle.setVisible(worldUp);
        if (!worldUp) {
            return;
        }
        talkToggle.setText(talkHidden ? "Pokaż czat" : "Ukryj czat");
        // The toggle is 70 px square when the safe height is under 600, otherwise 92 px.
        talkToggle.setSize(safeHeight < 600 ? 70 : 92, safeHeight < 600 ? 70 : 92);
        // The chat panel sits above the joystick and minimap stack. For example, insetBottom 0,
        // stickSize 0 and mapSize 120 give 0 + 16 + 0 + 120 + 8 = 144.
        float base = insetBottom + 16 + stickSize + mapSize + 8;
        if (talkHidden) {
            // While chat is hidden, the toggle sits right of the minimap and level with its bottom
            // edge.
            talkToggle.setPosition(insetLeft + 12 + mapSize + 8, insetBottom + 16 + stickSize);
            return;
        }
        // The panel width is the safe width minus 168, clamped to 200..380. A safe width of 300
        // gives 200, 500 gives 332, and 1000 gives 380.
        float talkW = Math.min(380, Math.max(200, safeWidth - 168));
        for (int i = 0; i < talkLines.length; i++) {
            talkLines[i].setWidth(talkW - 16);
            // Hidden lines get a zero-height cell, so empty slots take no vertical space after
            // pack().
            talk.getCell(talkLines[i]).width(talkW - 16).height(talkLines[i].isVisible() ? talkLines[i].getPrefHeight() : 0);
        }
        ((Cell<?>) talk.getCells().peek()).width(talkW - 16);
        // pack() must run before the position and the toggle placement below, which read the
        // packed width.
        talk.pack();
        talk.setPosition(insetLeft + 12, base);
        talkToggle.setPosition(talk.getX() + talk.getWidth() + 8, talk.getY());
    }

    private static String talkText(String raw) {
        try {
            JsonValue j = new JsonReader().parse(raw);
            // The name falls back from characterName to username, then sender, then "Gracz".
            String name = j.getString("characterName", j.getString("username", j.getString("sender", "Gracz")));
            String message = j.getString("message", "");
            // Long messages are cut to 77 characters plus an ellipsis, 78 in total, so one line
            // stays short in the overlay.
            if (message.length() > 80) {
                message = message.substring(0, 77) + "…";
            }
            return name + ":  " + message;
        } catch (RuntimeException invalid) {
            return "Nieczytelna wiadomość";
        }
    }

    private void setJoystickEnabled(boolean enabled) {
        joystickEnabled = enabled;
        // Touch focus and pressed actions are dropped first, so a drag held on the stick cannot
        // keep steering after it is hidden or disabled.
        stage.cancelTouchFocus();
        touch.clear();
        stick.setVisible(enabled);
        stick.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);
        // resize() takes full screen size plus insets, so the size is rebuilt from the safe area.
        // Before the first resize the safe size is zero and no re-layout is done.
        if (safeWidth > 0 && safeHeight > 0) {
            resize(safeWidth + insetLeft + insetRight, safeHeight + insetTop + insetBottom,
                    insetLeft, insetRight, insetTop, insetBottom);
        }
    }

    void settingsPreviewBottom() {
        // Layout must run first so the pane knows its scroll range before the position is set.
        // updateVisualScroll then jumps there without the smooth scroll.
        scroll.layout();
        scroll.setScrollY(760);
        scroll.updateVisualScroll();
    }

    private void volume(final String title, float value, final Consumer<Float> set) {
        final Label caption = UiLanguage.label(title + ": " + Math.round(value * 100) + "%", skin);
        content.add(caption).growX().row();
        Slider.SliderStyle style = new Slider.SliderStyle();
        style.background = skin.newDrawable("white", new Color(.12f, .18f, .23f, 1));
        style.background.setMinHeight(8);
        style.knob = skin.newDrawable("white", Color.GOLD);
        style.knob.setMinWidth(24);
        style.knob.setMinHeight(28);
        // The slider runs 0..1 in steps of 0.05, shown as a whole percent. For example, 0.35 shows
        // "35%".
        final Slider slider = new Slider(0, 1, .05f, false, style);
        slider.setValue(value);
        content.add(slider).growX().height(40).pad(4).row();
        slider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor a) {
                set.accept(slider.getValue());
                // Settings are saved on every slider change, not only when the page closes.
                host.settings().save();
                caption.setText(title + ": " + Math.round(slider.getValue() * 100) + "%");
            }
        });
    }

    private void settings() {
        final PlayerSettings settings = host.settings();
        label("Wersja klienta 0.3.0 · build 10");
        label("Sterowanie — wybierz akcję i naciśnij klawisz. Esc anuluje. Enter i Esc są zarezerwowane.");
        for (int i = 0; i < PlayerSettings.ACTIONS.length; i++) {
            final int index = i;
            // bindingAction holds the index of the action waiting for a key. -1 means none is
            // waiting, which is why reset sets it back.
            action(PlayerSettings.ACTIONS[i] + ": "
                            + (bindingAction == i ? "Naciśnij klawisz…" : Input.Keys.toString(settings.keys[i])),
                    () -> {
                        bindingAction = index;
                        dirty = true;
                    });
        }
        action("Przywróć domyślne klawisze", () -> {
            bindingAction = -1;
            settings.reset();
            dirty = true;
        });
        label("Dźwięk jest wyłączony w tej wersji klienta.");
        action("Efekty walki: " + (settings.effects ? "tak" : "nie"), () -> {
            settings.effects = !settings.effects;
            settings.save();
            dirty = true;
        });
        action("Liczby obrażeń i leczenia: " + (settings.numbers ? "tak" : "nie"), () -> {
            settings.numbers = !settings.numbers;
            settings.save();
            dirty = true;
        });
        label("Ostrzeżenia obszarowe ataków pozostają widoczne. Ustawienia zapisują się automatycznie.");
        action("Joystick: " + (joystickEnabled ? "włączony" : "wyłączony"), new Runnable() {
            @Override
            public void run() {
                setJoystickEnabled(!joystickEnabled);
                dirty = true;
            }
        });
        for (final String code : UiLanguage.languages()) {
            action("Language: " + code + (UiLanguage.language().equals(code) ? " ✓" : ""), new Runnable() {
                @Override
                public void run() {
                    host.language(code);
                    // navigating is true only while the page is rebuilt in the new language, and
                    // is reset right after.
                    navigating = true;
                    showPages(page);
                    navigating = false;
                    dirty = true;
                }
            });
        }
        final Performance perf = host.performance();
        label("Profil: " + perf.profile.label);
        for (final Performance.Profile profile : Performance.Profile.values()) {
            action(profile.label, new Runnable() {
                @Override
                public void run() {
                    perf.choose(profile);
                    dirty = true;
                }
            });
        }
        if (!perf.mobile()) {
            action("VSync: " + (perf.vsync ? "włączony" : "wyłączony"), new Runnable() {
                @Override
                public void run() {
                    perf.toggleVsync();
                    dirty = true;
                }
            });
        }
        action("Diagnostyka: " + (perf.diagnostics ? "włączona" : "wyłączona"), new Runnable() {
            @Override
            public void run() {
                perf.toggleDiagnostics();
                dirty = true;
            }
        });
        action(perf.recording() ? "Zakończ pomiar CSV" : "Rozpocznij pomiar CSV", new Runnable() {
            @Override
            public void run() {
                host.toggleRecording();
                dirty = true;
            }
        });
        action("Zapisz raport wydajności", new Runnable() {
            @Override
            public void run() {
                host.exportPerformance();
            }
        });
        label("Ruch i atak: klawisze ustawione powyżej lub przyciski ekranowe. Joystick można włączyć powyżej. Menu: Esc / Wstecz. Dotyk paneli blokuje świat.");
        action("Większy tekst i przyciski", new Runnable() {
            @Override
            public void run() {
                host.uiScale(0.10f);
            }
        });
        action("Mniejszy tekst i przyciski", new Runnable() {
            @Override
            public void run() {
                host.uiScale(-0.10f);
            }
        });
        action("Przybliż świat", new Runnable() {
            @Override
            public void run() {
                host.zoom(-0.25f);
            }
        });
        action("Oddal świat", new Runnable() {
            @Override
            public void run() {
                host.zoom(.25f);
            }
        });
        action("Logowanie / zmiana postaci", new Runnable() {
            @Override
            public void run() {
                host.login();
            }
        });
        if (!Boolean.getBoolean("elnevex.distribution")) {
            label("Podglądy offline (rozłączają sesję)");
            for (final String map : new String[]{"valoria", "rat_cave",
                    "frostpeak_mountains", "amberfang_island", "orc_dungeon_1", "orc_dungeon_2"}) {
                action(map, new Runnable() {
                    @Override
                    public void run() {
                        // The menu is closed before switching to the offline preview.
                        close();
                        host.preview(map);
                    }
                });
            }
        }
    }

    private void players(GamePacketType type, String label) {
        for (WorldModel.Entity e : world.entities()) {
            if ("player".equals(e.kind)) {
                command(label + ": " + e.name, type, e.id);
            }
        }
    }

    private void textCommand(GamePacketType type, TextField field) {
        String s = field.getText().trim();
        // ';', ',' and '=' are rejected because payloads are split on them: ';' between fields,
        // '=' between key and value, ',' inside route lists.
        if (s.length() == 0 || s.indexOf(';') >= 0 || s.indexOf('=') >= 0 || s.indexOf(',') >= 0) {
            world.ui.notice = "Podaj nazwę bez znaków ; , =";
            return;
        }
        send(type, s);
        keyboardOff();
    }

    private void select(final String id, String name) {
        action((id.equals(selected) ? "> " : "") + name, new Runnable() {
            @Override
            public void run() {
                selected = id;
                dirty = true;
            }
        });
    }

    private TextButton command(String name, final GamePacketType type, final String payload) {
        return action(name, new Runnable() {
            @Override
            public void run() {
                send(type, payload);
            }
        });
    }

    private static String itemName(Map<String, String> row) {
        return UiState.get(row, "name", UiState.get(row, "definition", "Przedmiot"))
                + " ×" + UiState.get(row, "quantity", "1");
    }

    public void smokePassiveSpellMove() {
        world.apply(new Packet(GamePacketType.CHARACTER_SHEET,
                "spells=CRITICAL_STRIKE;activeSpells=CRITICAL_STRIKE,,"));
        open("Czary");
        stage.act(0);
        stage.draw();
        // The capture flag is cleared in finally, so later sends behave normally even when a check
        // throws.
        smokeSpellCapture = true;
        try {
            spellLoadout.smokeDrag(0, 2, stage);
            // A drag from slot 0 to slot 2 must produce "2;CRITICAL_STRIKE", that is the target
            // slot then the spell.
            if (!"2;CRITICAL_STRIKE".equals(smokeSpellPayload)) {
                throw new IllegalStateException("Spell slot drag did not send expected request: "
                        + smokeSpellPayload);
            }
            // The server answer is simulated and the page redrawn, so the next drag starts from
            // the updated loadout.
            world.apply(new Packet(GamePacketType.CHARACTER_SHEET,
                    "activeSpells=,,CRITICAL_STRIKE"));
            refresh();
            stage.act(0);
            stage.draw();
            // The payload is cleared before each drag so the check sees only that drag's request.
            smokeSpellPayload = "";
            spellLoadout.smokeDrag(2, -1, stage);
            // Dragging a slot out (target -1) must produce the slot with an empty spell, "2;".
            if (!"2;".equals(smokeSpellPayload)) {
                throw new IllegalStateException("Spell removal drag did not send expected request: "
                        + smokeSpellPayload);
            }
            world.apply(new Packet(GamePacketType.CHARACTER_SHEET, "activeSpells=,,"));
            refresh();
            stage.act(0);
            stage.draw();
        } finally {
            smokeSpellCapture = false;
        }
    }

    public void smokePassiveSpellActivate() {
        smokeSpellCapture = true;
        smokeSpellPayload = "";
        try {
            // Source -1 means a drag from outside the slots. Dropping on slot 1 must produce
            // "1;CRITICAL_STRIKE".
            spellLoadout.smokeDrag(-1, 1, stage);
            if (!"1;CRITICAL_STRIKE".equals(smokeSpellPayload)) {
                throw new IllegalStateException("Spell activation drag did not send expected request: "
                        + smokeSpellPayload);
            }
            world.apply(new Packet(GamePacketType.CHARACTER_SHEET,
                    "activeSpells=,CRITICAL_STRIKE,"));
            refresh();
            stage.act(0);
            stage.draw();
        } finally {
            smokeSpellCapture = false;
        }
    }

    private void spells() {
        // The loadout is at most 560 px wide, and narrower on small safe areas, keeping 32 px of
        // margin.
        content.add(spellLoadout.build(Math.min(560, safeWidth - 32))).growX().minWidth(0).row();
    }

    void previewSpecialization() {
        open("Specjalizacja");
        world.ui.notice = "Drzewko specjalizacji — podgląd";
    }

    /**
     * Casts the given specialization slot at the current combat target, or at
     * the nearest living monster when no target is set.
     */
    private void castSpecialization(int slot) {
        String target = host.combatTarget();
        if (target == null || target.isEmpty()) {
            // With no combat target, the nearest monster with hp above 0 is chosen by
            // straight-line distance from the player.
            double nearest = Double.MAX_VALUE;
            for (WorldModel.Entity e : world.entities()) {
                if ("monster".equals(e.kind) && e.hp > 0) {
                    double d = Math.hypot(e.x - world.x(), e.y - world.y());
                    if (d < nearest) {
                        nearest = d;
                        target = e.id;
                    }
                }
            }
        }
        // The payload is "slot;target". When no living monster exists, the target part is empty.
        send(GamePacketType.SPECIALIZATION_CAST_REQUEST, slot + ";" + (target == null ? "" : target));
    }

}
