package pl.elnevex.migration.gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.elnevex.migration.core.Actions;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

public final class GameUi {
  private final Stage stage;
  private final Skin skin;
  private final WorldModel world;
  private final Actions touch;
  private final Table controls = new Table();
  private final Table overlay = new Table();
  private final Table content = new Table();
  private String npc = "";
  private final List<ActionButton> hudButtons = new ArrayList<ActionButton>();
  private final Table inspector = new Table();
  private boolean dirty;
  private final Map<String, String> drafts = new LinkedHashMap<String, String>();
  private final Touchpad stick;
  private final MonsterTargets monsterTargets;
  private final ActionButton attackButton;
  private final ActionButton[] specializationButtons = new ActionButton[2];
  private boolean joystickEnabled;
  private float safeWidth;

  private void specialization() {
    // A pending server preview is shown above the tree; it is only cleared locally by the reject
    // button, so it stays until the server or that button empties it.
    if (!world.ui.talentPreview.isEmpty()) {
      Map<String, String> preview = world.ui.talentPreview;
      label("Podgląd talentu: " + UiState.get(preview, "name",
          UiState.get(world.ui.character,
              "talent_" + preview.get("talent") + "_name", "Talent")));
      label("Atak " + preview.get("beforeAttack") + " -> " + preview.get("afterAttack")
          + " · HP " + preview.get("beforeHp") + " -> " + preview.get("afterHp"));
      label("Pancerz " + preview.get("beforeArmor") + " -> " + preview.get("afterArmor")
          + " · Zasięg " + preview.get("beforeRange") + " -> " + preview.get("afterRange"));
      // Cooldowns arrive in milliseconds; 1500 is shown as 1.5 s. A missing or non-numeric value
      // parses to 0 and shows as 0.0 s.
      label("Odnowienie pierwszej zdolności: "
          + number(preview.get("beforeCooldown")) / 1000.0 + " s -> "
          + number(preview.get("afterCooldown")) / 1000.0 + " s");
      label(UiState.get(preview, "description", ""));
      label("Podgląd nie uwzględnia chwilowych wzmocnień. Potwierdzenie wydaje jeden punkt. "
          + "Podgląd wygasa po minucie lub zmianie postaci.");
      // The confirm request echoes the server's preview token, so the server can tie it to the
      // exact preview it issued.
      command("Zatwierdź talent", GamePacketType.SPECIALIZATION_REQUEST,
          "confirm;" + preview.get("token"));
      action("Odrzuć podgląd", new Runnable() {
        public void run() {
          world.ui.talentPreview.clear();
          // Clearing the map alone does not redraw the panel; dirty asks for a rebuild.
          dirty = true;
        }
      });
    }
    label("Próba kierunku: porozmawiaj ze strażnikiem i wybierz Zadania. "
        + "Skuteczne używanie zdolności daje tytuł oraz biegłość.");
    action("Zadania nauczyciela", new Runnable() {
      public void run() {
        npc = "";
        open("Zadania");
      }
    });
    final Map<String, String> c = world.ui.character;
    String choice = UiState.get(c, "specialization", "NONE");
    label("Specjalizacja od poziomu 10. Wybór i reset: u strażnika-nauczyciela w mieście startowym.");
    label(UiState.get(c, "specialName", "Brak specjalizacji")
        + " · Punkty: " + UiState.get(c, "specialPoints", "0")
        + " · Wydane: " + UiState.get(c, "specialSpent", "0"));
    label("Biegłość " + UiState.get(c, "specialMastery", "1")
        + "/10 · Doświadczenie: " + UiState.get(c, "specialXP", "0"));
    // Without a chosen specialization only the choose buttons are offered and the talent grid is
    // skipped. An empty or missing choice list splits to a single empty id, which the check below
    // skips.
    if ("NONE".equals(choice)) {
      for (String id : UiState.get(c, "specialChoices", "").split(",")) {
        if (!id.isEmpty()) {
          final String selected = id;
          command("Wybierz: " + UiState.get(c, "specialChoice_" + id + "_name", id),
              GamePacketType.SPECIALIZATION_REQUEST, "choose;" + selected);
        }
      }
      return;
    }
    label("Rozwinięcie na poziomie 20: "
        + UiState.get(c, "specialVocationName", ""));
    Table grid = new Table();
    // Narrow layouts use one column; with two columns a row break follows every second card, so
    // eight talents form four rows.
    int columns = safeWidth < 700f ? 1 : 2;
    int index = 0;
    for (String id : new String[] {"POWER", "ENDURANCE", "FOCUS",
        "SKILL_ONE", "SKILL_TWO", "MASTERY", "GEAR", "CAPSTONE"}) {
      String key = "talent_" + id;
      // Missing rank, max or requirement values count as 0, so an absent talent shows 0/0 and its
      // button is disabled as maxed.
      int rank = number(c.get(key + "_rank"));
      int max = number(c.get(key + "_max"));
      int require = number(c.get(key + "_require"));
      String name = UiState.get(c, key + "_name", id);
      String description = UiState.get(c, key + "_description", "");
      Table card = new Table();
      card.setBackground(skin.newDrawable("white", new Color(0.12f, 0.19f, 0.27f, 1f)));
      card.pad(8f);
      Label heading = UiLanguage.label(name + " · " + rank + "/" + max, skin);
      heading.setWrap(true);
      card.add(heading).colspan(2).growX().minWidth(0f).height(48f).row();
      Label requirement = UiLanguage.label(
          "Wymaga " + require + " wydanych punktów", skin);
      requirement.setFontScale(0.8f);
      card.add(requirement).colspan(2).left().row();
      final String talent = id;
      final String talentDescription = description;
      TextButton learn = add(card, rank < max ? "Podgląd" : "Maksimum",
          new Runnable() {
            public void run() {
              // Learning never happens directly: the button only asks for a preview, and spending
              // a point needs the later confirm.
              send(GamePacketType.SPECIALIZATION_REQUEST, "preview;" + talent);
            }
          });
      // The same limits are mirrored locally so the button is disabled when maxed, out of points,
      // or below the spent-points requirement.
      learn.setDisabled(rank >= max
          || number(c.get("specialPoints")) <= 0
          || number(c.get("specialSpent")) < require);
      add(card, "Opis", new Runnable() {
        public void run() {
          Dialog d = new Dialog("Talent", skin);
          Label body = UiLanguage.label(talentDescription, skin);
          body.setWrap(true);
          // The dialog body is at most 440 wide and shrinks to leave 60 of margin on narrow
          // screens.
          d.getContentTable().add(body).width(Math.min(440f, safeWidth - 60f)).pad(12f);
          d.button("Zamknij").show(stage);
        }
      });
      grid.add(card).growX().uniformX().minWidth(0f).pad(4f);
      if (++index % columns == 0) {
        grid.row();
      }
    }
    content.add(grid).growX().row();
    for (int i = 0; i < 2; i++) {
      final int slot = i;
      label(UiState.get(c, "specSkill" + i + "_name", "Zdolność") + ": "
          + UiState.get(c, "specSkill" + i + "_description", ""));
      // Only the exact string "true" unlocks a slot; any other value hides its use button.
      if ("true".equals(c.get("specSkill" + i + "_unlocked"))) {
        action("Użyj zdolności " + (i + 1), new Runnable() {
          public void run() {
            castSpecialization(slot);
            // The panel is closed after casting so the world is visible for the ability.
            close();
          }
        });
      }
    }
    label("Próba nauczyciela: " + UiState.get(c, "specialLesson", "Nieprzyjęta")
        + ". Pokonaj 8 przeciwników dających minimum 25 XP. Nagroda: 500 "
        + "biegłości i 75 złota.");
    command("Przyjmij próbę", GamePacketType.SPECIALIZATION_REQUEST, "lesson;");
    command("Odbierz trening", GamePacketType.SPECIALIZATION_REQUEST, "claim;");
    action("Resetuj specjalizację — 100 złota", new Runnable() {
      public void run() {
        new Dialog("Reset specjalizacji", skin) {
          @Override protected void result(Object value) {
            // Only the confirming button passes Boolean.TRUE; cancel or dismissal sends nothing.
            if (Boolean.TRUE.equals(value)) {
              send(GamePacketType.SPECIALIZATION_REQUEST, "reset;");
            }
          }
        }.text("Za 100 złota zwrócisz punkty i usuniesz specjalizację oraz powołanie. "
            + "Biegłość i odnowienia zostają.").button("Resetuj", Boolean.TRUE)
            .button("Anuluj", Boolean.FALSE).show(stage);
      }
    });
  }

