package pl.elnevex.migration.gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import java.util.List;
import java.util.Map;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

public final class GameUi {
    private final Skin skin;
    private final WorldModel world;
    private final WorldScene scene;
    private final Table content = new Table();
    private final Label notice;
    private String selected = "";
    private String npc = "";

    private boolean shopBuy = true;
    private boolean dirty;
    private final Vector2 point = new Vector2();

    private void party() {
        label("Drużyna do 4 osób. Zapraszanie i dołączanie: do 8 pól od lidera. Sojusznicy są niebiescy na mapie.");
        Map<String, String> info = world.ui.party;
        if (info.containsKey("invite")) {
            label("Zaproszenie od: " + UiState.get(info, "inviterName", "Lider"));
            String token = info.get("invite");
            command("Przyjmij zaproszenie", GamePacketType.EXPLORATION_REQUEST, "party;respond;" + token + ";accept");
            command("Odrzuć zaproszenie", GamePacketType.EXPLORATION_REQUEST, "party;respond;" + token + ";decline");
        }
        if (!world.ui.partyMembers.isEmpty()) {
            // The account id is compared as text because the party map holds the leader id as a
            // string.
            boolean leader = Long.toString(world.accountId()).equals(info.get("leader"));
            for (Map<String, String> member : world.ui.partyMembers.values()) {
                String id = member.get("member");
                label((id.equals(info.get("leader")) ? "[Lider] " : "") + UiState.get(member, "name", "")
                    + " · HP " + member.get("hp") + "/" + member.get("maxHp") + " · " + UiState.get(member, "mapName", member.get("map")));
                // Only the leader sees kick buttons, and never for their own row.
                if (leader && !id.equals(Long.toString(world.accountId()))) {
                    command("Usuń z drużyny", GamePacketType.EXPLORATION_REQUEST, "party;kick;" + id);
                }
            }
            command("Opuść drużynę", GamePacketType.EXPLORATION_REQUEST, "party;leave");
        } else {
            label("Nie należysz do drużyny.");
        }
        label("Gracze w pobliżu");
        boolean any = false;
        for (WorldModel.Entity entity : world.entities()) {
            // Lists other players on the map who are not already party members and are within 8
            // fields.
            if ("player".equals(entity.kind) && !entity.id.equals(Long.toString(world.accountId()))
                && !world.ui.partyMembers.containsKey(entity.id)
                && Math.max(Math.abs(entity.x - world.x()), Math.abs(entity.y - world.y())) <= 8) {
                any = true;
                command("Zaproś: " + entity.name, GamePacketType.EXPLORATION_REQUEST, "party;invite;" + entity.id);
            }
        }
        if (!any) label("Podejdź do gracza na tej samej mapie.");
        label("Do 12 pól od pokonanego potwora dzielicie jego XP i złoto. Łup po kolejnym potworze przypada kolejnej osobie. Questy i zlecenia postępują wspólnie; nagrody za oddanie każdy odbiera sam. Smok świata zachowuje indywidualne nagrody za wkład.");
    }

    private void discoveries() {
        label("Odkryte miejsca: " + UiState.get(world.ui.adventure, "discovered", "0") + " / " + UiState.get(world.ui.adventure, "total", "?"));
        label("Złote punkty na mapie oznaczają miejsca do zbadania. Podejdź na 2 pola i potwierdź wizytę. Pierwsza wizyta: 25 XP i 5 reputacji. Kolejne wizyty mogą realizować nowe zlecenia odkrywcy.");
        for (Map<String, String> point : world.ui.landmarks.values()) {
            String id = point.get("landmark");
            label(("true".equals(point.get("done")) ? "[Odkryte] " : "") + point.get("name"));
            label("Pozycja " + point.get("x") + ", " + point.get("y") + " · poziom " + point.get("level"));
            // Chebyshev distance of at most 2 fields in either axis, matching the visit range
            // given in the help text.
            boolean near = Math.max(Math.abs(number(point.get("x")) - world.x()), Math.abs(number(point.get("y")) - world.y())) <= 2;
            // The visit button needs both closeness and a character level at least the landmark
            // level; otherwise only the hint is shown.
            if (near && number(world.ui.character.get("level")) >= number(point.get("level"))) {
                command("Potwierdź wizytę", GamePacketType.EXPLORATION_REQUEST, "discover;visit;" + id);
            } else {
                label("Podejdź do punktu i spełnij wymaganie poziomu.");
            }
        }
        if (world.ui.landmarks.isEmpty()) label("Czekam na punkty odkryć tej mapy.");
        action("Zagadki i skrzynie", () -> open("Sekrety wysp"));
    }

