package pl.elnevex.migration.gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import java.util.List;
import java.util.Map;
import pl.elnevex.migration.core.Packet;
import pl.elnevex.migration.core.QuickActions;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

public final class GameUi {
	private final Stage stage;
	private final Skin skin;
	private final WorldModel world;
	private final Host host;
	private final BagPanel bag;
	private final DepotPanel depot;
	private final Table content = new Table();
	private Table header;
	private String npc = "";
	private Dialog professionConfirmation;
	private ActionButton menuButton;
	private boolean professionAvailable;
	private boolean shopBuy = true;
	private boolean dirty;
	private float safeWidth;
	private float safeHeight;
	private float insetLeft;
	private float insetBottom;
	private boolean smokeQuickCapture;
	private int smokeQuickCount;
	private GamePacketType smokeQuickType;
	private String smokeQuickPayload;
	private boolean junkOnly;
	private boolean journalCompleted;
	private void confirmProfession(String profession) {
		if (!canChooseProfession()) return;
		// Only one confirmation may be on the stage at a time. A dialog that was removed no longer
		// blocks a new one, because its getStage() returns null.
		if (professionConfirmation != null && professionConfirmation.getStage() != null) return;
		keyboardOff();
		String name = UiState.get(world.ui.character, "selectClass" + profession, profession);
		professionConfirmation = new Dialog(UiLanguage.text("Potwierdź wybór profesji"), skin) {
			private boolean decided;
			@Override
			protected void result(Object result) {
				// Both the buttons and the ESCAPE/BACK keys end up in result, so this flag makes
				// sure only one decision counts and at most one request is sent. Clearing the
				// field lets a later confirmProfession open a new dialog.
				if (decided) return;
				decided = true;
				professionConfirmation = null;
				if (Boolean.TRUE.equals(result)) send(GamePacketType.CLASS_SELECT_REQUEST, profession);
			}
		};
		Label message = UiLanguage.label("Wybrana profesja: " + name
				+ "\nWybór profesji jest nieodwracalny. Nie można go później zmienić.\n"
				+ "Otrzymasz broń, nakrycie głowy, pancerz, buty i przedmiot do drugiej ręki. "
				+ "Zestaw zostanie automatycznie założony. Poprzednie wyposażenie wróci do plecaka; "
				+ "potrzebne jest na nie wolne miejsce.", skin);
		message.setWrap(true);
		ScrollPane explanation = new ScrollPane(message, skin);
		explanation.setScrollingDisabled(true, false);
		explanation.setOverscroll(false, false);
		professionConfirmation.getContentTable().add(explanation)
				.width(Math.min(400, Math.max(120, safeWidth - 56))).height(Math.min(240, Math.max(80, safeHeight - 140))).pad(16);
		professionConfirmation.getButtonTable().defaults().height(48).minWidth(120).pad(6);
		professionConfirmation.button(UiLanguage.text("Anuluj"), false);
		professionConfirmation.button(UiLanguage.text("Potwierdź wybór"), true);
		professionConfirmation.key(Keys.ESCAPE, false);
		professionConfirmation.key(Keys.BACK, false);
		professionConfirmation.show(stage, null);
		placeProfessionConfirmation();
	}
	/**
	 * Uses the same clamps as confirmProfession so the dialog can be resized and re-centred inside
	 * the safe area after the insets change. It does nothing when no dialog is showing.
	 */
	private void placeProfessionConfirmation() {
		if (professionConfirmation == null || professionConfirmation.getStage() == null) return;
		Table content = professionConfirmation.getContentTable();
		content.getCell(content.getChildren().first())
				.width(Math.min(400, Math.max(120, safeWidth - 56)))
				.height(Math.min(240, Math.max(80, safeHeight - 140)));
		professionConfirmation.pack();
		professionConfirmation.setPosition(
				insetLeft + (safeWidth - professionConfirmation.getWidth()) / 2,
				insetBottom + (safeHeight - professionConfirmation.getHeight()) / 2);
	}
	void smokeProfessionConfirmation() {
		world.ui.character.put("class", "NOVICE");
		world.ui.character.put("level", "5");
		world.ui.character.put("selectClassWARRIOR", "Rycerz");
		open("Menu");
		world.ui.notice = "cancel-sentinel";
		confirmProfession("WARRIOR");
		// The first button in the button table is "Anuluj", because it is added before "Potwierdź
		// wybór". Firing it must leave the notice and the class unchanged.
		Dialog first = professionConfirmation;
		((Actor) first.getButtonTable().getChildren().first())
				.fire(new ChangeListener.ChangeEvent());
		if (!"cancel-sentinel".equals(world.ui.notice)
				|| !"NOVICE".equals(world.ui.character.get("class")))
			throw new IllegalStateException("Cancel sent a profession request");
		// The dialog has to be removed first, or the stage check in confirmProfession would refuse
		// to open the second dialog.
		first.remove();
		confirmProfession("WARRIOR");
		Dialog second = professionConfirmation;
		((Actor) second.getButtonTable().getChildren().get(1))
				.fire(new ChangeListener.ChangeEvent());
		// A request that was sent replaces the sentinel notice, so an unchanged sentinel means
		// nothing was sent.
		if ("cancel-sentinel".equals(world.ui.notice))
			throw new IllegalStateException("Confirmation did not send a profession request");
		second.remove();
		world.ui.notice = "";
		confirmProfession("WARRIOR");
	}
	void smokeProfessionMenu() {
		world.ui.character.put("class", "NOVICE");
		world.ui.character.put("level", "4");
		update();
		if (canChooseProfession() || professionAvailable)
			throw new IllegalStateException("Profession available before level 5");
		world.ui.character.put("level", "5");
		world.ui.character.put("class", "MAGE");
		update();
		if (canChooseProfession() || professionAvailable)
			throw new IllegalStateException("Profession available after selection");
		world.ui.character.put("class", "NOVICE");
		update();
		open("Menu");
		if (!professionAvailable || !menuButton.getText().toString().equals("Menu !"))
			throw new IllegalStateException("Missing profession menu indicator");
	}
	private void npcTalk() {
		talkBanner(npcName(), world.ui.dialogue.length() == 0 ? "Brak dialogu." : npcLine());
		// A cat NPC gets only the petting button. The method returns early, so the shop, quest and
		// crafting choices never appear for it.
		for (WorldModel.Entity mob : world.entities()) if (mob.id.equals(npc) && "CAT".equals(mob.type)) {
			if (!world.catMood.name.isEmpty()) label(world.catMood.name);
			content.getCell(add(content, mob.name.contains("Tadeusz") ? "Pogłaszcz Tadeusza"
					: "Pogłaszcz Teodora", new Runnable() { @Override public void run() {
				send(GamePacketType.CAT_PET_REQUEST, npc); close(); }})).growX(); content.row(); return; }
		Table choices = new Table();
		choices.defaults().growX().height(48).pad(3);
		for (final String choice : new String[] {"Sklep", "Zadania", "Rzemiosło"}) {
			TextButton button = UiLanguage.button(choice, skin);
			button.getLabel().setWrap(true);
			button.addListener(new ChangeListener() { @Override public void changed(ChangeEvent e, Actor a) {
				if ("Sklep".equals(choice)) shopBuy = true;
				open(choice); }});
			choices.add(button);
		}
		content.add(choices).growX().padTop(6); content.row();
		// The specialization teacher is offered only by a GUARD, and only on the valoria or
		// frosthaven_start maps.
		for (WorldModel.Entity mob : world.entities()) if (mob.id.equals(npc) && "GUARD".equals(mob.type)
				&& world.map() != null && ("valoria".equals(world.map().id) || "frosthaven_start".equals(world.map().id)))
			action("Nauczyciel specjalizacji", new Runnable() { @Override public void run() {
				open("Specjalizacja"); send(GamePacketType.CHARACTER_SHEET_REQUEST, ""); }});
	}
	private void shop() {
		String raw = world.ui.raw(GamePacketType.SHOP_OPENED);
		Map<String, String> opening = WorldModel.values(raw);
		final String merchant = UiState.get(opening, "npc", npc);
		String speaker = UiState.get(opening, "name", npcName());
		talkBanner(speaker, world.ui.dialogue.length() == 0 ? (shopBuy ? "Brak dialogu." : "Brak dialogu.") : npcLine());
		// While the known gold is still "?", the amount in the shop opening packet is shown
		// instead.
		purse("?".equals(world.ui.gold) ? UiState.get(opening, "gold", "?") : world.ui.gold);
		shopTabs();
		String openedNpc = UiState.get(opening, "npc", "");
		// No offer yet, or the opened offer belongs to a different NPC
		boolean ownOffer = openedNpc.length() == 0 || npc.length() > 0 && !npc.equals(openedNpc);
		List<Map<String,String>> rows = ownOffer ? List.of() : UiState.rows(raw, "item");
		if (ownOffer) label("Czekam na ofertę tego NPC.");
		else if (shopBuy) {
			if (rows.isEmpty()) label("Nic tu nie leży.");
			for (final Map<String,String> row : rows) {
				// Rows without an item definition, or with a buy price of zero or less, are not
				// offered.
				final String def = UiState.get(row, "item", ""); if (def.length() == 0 || number(UiState.get(row, "buy", "0")) <= 0) continue;
				String item = UiState.get(row, "name", def);
				offer(item, UiState.get(row, "buy", "?") + " zł", "Kup", new Color(.18f,.38f,.26f,1), new Runnable() {
					@Override public void run() { send(GamePacketType.SHOP_BUY_REQUEST, merchant + ";" + def); }}, def, item);
			}
		} else {
			action(junkOnly ? "Pokaż wszystkie przedmioty" : "Pokaż tylko oznaczone śmieci", () -> { junkOnly = !junkOnly; dirty = true; });
			label("Ulubione przedmioty są chronione. Oznaczenia zmienisz w plecaku.");
			boolean any = false;
			for (Map<String, String> item : world.ui.inventory.values()) {
				// Favourites are never offered for sale. When junkOnly is set, only items marked
				// JUNK are listed.
				if ("FAVORITE".equals(item.get("disposition")) || junkOnly && !"JUNK".equals(item.get("disposition"))) continue;
				final String id = UiState.get(item, "id", ""); if (id.length() == 0) continue;
				final String def = UiState.get(item, "definition", "");
				String value = "";
				// The sell price comes from the shop rows. If several rows match, the last one
				// wins, and items with no price or a price of zero or less are skipped.
				for (Map<String, String> row : rows) if (def.equals(row.get("item"))) value = UiState.get(row, "sell", "");
				final String sellFor = value; if (number(sellFor) <= 0) continue;
				any = true; String item_name = ("JUNK".equals(item.get("disposition")) ? "[Śmieć] " : "") + itemName(item);
				offer(item_name, "Skup " + sellFor + " zł / szt.", "Sprzedaj", new Color(.42f,.32f,.18f,1),
						new Runnable() { @Override public void run() { send(GamePacketType.SHOP_SELL_REQUEST, merchant + ";" + id); }},
						def, UiState.get(item, "name", ""));
			}
			if (!any) label("Ten NPC nic od ciebie nie skupi.");
		}
		backToTalk();
	}
	private String trackedQuest = "";
	private Label questTracker;
	private ActionButton potionButton;
	private double potionRequestRemaining;
	public void quickSkill(int slot) {
		if (blocked() || bag.isOpen() || depot.isOpen()) return;
		if (!"true".equals(world.ui.character.get("specSkill" + slot + "_unlocked"))) {
			world.ui.setNotice("Ta zdolność nie jest jeszcze odblokowana."); return;
		} double cooldownLeft = world.ui.spellRemaining("SPECIAL_" + slot);
		if (cooldownLeft > 0) { world.ui.setNotice("Zdolność odnawia się: " + (int) Math.ceil(cooldownLeft) + " s"); return; }
		world.ui.attackSpecialization = slot;
		String school = UiState.get(world.ui.character, "specialization", "NONE");
		// These slot and school pairs act on the caster. Their payload ends with an empty target
		// after the ";".
		boolean selfOnly = (slot == 0 && (school.equals("GUARDIAN") || school.equals("BERSERKER") || school.equals("CRYOMANCER")))
				|| (slot == 1 && school.equals("CRYOMANCER"));
		String targetId = host.combatTarget();
		if (selfOnly) send(GamePacketType.SPECIALIZATION_CAST_REQUEST, slot + ";");
		else if (!targetId.isEmpty() && !targetId.equals(world.ui.boss.get("id")))
			send(GamePacketType.SPECIALIZATION_CAST_REQUEST, slot + ";" + targetId);
		else world.ui.setNotice(targetId.isEmpty()
				? "Wybierz przeciwnika na liście lub w świecie, aby użyć zdolności."
				: "Tej zdolności nie można użyć na smoku. Użyj zwykłego ataku.");
	}
	public void quickPotion() {
		if (blocked() || world.ui.placement.active() || bag.isOpen() || depot.isOpen() || potionRequestRemaining > 0.0) return;
		String potion = QuickActions.potion(world.ui); if (potion.isEmpty()) {
			world.ui.setNotice("Brak mikstur leczenia w plecaku. Kup je u kupca lub kowala."); return; }
		if (number(world.ui.hp) >= number(world.ui.maxHp)) { world.ui.setNotice("Masz pełne zdrowie."); return; }
		// The 0.4 s lockout starts only after a successful send, and it blocks repeated clicks
		// until it has run out.
		if (send(GamePacketType.USE_ITEM_REQUEST, "itemId=" + potion)) potionRequestRemaining = 0.4;
	}
	private void track(String id) {
		trackedQuest = id; dirty = true;
	}
	void previewTracking(String id) {
		track(id);
	}
	void smokeQuickActions() {
		// The attack mode, notice and SPECIAL_0 cooldown are saved first so the finally block can
		// restore them after the checks.
		int mode = world.ui.attackSpecialization; String notice = world.ui.notice;
        double cooldown = world.ui.spellRemaining("SPECIAL_0"); smokeQuickCapture = true; smokeQuickCount = 0;
		try { quickPotion(); if (smokeQuickType != GamePacketType.USE_ITEM_REQUEST
				|| !smokeQuickPayload.equals("itemId=" + QuickActions.potion(world.ui)))
			throw new IllegalStateException("Potion request violates itemId protocol");
		// A second call must be stopped by the lockout, so the request count stays at 1. The
		// potion count must also stay at 3, because the client does not change the inventory
		// itself.
		quickPotion(); if (smokeQuickCount != 1 || QuickActions.potions(world.ui) != 3)
			throw new IllegalStateException("Potion double click or local inventory mutation");
		quickSkill(0); if (smokeQuickCount != 1 || !world.ui.notice.contains("odnawia"))
			throw new IllegalStateException("Ability cooldown ignored");
		// The cooldown is cleared so the next quickSkill(0) gets past the cooldown check and
		// sends.
		world.apply(new Packet(GamePacketType.CHARACTER_SHEET, "specSkill0_remainingMs=0"));
		quickSkill(0); if (smokeQuickType != GamePacketType.SPECIALIZATION_CAST_REQUEST || !"0;".equals(smokeQuickPayload))
			throw new IllegalStateException("Self ability needs no target");
		} finally { smokeQuickCapture = false; potionRequestRemaining = 0.0; world.ui.attackSpecialization = mode; world.ui.setNotice(notice);
			// The cooldown is stored in seconds and sent back in milliseconds. For example, 2.5 s
			// becomes 2500.
			world.apply(new Packet(GamePacketType.CHARACTER_SHEET, "specSkill0_remainingMs=" + (long) (cooldown * 1000d))); }
	}
	private void journal() {
		action(journalCompleted ? "Pokaż aktywne" : "Pokaż ukończone", () -> { journalCompleted = !journalCompleted; dirty = true; });
		boolean shown = false;
		for (Map<String, String> q : world.ui.quests.values()) {
			// Completed mode shows only COMPLETED quests, and the other mode shows only ACTIVE
			// ones. Any other state is never listed in the journal.
			boolean done = "COMPLETED".equals(q.get("state")); if (journalCompleted ? !done : !"ACTIVE".equals(q.get("state"))) continue;
			shown = true; label(UiState.get(q, "name", "Zadanie"));
			label("Postęp: " + UiState.get(q, "progress", "0") + " / " + UiState.get(q, "required", "?")
					+ ("true".equals(q.get("ready")) ? " · Gotowe do oddania" : ""));
			if (q.containsKey("description")) label(q.get("description"));
			label("Nagroda: " + UiState.get(q, "xp", "0") + " XP · " + UiState.get(q, "gold", "0") + " złota");
			label("Cel: " + UiState.get(q, "destination", "Sprawdź opis zadania"));
			if (!done) {
				label("Oddaj: " + UiState.get(q, "returnTo", "NPC oferujący zadanie"));
				// The button toggles tracking. Pressing it on the quest that is already tracked
				// clears the tracked id to "".
				final String id = q.get("quest"); action(id.equals(trackedQuest) ? "Przestań śledzić" : "Śledź na ekranie",
						() -> track(id.equals(trackedQuest) ? "" : id));
			}
		}
		if (!shown) label(journalCompleted ? "Brak ukończonych zadań." : "Brak aktywnych zadań.");
	}
	private void quests() {
		talkBanner(npcName(), world.ui.dialogue.length()==0 ? "Brak dialogu." : npcLine());
		boolean shown = false;
		for (Map<String,String> q : world.ui.quests.values()) {
			// Quests owned by another NPC are hidden. Quests with no owner are shown at every NPC
			// and are handled as belonging to the current one.
			String owner = UiState.get(q,"npc",""); if (npc.length()>0 && owner.length()>0 && !npc.equals(owner)) continue;
			shown = true; label(UiState.get(q,"name","Zadanie")); if (q.containsKey("description")) label(q.get("description"));
			if (q.containsKey("progress")) label("Postęp: " + q.get("progress") + " / " + UiState.get(q,"required","?") + " · " + ("COMPLETED".equals(q.get("state"))?"Ukończone":"W trakcie"));
			if (q.containsKey("xp")) label("Nagroda: " + q.get("xp") + " XP · " + UiState.get(q,"gold","0") + " złota");
			if (owner.length() == 0) owner = npc;
			if (q.containsKey("destination")) label("Cel: " + q.get("destination"));
			String prerequisite = UiState.get(q, "prerequisite", ""); Map<String, String> prior = world.ui.quests.get(prerequisite);
			// A quest is locked when the character level is below minimumLevel, or when its
			// prerequisite is set but unknown or not yet COMPLETED.
			boolean locked = number(UiState.get(world.ui.character, "level", "1")) < number(UiState.get(q, "minimumLevel", "1"))
					|| !prerequisite.isEmpty() && (prior == null || !"COMPLETED".equals(prior.get("state")));
			if (locked) label("Wymagania: poziom " + UiState.get(q, "minimumLevel", "1") + (prerequisite.isEmpty() ? ""
					: " · ukończ " + UiState.get(q, "prerequisiteName", prior == null ? prerequisite : UiState.get(prior, "name", prerequisite))));
			final String who = owner;
			// Completed quests get no buttons. Accepting needs an unlocked quest that is AVAILABLE
			// or has no state, while turning in needs ready=true.
			if (who.length()>0 && !"COMPLETED".equals(q.get("state"))) {
				if (!locked && (!q.containsKey("state") || "AVAILABLE".equals(q.get("state")))) choice("Przyjmij  " + UiState.get(q,"name","zadanie"), new Color(.16f,.4f,.28f,1), new Runnable() { @Override public void run() { send(GamePacketType.QUEST_ACCEPT_REQUEST, who + ";" + q.get("quest")); }});
				if ("true".equals(q.get("ready"))) choice("Oddaj zadanie", new Color(.55f,.42f,.16f,1), new Runnable() { @Override public void run() { send(GamePacketType.QUEST_TURN_IN_REQUEST, who + ";" + q.get("quest")); }});
			}
		}
		if (!shown) label("Nie ma tu zadań.");
		backToTalk();
	}
}