  // Lists the row's entries, skipping specialization, spell and internal keys.
  private void details(Map<String, String> row) {
    for (Map.Entry<String, String> e : row.entrySet()) {
      // Keys handled by dedicated panels or meant only for internal use are filtered here so they
      // are not repeated as raw rows.
      if (!e.getKey().startsWith("fight") && !e.getKey().startsWith("rune")
          && !e.getKey().startsWith("gathering") && !e.getKey().startsWith("training")
          && !e.getKey().startsWith("special") && !e.getKey().startsWith("talent_")
          && !e.getKey().startsWith("specSkill") && !e.getKey().startsWith("specialChoice_")
          && !e.getKey().equals("specialChoices") && !e.getKey().startsWith("spell_")
          && !e.getKey().equals("spells") && !e.getKey().equals("activeSpells")
          && !e.getKey().startsWith("selectClass") && !e.getKey().startsWith("selectVocation")
          && !e.getKey().equals("id") && !e.getKey().equals("npc") && !e.getKey().equals("skill")
          && !e.getKey().equals("selfItem") && !e.getKey().equals("partnerItem")) {
        // rawLabel is used because the value is already final text; only the caption goes through
        // UiLanguage.
        rawLabel(UiLanguage.text(caption(e.getKey())) + ": " + e.getValue());
      }
    }
  }