    private void contracts() {
        label("Zlecenia od poziomu 5 po oddaniu Wilczego zagrożenia. Dzienny patrol wymaga przeciwników dających co najmniej 25 XP; elity i bossowie liczą się do zleceń elitarnych.");
        label("Zlecenia dzienne dotyczą regionu przyjęcia. Tygodniowe obejmują cały świat. Reset: 00:00 UTC, tygodniowe w poniedziałek. Nieodebrane nagrody wygasają. Cele wymagają przyjęcia zlecenia przed działaniem.");
        for (Map<String, String> job : world.ui.contracts.values()) {
            label(("true".equals(job.get("weekly")) ? "[Tydzień] " : "[Dzień] ") + job.get("name"));
            // Objectives other than SCOUT and ELITE are shown as the default enemy goal with a 25
            // XP minimum.
            String goal = "SCOUT".equals(job.get("objective")) ? "różne punkty odkryć"
                : "ELITE".equals(job.get("objective")) ? "elity lub bossowie" : "przeciwnicy (min. 25 XP)";
            label(goal + ": " + job.get("progress") + " / " + job.get("required") + " · region reputacji: " + job.get("region"));
            label("Nagroda: " + job.get("xp") + " XP, " + job.get("gold") + " złota i " + job.get("reputation") + " reputacji");
            String id = job.get("contract");
            String state = job.get("state");
            String locked = UiState.get(job, "locked", "");
            // An available contract can be accepted only when the locked text is empty; otherwise
            // that text is shown as the reason.
            if ("AVAILABLE".equals(state)) {
                if (locked.isEmpty()) command("Przyjmij zlecenie", GamePacketType.EXPLORATION_REQUEST, "board;accept;" + id);
                else label(locked);
            } else if ("READY".equals(state)) {
                command("Odbierz nagrodę", GamePacketType.EXPLORATION_REQUEST, "board;claim;" + id);
            } else {
                // Any state other than AVAILABLE, READY or CLAIMED reads as in progress.
                label("CLAIMED".equals(state) ? "Nagroda odebrana w tym okresie" : "Zlecenie w toku");
            }
        }
        label("Reputacja regionów — tytuły: 100 / 300 / 600 punktów");
        for (Map<String, String> region : world.ui.reputations.values())
            label(region.get("name") + ": " + region.get("points") + " · " + region.get("rank"));
    }

    public void secret(String id) {
        // Drops the previous exploration result before opening the screen and sending the request,
        // so the screen does not show a stale puzzle for a different site.
        world.ui.forget(GamePacketType.EXPLORATION_RESULT);
        open("Sekrety wysp");
        send(GamePacketType.EXPLORATION_REQUEST, id + ";");
    }

