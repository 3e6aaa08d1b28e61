package pl.elnevex.migration.gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import java.util.Map;
import pl.elnevex.migration.core.ClientSession;
import pl.elnevex.migration.core.CombatStyleDraft;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

public final class GameUi {
    private final Skin skin;
    private final WorldModel world;
    private final Host host;
    private final WorldScene scene;
    private CombatStyleDraft fightDraft;
    private CombatStyleEditor fightEditor;
    private boolean combatSmoke;

    private String combatSmokePayload = "";
    private final Table overlay = new Table();
    private final Table window = new Table();
    private final Table content = new Table();
    private final ScrollPane scroll;
    private final Label notice;
    private Table loginContent;
    private Table header;
    private final Drawable dimOverlay;
    private final Drawable startupOverlay;
    private final Drawable panelBackground;
    private final Drawable clearBackground;
    private String page = "Menu";
    private String selected = "";
    private String npc = "";
    private String inspected = "";
    private boolean navigating;
    private boolean dirty;
    private final Table footer = new Table();
    private final TextField chatMessage;
    private final TextField say;
    private float safeWidth;
    private float safeHeight;
    private float insetLeft;
    private float insetRight;
    private float insetTop;
    private float insetBottom;
    private boolean smokeQuickCapture;
    private int smokeQuickCount;
    private GamePacketType smokeQuickType;
    private String smokeQuickPayload;
    private boolean smokeSpellCapture;

    /**
     * Window size depends on the page: combat style is the largest, then the large pages, then the
     * compact or menu layout. Each size is clamped to the safe area minus 12.
     */
    private void layoutActionWindow() {
        boolean compact = compactAction();
        boolean large = page.equals("Zadania") || page.equals("Rzemiosło") || page.equals("Sekrety wysp");
        // The 1f floor keeps sizes positive on a zero or tiny safe area. For example, safeWidth
        // 500 gives availableW 488, so a large page gets min(620, 488) = 488 wide.
        float availableW = Math.max(1f, safeWidth - 12f);
        float availableH = Math.max(1f, safeHeight - 12f);
        boolean menu = page.equals("Menu");
        float w = Math.min(page.equals("Styl walki") ? 860f : large ? 620f : compact ? 440f : menu ? 440f : 560f, availableW);
        float h = Math.min(page.equals("Styl walki") ? 720f : large ? 610f : compact ? 340f : menu ? 440f : page.equals("Wyprawy po surowce") || page.equals("Warsztat runiczny") || page.equals("Styl walki") ? 580f : page.equals("Czary") ? 520f : 460f, availableH);
        overlay.getCell(window).size(w, h).expand().fill(false);
        notice.setVisible(!menu);
        // On the menu the notice row is hidden and squeezed to zero height, so it takes no space.
        window.getCell(notice).minHeight(menu ? 0f : 24f).maxHeight(menu ? 0f : 44f);
        // The 6-unit margin is added on top of the device insets on every side.
        overlay.pad(insetTop + 6f, insetLeft + 6f, insetBottom + 6f, insetRight + 6f);
        startupChrome(isLogin());
        overlay.invalidateHierarchy();
    }

    private void startupChrome(boolean login) {
        // The login screen gets its own full backdrop. Compact action windows leave the world
        // undimmed and other pages dim it.
        overlay.setBackground(login ? startupOverlay : compactAction() ? clearBackground : dimOverlay);
        window.setBackground(login ? clearBackground : panelBackground);
        if (loginContent != null) {
            // Only on login are the safe-area insets applied to the login content. Elsewhere the
            // outer overlay padding already handles them.
            loginContent.pad(login ? insetTop : 0f, login ? insetLeft : 0f, login ? insetBottom : 0f, login ? insetRight : 0f);
        }
        header.setVisible(!login);
        // A hidden header is also set to zero height, because setVisible alone would leave its
        // cell space in the layout.
        window.getCell(header).height(login ? 0f : 48f);
        // The footer appears only on ordinary pages with at least 280 units of safe height, so
        // short screens keep room for content.
        boolean showFooter = !login && !compactAction() && !page.equals("Menu") && !page.equals("Czary") && !page.equals("Wyprawy po surowce") && !page.equals("Warsztat runiczny") && !page.equals("Styl walki") && safeHeight >= 280f;
        footer.setVisible(showFooter);
        window.getCell(footer).height(showFooter ? 54f : 0f);
    }