  /**
   * Maps known sheet keys to display captions; unknown keys fall back to the key itself.
   */
  private static String caption(String key) {
    if ("earnedTitles".equals(key)) {
      return "Zdobyte tytuły";
    }
    if ("class".equals(key) || "className".equals(key)) {
      return "Profesja";
    }
    if ("vocation".equals(key) || "vocationName".equals(key)) {
      return "Powołanie";
    }
    // keys and names are parallel arrays and must stay the same length and order.
    String[] keys = {"name", "description", "quantity", "attack", "armor", "durability",
        "maxDurability", "level", "experience", "gold", "hp", "maxHp", "state",
        "progress", "required", "ready", "ingredients", "outputName", "className",
        "classDescription", "range", "minDamage", "maxDamage", "treasury", "members", "rank"};
    String[] names = {"Nazwa", "Opis", "Ilość", "Atak", "Pancerz", "Trwałość",
        "Maks. trwałość", "Poziom", "Doświadczenie", "Złoto", "Zdrowie",
        "Maks. zdrowie", "Stan", "Postęp", "Wymagane", "Gotowe", "Składniki", "Wynik",
        "Profesja", "Opis profesji", "Zasięg", "Min. obrażenia", "Maks. obrażenia",
        "Skarbiec", "Członkowie", "Ranga"};
    for (int i = 0; i < keys.length; i += 1) {
      if (keys[i].equals(key)) {
        return names[i];
      }
    }
    return key;
  }

  private void rawLabel(String text) {
    Label label = new Label(text, skin);
    label.setWrap(true);
    content.add(label).minWidth(0f).growX().row();
  }

  private void label(String text) {
    Label label = UiLanguage.label(text, skin);
    label.setWrap(true);
    content.add(label).minWidth(0f).growX().row();
  }

  private TextButton action(String text, Runnable action) {
    TextButton b = add(content, text, action);
    b.getLabel().setWrap(true);
    content.getCell(b).minWidth(0f).growX();
    content.row();
    return b;
  }

  private ActionButton addHud(Table table, String caption, String icon, Runnable action) {
    ActionButton button = addAction(table, caption, icon, action);
    hudButtons.add(button);
    table.getCell(button).size(92f).padRight(4f);
    return button;
  }

  private ActionButton addAction(Table table, String caption, String icon, Runnable action) {
    final Runnable selected = action;
    ActionButton button = new ActionButton(skin, caption, icon);
    button.addListener(new ChangeListener() {
      public void changed(ChangeEvent e, Actor actor) {
        selected.run();
      }
    });
    table.add(button).width(100f).height(94f).pad(3f);
    return button;
  }

  private TextButton add(Table table, String text, Runnable action) {
    TextButton b = UiLanguage.button(text, skin);
    final Runnable selected = action;
    b.addListener(new ChangeListener() {
      public void changed(ChangeEvent e, Actor actor) {
        selected.run();
      }
    });
    table.add(b).height(48f).minWidth(72f).pad(3f);
    return b;
  }

  /**
   * The field starts from any saved draft for id, so typed text survives panel rebuilds; every
   * change is stored back into drafts.
   */
  private TextField field(String id, String title, String fallback, boolean numeric) {
    label(title);
    final TextField f = new TextField(drafts.containsKey(id) ? drafts.get(id) : fallback, skin);
    final String draft = id;
    f.setMaxLength(128);
    if (numeric) {
      f.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
    }
    f.addListener(new ChangeListener() {
      public void changed(ChangeEvent e, Actor a) {
        drafts.put(draft, f.getText());
      }
    });
    content.add(f).height(48f).growX().row();
    return f;
  }

  /**
   * Any parse failure, including null, yields 0, so absent numeric entries never throw.
   */
  private static int number(String value) {
    try {
      return Integer.parseInt(value);
    } catch (RuntimeException e) {
      return 0;
    }
  }