    private void secrets() {
        Map<String, String> result = WorldModel.values(world.ui.raw(GamePacketType.EXPLORATION_RESULT));
        JsonValue sites = scene.secretSites();
        boolean current = false;
        // A result counts as current only if its id matches a secret site on this scene, so a
        // leftover result from another map falls back to the site list.
        for (JsonValue v = sites == null ? null : sites.child; v != null; v = v.next)
            if (v.getString("id").equals(result.get("id"))) current = true;
        if (current) {
            label(result.get("name"));
            label(UiState.get(result, "question", UiState.get(result, "message", "")));
            // Answer buttons are offered only while the puzzle is not done.
            if (!"true".equals(result.get("done"))) {
                // Options arrive as one pipe-separated string; the button sends the zero-based
                // index of the chosen option.
                String[] answers = UiState.get(result, "options", "").split("\\|");
                for (int i = 0; i < answers.length; i++) {
                    // Copies the loop index into an effectively final local so each lambda
                    // captures its own answer.
                    int answer = i;
                    action(answers[i], () -> send(GamePacketType.EXPLORATION_REQUEST, result.get("id") + ";" + answer));
                }
            }
        } else {
            label("Odkrywaj zagadki i jednorazowe skarby. Podejdź do obiektu i kliknij go lub użyj E.");
            for (JsonValue v = sites == null ? null : sites.child; v != null; v = v.next) {
                String id = v.getString("id");
                label(v.getString("name"));
                label(v.getString("hint", ""));
                action("Zbadaj obiekt", () -> send(GamePacketType.EXPLORATION_REQUEST, id + ";"));
            }
            // An absent site list and an empty one both show the same message.
            if (sites == null || sites.size == 0) label("Na tej mapie nie znaleziono wskazówek sekretów.");
        }
    }

    /** Crafting screen of a station: its recipes and a way back to the conversation. */
    private void crafting() {
        talkBanner(npcName(), world.ui.dialogue.length() == 0 ? "Brak dialogu." : npcLine());
        String raw = world.ui.raw(GamePacketType.CRAFTING_LIST);
        // The station id from the list packet takes precedence; the current NPC id is the
        // fallback.
        String station = UiState.get(WorldModel.values(raw), "npc", npc);
        List<Map<String, String>> recipes = UiState.rows(raw, "recipe");
        if (recipes.isEmpty()) label("Nie ma tu przepisów.");
        for (Map<String, String> r : recipes) {
            label(UiState.get(r, "name", "Receptura"));
            label("Składniki: " + UiState.get(r, "ingredients", "").replace("|", " · "));
            label("Wynik: " + UiState.get(r, "outputName", "") + " · " + UiState.get(r, "material", ""));
            String id = r.get("recipe");
            choice("Wytwórz  " + UiState.get(r, "name", "przedmiot"), new Color(0.42f, 0.32f, 0.18f, 1), new Runnable() {
                @Override
                public void run() {
                    // The craft request carries the station and recipe id separated by a
                    // semicolon.
                    GameUi.this.send(GamePacketType.CRAFT_REQUEST, station + ";" + id);
                }
            });
        }
        backToTalk();
    }

    private void backToTalk() {
        choice("Wróć do rozmowy", new Color(0.14f, 0.18f, 0.26f, 1), new Runnable() {
            @Override
            public void run() {
                GameUi.this.open("NPC");
            }
        });
    }