    /**
     * The navigating flag is set around showPages so the rebuild it triggers is treated as
     * navigation. dirty then forces a redraw with the new texts, and data is re-requested only
     * while the overlay is shown.
     */
    public void languageChanged() {
        say.setMessageText(UiLanguage.text("Napisz wiadomość…"));
        chatMessage.setMessageText(UiLanguage.text("Wiadomość globalna..."));
        navigating = true;
        showPages(page);
        navigating = false;
        dirty = true;
        if (overlay.isVisible()) requestPage();
    }

    private void requestPage() {
        // Each page asks the server for the data it renders. Some pages also need inventory, such
        // as shop, market and housing, so they send two requests.
        if (page.equals("Postać") || page.equals("Menu") || page.equals("Specjalizacja")) send(GamePacketType.CHARACTER_SHEET_REQUEST, "");
        else if (page.equals("Styl walki")) { fightDraft = null; fightEditor = null; send(GamePacketType.EXPLORATION_REQUEST, "fight;list"); send(GamePacketType.INVENTORY_REQUEST, ""); }
        else if (page.equals("Warsztat runiczny")) send(GamePacketType.EXPLORATION_REQUEST, "runes;list");
        else if (page.equals("Wyprawy po surowce")) send(GamePacketType.EXPLORATION_REQUEST, "gathering;list");
        else if (page.equals("Oblężony Szlak")) send(GamePacketType.EXPLORATION_REQUEST, "siege;list");
        else if (page.equals("Domki")) { send(GamePacketType.EXPLORATION_REQUEST, "housing;list"); send(GamePacketType.INVENTORY_REQUEST, ""); }
        else if (page.equals("Rzemiosło domu") || page.equals("Trofea") || page.equals("Nagrody reputacji")) send(GamePacketType.EXPLORATION_REQUEST, "collection;list");
        else if (page.equals("Drużyna")) send(GamePacketType.EXPLORATION_REQUEST, "party;list");
        else if (page.equals("Surowce i obeliski")) send(GamePacketType.EXPLORATION_REQUEST, "realm;list");
        else if (page.equals("Historia łupów")) send(GamePacketType.EXPLORATION_REQUEST, "loot;list");
        else if (page.equals("Kuźnia Dwóch Run")) send(GamePacketType.EXPLORATION_REQUEST, "dungeon;list");
        else if (page.equals("Odkrycia")) send(GamePacketType.EXPLORATION_REQUEST, "discover;list");
        else if (page.equals("Zlecenia i reputacja")) send(GamePacketType.EXPLORATION_REQUEST, "board;list");
        else if (page.equals("Statystyki gracza")) send(GamePacketType.CHARACTER_SHEET_REQUEST, inspected);
        else if (page.equals("Czary")) send(GamePacketType.CHARACTER_SHEET_REQUEST, "");
        else if (page.equals("Umiejętności")) { send(GamePacketType.SKILL_LIST_REQUEST, ""); send(GamePacketType.CHARACTER_SHEET_REQUEST, ""); }
        else if (page.equals("Sklep")) { askNpc(GamePacketType.SHOP_OPEN_REQUEST, "MERCHANT"); send(GamePacketType.INVENTORY_REQUEST, ""); }
        else if (page.equals("Dziennik zadań") || page.equals("Pierwsza wyprawa")) send(GamePacketType.QUEST_LOG_REQUEST, "");
        else if (page.equals("Zadania")) askNpc(GamePacketType.QUEST_LIST_REQUEST, "");
        else if (page.equals("Rzemiosło")) askNpc(GamePacketType.CRAFTING_LIST_REQUEST, "BLACKSMITH");
        else if (page.equals("Handel")) send(GamePacketType.INVENTORY_REQUEST, "");
        else if (page.equals("Targ")) { send(GamePacketType.MARKETPLACE_LIST_REQUEST, "limit=50"); send(GamePacketType.INVENTORY_REQUEST, ""); }
        else if (page.equals("Gildia")) { send(GamePacketType.GUILD_INFO_REQUEST, ""); send(GamePacketType.GUILD_MEMBER_LIST_REQUEST, ""); }
        else if (page.equals("Wydarzenia")) send(GamePacketType.EVENT_LIST_REQUEST, "");
        else if (page.equals("Mapa i podróż")) send(GamePacketType.FAST_TRAVEL_LIST_REQUEST, "");
    }