  /**
   * Self-check: inspecting a player must open a small window that neither blocks input nor shows
   * the modal overlay. Fails when no player entity exists.
   */
  void smokeInspector() {
    for (WorldModel.Entity e : world.entities()) {
      if ("player".equals(e.kind)) {
        inspectPlayer(e);
        Map<String, String> sheet = new LinkedHashMap<String, String>();
        sheet.put("name", e.name);
        sheet.put("level", "12");
        sheet.put("hp", "65");
        sheet.put("maxHp", "100");
        sheet.put("class", "HUNTER");
        sheet.put("vocation", "NONE");
        sheet.put("minDamage", "8");
        sheet.put("maxDamage", "14");
        sheet.put("armor", "7");
        sheet.put("range", "5");
        world.ui.inspectedPlayers.put(e.id, sheet);
        update();
        // The size limits of 320 by 360 keep the inspector compact.
        if (blocked() || overlay.isVisible() || inspector.getWidth() > 320f || inspector.getHeight() > 360f) {
          throw new IllegalStateException("Inspection is not a compact nonmodal window");
        }
        return;
      }
    }
    throw new IllegalStateException("No player for inspection smoke");
  }

  // Self-check: the joystick and the action buttons must take separate pointers.
  void smokeTouchRouting() {
    // The previous joystick setting is restored in finally even when a check throws.
    boolean previous = joystickEnabled;
    setJoystickEnabled(true);
    try {
      close();
      update();
      controls.validate();
      // Touching at 90% of the stick width pushes it right, so touch.right must become true on
      // pointer 0.
      Vector2 joystick = stage.stageToScreenCoordinates(stick.localToStageCoordinates(
          new Vector2(stick.getWidth() * 0.90f, stick.getHeight() * 0.50f)));
      if (!stage.touchDown((int) joystick.x, (int) joystick.y, 0, 0) || !touch.right) {
        throw new IllegalStateException("Joystick did not capture pointer 0");
      }
      Vector2 attack = stage.stageToScreenCoordinates(attackButton.localToStageCoordinates(
          new Vector2(attackButton.getWidth() / 2f, attackButton.getHeight() / 2f)));
      if (!stage.touchDown((int) attack.x, (int) attack.y, 1, 0)) {
        throw new IllegalStateException("Attack did not capture pointer 1");
      }
      // Pointer 1 is released each time so the next button can reuse it while pointer 0 keeps
      // holding the stick.
      stage.touchUp((int) attack.x, (int) attack.y, 1, 0);
      for (int slot = 0; slot < specializationButtons.length; slot += 1) {
        if (specializationButtons[slot].isVisible()) {
          ActionButton button = specializationButtons[slot];
          Vector2 skill = stage.stageToScreenCoordinates(button.localToStageCoordinates(
              new Vector2(button.getWidth() / 2f, button.getHeight() / 2f)));
          if (!stage.touchDown((int) skill.x, (int) skill.y, 1, 0)) {
            throw new IllegalStateException("Specialization did not capture pointer 1");
          }
          stage.touchUp((int) skill.x, (int) skill.y, 1, 0);
          // Tapping a specialization icon must select that slot for attacks without cancelling the
          // held movement.
          if (world.ui.attackSpecialization != slot || !touch.right) {
            throw new IllegalStateException("Specialization icon lost selection or movement");
          }
        }
      }
      if (!touch.right) {
        throw new IllegalStateException("Second pointer cancelled movement");
      }
      open("Czat");
      // Opening a modal panel must drop movement and route touches, even in a corner, to the UI.
      if (touch.right || !blocked() || !hitUi(2, 2)) {
        throw new IllegalStateException("Modal input leaked to the world");
      }
      stage.touchUp((int) joystick.x, (int) joystick.y, 0, 0);
      close();
    } finally {
      setJoystickEnabled(previous);
    }
  }

  Vector2 smokeActionPoint(int slot) {
    // A negative slot selects the attack button; other values index the specialization buttons and
    // must be 0 or 1.
    ActionButton b = slot < 0 ? attackButton : specializationButtons[slot];
    return stage.stageToScreenCoordinates(b.localToStageCoordinates(
        new Vector2(b.getWidth() / 2f, b.getHeight() / 2f)));
  }

  Vector2 smokeMonsterPoint() {
    TextButton button = monsterTargets.smokeFirst();
    if (button == null) {
      throw new IllegalStateException("No visible monster row");
    }
    // Layout is validated before reading the position so the coordinates match the current
    // arrangement.
    monsterTargets.validate();
    return stage.stageToScreenCoordinates(button.localToStageCoordinates(
        new Vector2(button.getWidth() / 2f, button.getHeight() / 2f)));
  }
}