    private void choice(String text, Color tone, final Runnable action) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        style.up = skin.newDrawable("white", tone);
        // Pressed state is the tone lightened by 0.14 per channel, capped at 1; for example 0.42
        // becomes 0.56 and 0.95 becomes 1.
        style.down = skin.newDrawable("white", new Color(Math.min(1f, tone.r + 0.14f), Math.min(1f, tone.g + 0.14f), Math.min(1f, tone.b + 0.14f), 1));
        style.fontColor = Color.WHITE;
        TextButton button = UiLanguage.button(text, style);
        button.getLabel().setAlignment(Align.left);
        button.getLabel().setWrap(true);
        button.pad(8, 16, 8, 16);
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor actor) {
                action.run();
            }
        });
        // minWidth(0) lets the wrapped label shrink with the table instead of forcing the row
        // wider.
        content.add(button).minWidth(0).growX().height(48).padTop(8).row();
    }

    /** Speaker name above a dialogue bubble. */
    private void talkBanner(String name, String line) {
        Label title = new Label(name, skin);
        title.setColor(0.93f, 0.80f, 0.42f, 1);
        content.add(title).left().padBottom(6).row();
        Table bubble = new Table();
        bubble.setBackground(skin.newDrawable("white", new Color(0.10f, 0.14f, 0.20f, 1)));
        bubble.pad(12, 14, 12, 14);
        Label body = UiLanguage.label(line, skin);
        body.setWrap(true);
        body.setColor(0.96f, 0.93f, 0.86f, 1);
        bubble.add(body).minWidth(0).growX();
        content.add(bubble).growX().padBottom(8).row();
    }

    /** Current gold balance line. */
    private void purse(String gold) {
        Label label = UiLanguage.label("Twoje złoto:  " + gold, skin);
        label.setColor(0.93f, 0.80f, 0.42f, 1);
        content.add(label).left().padBottom(4).row();
    }

    private void shopTabs() {
        Table tabs = new Table();
        tabs.defaults().growX().height(44).pad(2);
        tabs.add(shopTab("Zakup", true));
        tabs.add(shopTab("Sprzedaż", false));
        content.add(tabs).growX().padBottom(6).row();
    }

    private TextButton shopTab(String caption, final boolean buy) {
        boolean on = shopBuy == buy;
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        style.up = skin.newDrawable("white", on ? new Color(0.86f, 0.72f, 0.38f, 1) : new Color(0.12f, 0.16f, 0.22f, 1));
        style.down = skin.newDrawable("white", new Color(0.93f, 0.80f, 0.42f, 1));
        style.fontColor = on ? new Color(0.12f, 0.08f, 0.04f, 1) : Color.WHITE;
        TextButton button = UiLanguage.button(caption, style);
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor actor) {
                // Only a real tab switch marks the screen dirty, so clicking the already active
                // tab causes no rebuild.
                if (shopBuy != buy) {
                    shopBuy = buy;
                    dirty = true;
                }
            }
        });
        return button;
    }

    /** One merchant offer card: item icon, name, price and an action button. */
    private void offer(String title, String price, String verb, Color tone, final Runnable action, String definition, String iconName) {
        Table card = new Table();
        card.setBackground(skin.newDrawable("white", new Color(0.08f, 0.12f, 0.17f, 1)));
        card.pad(8, 10, 8, 10);
        TextureRegion region = scene.itemIcon(definition, iconName);
        // The icon is optional; without a region the card starts with the text column.
        if (region != null)
            card.add(new Image(new TextureRegionDrawable(region), Scaling.fit)).size(48, 48).padRight(10);
        Table text = new Table();
        Label name = UiLanguage.label(title, skin);
        name.setWrap(true);
        name.setColor(0.96f, 0.94f, 0.90f, 1);
        Label cost = UiLanguage.label(price, skin);
        cost.setColor(0.93f, 0.80f, 0.42f, 1);
        // minWidth(0) allows the wrapped name to narrow so the fixed-width button stays on the
        // card.
        text.add(name).minWidth(0).left().growX().row();
        text.add(cost).left().row();
        card.add(text).minWidth(0).growX().left();
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(skin.get(TextButton.TextButtonStyle.class));
        style.up = skin.newDrawable("white", tone);
        // Same lightening as choice buttons but by 0.12, capped at 1.
        style.down = skin.newDrawable("white", new Color(Math.min(1f, tone.r + 0.12f), Math.min(1f, tone.g + 0.12f), Math.min(1f, tone.b + 0.12f), 1));
        style.fontColor = Color.WHITE;
        TextButton button = UiLanguage.button(verb, style);
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent e, Actor actor) {
                action.run();
            }
        });
        card.add(button).width(108).height(44).padLeft(8);
        content.add(card).growX().padBottom(6).row();
    }

    /** NPC name: the speaker prefix in the dialogue, else the entity's name on the map. */
    private String npcName() {
        int at = world.ui.dialogue.indexOf(": ");
        // A colon at index 0 is not taken as a speaker prefix, so an empty name never becomes the
        // title.
        if (at > 0) return world.ui.dialogue.substring(0, at);
        for (WorldModel.Entity e : world.entities())
            if ("npc".equals(e.kind) && npc.equals(e.id) && e.name.length() > 0) return e.name;
        return "NPC";
    }

    private String npcLine() {
        int at = world.ui.dialogue.indexOf(": ");
        // Unlike npcName, this also strips a prefix at index 0; without a separator the whole
        // dialogue is the line.
        return at >= 0 ? world.ui.dialogue.substring(at + 2) : world.ui.dialogue;
    }

    private void trade() {
        if (!world.ui.trading) {
            label("Wybierz gracza w pobliżu.");
            players(GamePacketType.TRADE_REQUEST, "Zaproponuj handel");
            return;
        }
        details(WorldModel.values(world.ui.raw(GamePacketType.TRADE_STARTED)));
        Map<String, String> state = WorldModel.values(world.ui.raw(GamePacketType.TRADE_OFFER_UPDATED));
        label("Twoja zgoda: " + UiState.get(state, "selfConfirmed", "false") + " / zgoda partnera: " + UiState.get(state, "partnerConfirmed", "false"));
        label("Twoja oferta");
        // Rows shorter than 3 fields are skipped because the item name is at index 2 and the id at
        // index 0.
        for (String[] row : UiState.positional(world.ui.raw(GamePacketType.TRADE_OFFER_UPDATED), "selfItem")
            ) if (row.length >= 3) command("Usuń " + row[2], GamePacketType.TRADE_OFFER_UPDATED, "remove;" + row[0]);
        label("Oferta partnera");
        for (String[] row : UiState.positional(world.ui.raw(GamePacketType.TRADE_OFFER_UPDATED), "partnerItem")
            ) if (row.length >= 3) label(row[2] + " | atak " + (row.length > 5 ? row[5] : "?") + " | pancerz " + (row.length > 6 ? row[6] : "?"));
        label("Dodaj z plecaka");
        for (Map<String, String> i : world.ui.inventory.values()) command(itemName(i), GamePacketType.TRADE_OFFER_UPDATED, "add;" + i.get("id"));
        // Snapshot of the offer as rendered; the confirm action below checks against it.
        final String shown = world.ui.raw(GamePacketType.TRADE_OFFER_UPDATED);
        action("Potwierdź tę ofertę", new Runnable() {
            @Override
            public void run() {
                // Compares the raw offer text captured when this screen was built with the current
                // one, so a confirm click only goes out for the exact offer the player saw; any
                // update in between sets a notice and marks the screen for rebuild instead.
                if (shown.equals(world.ui.raw(GamePacketType.TRADE_OFFER_UPDATED))) send(GamePacketType.TRADE_CONFIRM, "");
                else {
                    world.ui.notice = "Oferta zmieniła się. Sprawdź ją przed potwierdzeniem.";
                    dirty = true;
                }
            }
        });
        command("Anuluj handel", GamePacketType.TRADE_CANCELLED, "");
    }

    private void market() {
        for (String[] r : UiState.positional(world.ui.raw(GamePacketType.MARKETPLACE_LIST), "listing")) {
            // Listings with fewer than 13 fields are skipped since the price is read from index
            // 12.
            if (r.length >= 13) {
                label(r[5] + " | " + r[2] + " | " + r[12] + " złota");
                // The seller id at index 1 decides the action: own listings get withdraw, others
                // get buy, both keyed by the listing id at index 0.
                command(r[1].equals(Long.toString(world.accountId())) ? "Wycofaj ofertę" : "Kup", r[1].equals(Long.toString(world.accountId())) ? GamePacketType.MARKETPLACE_CANCEL_REQUEST : GamePacketType.MARKETPLACE_BUY_REQUEST, r[0]);
            }
        }
        label("Wystaw przedmiot");
        for (Map<String, String> i : world.ui.inventory.values()) select(i.get("id"), itemName(i));
        if (selectedItem() != null) {
            final TextField price = field("marketPrice", "Cena w złocie", "1", true);
            action("Wystaw: " + itemName(selectedItem()), new Runnable() {
                @Override
                public void run() {
                    int value = GameUi.number(price.getText());
                    // Only a price that parses to a positive number is sent; the raw field text is
                    // forwarded, not the parsed value.
                    if (value > 0) send(GamePacketType.MARKETPLACE_SELL_REQUEST, selected + ";" + price.getText());
                    else world.ui.notice = "Podaj dodatnią cenę.";
                }
            });
        }
    }
}