    private void askNpc(GamePacketType type, String kind) {
        // A remembered NPC id is reused, so later requests do not depend on the player still
        // standing nearby.
        if (npc.length() > 0) send(type, npc);
        else nearNpc(type, kind);
    }

    /**
     * Picks the closest entity of kind "npc", filtered by type unless kind is empty. It accepts it
     * only within 2.0 world units and remembers its id in npc for later askNpc calls.
     */
    private void nearNpc(GamePacketType type, String kind) {
        WorldModel.Entity best = null;
        double distance = Double.MAX_VALUE;
        for (WorldModel.Entity e : world.entities()) {
            if ("npc".equals(e.kind) && (kind.length() == 0 || kind.equals(e.type))) {
                double d = Math.hypot(e.x - world.x(), e.y - world.y());
                if (d < distance) { distance = d; best = e; }
            }
        }
        // If no NPC is close enough, nothing is sent and only a notice is set.
        if (best != null && distance <= 2.0) { npc = best.id; send(type, npc); }
        else world.ui.notice = "Podejdź do odpowiedniego NPC i wybierz Odśwież.";
    }

    private String smokeSpellPayload = "";
    private boolean junkOnly;
    private boolean journalCompleted;

    /**
     * Test capture modes intercept matching packet types before any session check, record the
     * payload and report success without sending anything. Because they are checked first, they
     * work in offline preview too.
     */
    private boolean send(GamePacketType type, String payload) {
        // With combatSmoke on, every exploration request is swallowed, including the list
        // refreshes from requestPage, and only the last payload is kept.
        if (combatSmoke && type == GamePacketType.EXPLORATION_REQUEST) { combatSmokePayload = payload; return true; }
        // smokeQuickCount counts intercepted item-use and specialization-cast requests, so
        // repeated quick actions can be asserted. Type and payload hold only the latest one.
        if (smokeQuickCapture && (type == GamePacketType.USE_ITEM_REQUEST || type == GamePacketType.SPECIALIZATION_CAST_REQUEST)) { smokeQuickType = type; smokeQuickPayload = payload; smokeQuickCount++; return true; }
        if (smokeSpellCapture && type == GamePacketType.PASSIVE_SPELL_SLOT_REQUEST) { smokeSpellPayload = payload; return true; }
        ClientSession s = host.session();
        // A null session means offline preview. The caller gets false and a notice instead of an
        // exception.
        if (s == null) { world.ui.notice = "Podgląd offline — operacje wymagają zalogowania."; return false; }
        if (!s.command(type, payload)) { world.ui.notice = "Brak aktywnego połączenia lub postać nie może teraz wykonać akcji."; return false; }
        return true;
    }

    private void refresh() {
        // When the combat editor is already attached to content, it is only refitted and resynced,
        // not rebuilt. This keeps unsaved edits in the editor and its draft. requestPage nulls
        // both to force a full rebuild.
        if (page.equals("Styl walki") && fightEditor != null && fightEditor.getParent() == content) {
            fightEditor.fit(combatEditorWidth());
            fightEditor.syncInventory();
            return;
        }
        // Capture the scroll offset before clearing, so a rebuilt page keeps the user's position.
        float y = scroll.getScrollY();
        content.clearChildren();
        if (isLogin()) return;
        boolean talk = page.equals("NPC") || page.equals("Sklep") || page.equals("Zadania") || page.equals("Rzemiosło");
        if (!talk && !page.equals("Menu") && !page.equals("Wyprawy po surowce") && !page.equals("Warsztat runiczny") && !page.equals("Styl walki")) label(page);
        if (page.equals("Menu")) menu();
        else if (page.equals("Pierwsza wyprawa")) firstExpedition();
        else if (page.equals("Postać")) character();
        else if (page.equals("Statystyki gracza")) {
            Map<String,String> sheet = world.ui.inspectedPlayers.get(inspected);
            if (sheet == null) label("Pobieranie statystyk gracza…"); else details(sheet);
        }
        else if (page.equals("Specjalizacja")) specialization();
        else if (page.equals("Czary")) spells();
        else if (page.equals("Umiejętności")) { training(); for (Map<String,String> row : UiState.rows(world.ui.raw(GamePacketType.SKILL_LIST), "skill")) details(row); }
        else if (page.equals("Styl walki")) fightingStyle();
        else if (page.equals("Warsztat runiczny")) runes();
        else if (page.equals("Wyprawy po surowce")) gathering();
        else if (page.equals("Oblężony Szlak")) siege();
        else if (page.equals("Domki")) housing();
        else if (page.equals("Rzemiosło domu")) homeCrafting();
        else if (page.equals("Trofea")) trophies();
        else if (page.equals("Nagrody reputacji")) regionalRewards();
        else if (page.equals("Drużyna")) party();
        else if (page.equals("Surowce i obeliski")) realmResources();
        else if (page.equals("Historia łupów")) lootHistory();
        else if (page.equals("Kuźnia Dwóch Run")) dungeon();
        else if (page.equals("Odkrycia")) discoveries();
        else if (page.equals("Zlecenia i reputacja")) contracts();
        else if (page.equals("Sekrety wysp")) secrets();
        else if (page.equals("NPC")) npcTalk();
        else if (page.equals("Sklep")) shop();
        else if (page.equals("Dziennik zadań")) journal();
        else if (page.equals("Zadania")) quests();
        else if (page.equals("Rzemiosło")) crafting();
        else if (page.equals("Handel")) trade();
        else if (page.equals("Targ")) market();
        else if (page.equals("Gildia")) guild();
        else if (page.equals("PvP")) { details(WorldModel.values(world.ui.raw(GamePacketType.PVP_ZONE_INFO))); details(WorldModel.values(world.ui.raw(GamePacketType.PVP_STATUS))); details(WorldModel.values(world.ui.raw(GamePacketType.PVP_FLAG_CHANGED))); command("Przełącz flagę PvP", GamePacketType.PVP_FLAG_REQUEST, ""); players(GamePacketType.PLAYER_ATTACK_REQUEST, "Atakuj"); }
        else if (page.equals("Wydarzenia")) { for (Map<String,String> row : UiState.rows(world.ui.raw(GamePacketType.EVENT_LIST), "event")) details(row); details(world.ui.boss); if (world.ui.boss.containsKey("id")) command("Atakuj bossa", GamePacketType.BOSS_ATTACK_REQUEST, world.ui.boss.get("id")); }
        else if (page.equals("Mapa i podróż")) travel();
        else if (page.equals("Czat")) chat();
        else if (page.equals("Ustawienia")) settings();
        // A count of one or fewer means only the title label was added, so the page had no data
        // rows. Menu and combat style add no title, so they are excluded.
        if (!page.equals("Menu") && !page.equals("Styl walki") && content.getChildren().size <= 1) label("Brak danych. Użyj Odśwież po wejściu do świata.");
        content.invalidateHierarchy();
        // Layout must run before setScrollY so getMaxY reflects the new content. Chat always jumps
        // to the newest message at the bottom.
        scroll.layout();
        scroll.setScrollY(page.equals("Czat") ? scroll.getMaxY() : y);
    }

    private Map<String,String> selectedItem() {
        // The item is matched by the "id" field. The result is null when nothing matches,
        // including when selected is empty and no item has an empty id.
        for (Map<String,String> i : world.ui.inventory.values()) if (selected.equals(i.get("id"))) return i;
        return null;
    }

    private void menu() {
        if (canChooseProfession()) professionChoices();
        Table grid = new Table();
        // uniformX makes both columns equal width. minWidth(0) lets labels wrap instead of
        // widening the grid.
        grid.defaults().uniformX().growX().minWidth(0).pad(3);
        int column = 0;
        for (String entry : MENU) {
            // The Menu entry is skipped so the menu does not link to itself. column counts only
            // the buttons actually added.
            if (entry.equals("Menu")) continue;
            TextButton button = add(grid, entry, new Runnable() { public void run() { open(entry); } });
            // The style is copied before changing it, so recoloring does not alter the shared skin
            // style used by other buttons.
            TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(button.getStyle());
            style.up = skin.newDrawable("white", new Color(.10f, .16f, .23f, 1f)); style.over = skin.newDrawable("white", new Color(.17f, .25f, .33f, 1f)); style.down = skin.newDrawable("white", new Color(.22f, .30f, .38f, 1f)); style.fontColor = new Color(.94f, .91f, .82f, 1f); button.setStyle(style);
            button.getLabel().setWrap(true);
            grid.getCell(button).minWidth(0).height(44);
            column++;
            // A new row starts after every second button, giving a two-column grid.
            if (column % 2 == 0) grid.row();
        }
        content.add(grid).minWidth(0).growX().row();
    }

    private void character() {
        label("Gniazdo runiczne: " + world.ui.runes.get("runeEquippedName", "Puste gniazdo") + " · " + world.ui.runes.get("runeEffect", "Brak bonusu"));
        action("Otwórz warsztat runiczny", () -> open("Warsztat runiczny"));
        details(world.ui.character);
        String job = UiState.get(world.ui.character, "class", "NOVICE"); int level = number(UiState.get(world.ui.character, "level", "0"));
        // A vocation can be chosen only from level 20 while the vocation is still "NONE". Any
        // class other than warrior or mage gets the paladin pair.
        if (level >= 20 && "NONE".equals(world.ui.character.get("vocation"))) {
            String[] choices = job.equals("WARRIOR") ? new String[]{"NIGHT_KNIGHT", "DAY_KNIGHT"} : job.equals("MAGE") ? new String[]{"FIRE_MAGE", "WATER_MAGE"} : new String[]{"FOREST_PALADIN", "MOUNTAIN_PALADIN"};
            // A non-empty specialVocation replaces the normal pair with that single option.
            if (!UiState.get(world.ui.character, "specialVocation", "").isEmpty()) choices = new String[]{world.ui.character.get("specialVocation")};
            for (String c : choices)
                command("Wybierz powołanie: " + UiState.get(world.ui.character, "selectVocation" + c, c), GamePacketType.CLASS_SELECT_REQUEST, "vocation=" + c);
        }
    }

    private boolean canChooseProfession() {
        // A profession is offered only to a NOVICE at level 5 or above.
        return "NOVICE".equals(world.ui.character.get("class")) && number(world.ui.character.get("level")) >= 5;
    }

    private void professionChoices() {
        Label title = UiLanguage.label("Wybierz profesję", skin); title.setColor(new Color(1f, .84f, .48f, 1f));
        content.add(title).left().padBottom(6).row();
        String[] ids = {"WARRIOR", "MAGE", "HUNTER"}, names = {"Rycerz", "Mag", "Łucznik"};
        String[] icons = {"knight_sword", "mage_wand", "ranger_bow"};
        String[] hints = {"Miecz i tarcza · +6 HP na poziom", "Magia i księga · +3 HP na poziom", "Łuk i lekki pancerz · +4 HP na poziom"};
        Color[] tones = {new Color(.30f, .19f, .12f, 1f), new Color(.22f, .16f, .34f, 1f), new Color(.14f, .26f, .18f, 1f)};
        for (int i = 0; i < ids.length; i++) {
            // id is copied into a final local so each card's listener confirms its own profession.
            final String id = ids[i]; Button.ButtonStyle style = new Button.ButtonStyle();
            // Hover brightens the card tone by 1.35 and press darkens it to 0.8. Copies are made
            // so tones[i] itself is unchanged.
            style.up = skin.newDrawable("white", tones[i]); style.over = skin.newDrawable("white", new Color(tones[i]).mul(1.35f)); style.down = skin.newDrawable("white", new Color(tones[i]).mul(.8f));
            Button card = new Button(style); card.pad(8, 12, 8, 12);
            // A card shows an icon only when the scene has one. Otherwise the text fills the card.
            TextureRegion icon = scene.itemIcon(icons[i], ""); if (icon != null) card.add(new Image(new TextureRegionDrawable(icon))).size(40).padRight(12);
            Table text = new Table(); Label name = UiLanguage.label(names[i], skin); name.setColor(new Color(1f, .91f, .69f, 1f));
            text.add(name).left().growX().row(); Label hint = UiLanguage.label(hints[i], skin); hint.setColor(new Color(.80f, .84f, .88f, 1f));
            text.add(hint).left().growX(); card.add(text).growX();
            card.addListener(new ChangeListener() { public void changed(ChangeEvent e, Actor a) { confirmProfession(id); } });
            content.add(card).height(64).minWidth(0).growX().row();
        }
    }
}
