package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import pl.elnevex.migration.core.CombatStyleDraft;
import pl.elnevex.migration.core.QuickActions;
import pl.elnevex.migration.core.UiState;
import pl.elnevex.migration.core.WorldModel;
import pl.elnevex.protocol.GamePacketType;

public final class GameUi {
    private final Stage stage;
    private final WorldModel world;
    private final Host host;
    private final BagPanel bag;
    private CombatStyleDraft fightDraft;
    private CombatStyleEditor fightEditor;
    private CombatRuneBar combatRuneBar;
    private Label runeTimer;
    private Label gatheringTimer;
    private Label combatFeedback;
    private String expeditionKey = "";
    private int savedExpedition = -1;
    private boolean expeditionHidden;
    private int bindingAction = -1;
    private final Table placementBar = new Table();
    private Label placementHint;
    private final DepotPanel depot;
    private final Table hud = new Table();
    private final Table controls = new Table();
    private final Table overlay = new Table();
    private final Table window = new Table();
    private final Table content = new Table();
    private final ScrollPane scroll;
    private final SelectBox<String> pages;
    private final Label health;
    private final Label notice;
    public final Label status;
    public final Label metrics;
    private Table loginContent;
    private String page = "Menu";
    private String selected = "";
    private String npc = "";
    private String inspected = "";
    private Dialog professionConfirmation;
    private ActionButton menuButton;
    private ActionButton backpackButton;
    private ActionButton journalButton;
    private final List<ActionButton> hudButtons = new ArrayList<>();
    private boolean professionAvailable;
    private final Table inspector = new Table();
    private Label inspectionText;
    private ProgressBar hpProgress;
    private ProgressBar xpProgress;
    private final SpellBar spellBar;
    private final SpellLoadout spellLoadout;
    private Label hpText;
    private Label xpText;
    private Label levelText;
    private final Table hpRow = new Table();
    private Stack hpMeter;
    private Stack xpMeter;
    private long seen=-1L;
    private boolean navigating;
    private boolean dirty;
    private final Map<String,String> drafts=new LinkedHashMap<>();
    private final Touchpad stick;
    private final MapOverview minimap;
    private final MonsterTargets monsterTargets;
    private final Table zoomBar = new Table();
    private final ActionButton attackButton, interactButton;
    private final ActionButton[] specializationButtons = new ActionButton[2];
    private final Table composer = new Table();
    private final TextField chatMessage, say;
    private final ActionButton talkToggle;
    private boolean talkHidden = true;
    private boolean joystickEnabled;
    private float stickSize = 0f;
    private float mapSize = 120f;
    private float safeWidth, safeHeight;
    private float insetLeft, insetRight, insetTop, insetBottom;
    private final Vector2 point = new Vector2();
    private String trackedQuest = "";
    private Label questTracker;
    private ActionButton potionButton;
    private double potionRequestRemaining;

    public void loginContent(Table table){loginContent=table;table.setFillParent(true);table.setVisible(false);overlay.addActor(table);}
    public boolean isLogin(){return overlay.isVisible()&&"Logowanie".equals(page);}
    /**
     * Input to the world is blocked while an overlay is open or any text field holds keyboard
     * focus.
     */
    public boolean blocked(){return overlay.isVisible()||stage.getKeyboardFocus() instanceof TextField;}
    public boolean hitUi(int x,int y){
        point.set(x,y);
        stage.screenToStageCoordinates(point);
        // Coordinates are converted from screen space to stage space before hit testing. Any
        // visible overlay counts as a UI hit so world input is swallowed behind it.
        return overlay.isVisible()||bag.hit(point.x,point.y)||depot.hit(point.x,point.y)||stage.hit(point.x,point.y,true)!=null;
    }
    public void keyboardOff(){
        stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
        host.clearInput();
    }
    public void close(){
        bindingAction=-1;
        if(professionConfirmation!=null){professionConfirmation.remove();professionConfirmation=null;}
        inspector.setVisible(false);
        keyboardOff();bag.hide();depot.hide();stage.setScrollFocus(null);overlay.setVisible(false);
        if(loginContent!=null)loginContent.setVisible(false);
        window.setVisible(true);hud.setVisible(true);controls.setVisible(true);host.clearInput();}
    public void showLogin(){open("Logowanie");}
    /**
     * close runs before drafts and text fields are cleared, and dirty is set so the next update
     * rebuilds from the emptied state.
     */
    public void resetSession(){
        fightEditor=null;
        fightDraft=null;
        expeditionKey="";
        savedExpedition=-1;
        expeditionHidden=false;
        world.ui.attackSpecialization=-1;
        trackedQuest="";
        potionRequestRemaining=0d;
        talkHidden=true;
        close();
        drafts.clear();
        chatMessage.setText("");
        say.setText("");
        selected="";
        npc="";
        dirty=true;}
    /**
     * Order matters here: the page list is rebuilt with navigating set so selection listeners can
     * tell a programmatic change from a user pick, visibility is settled before refresh, and the
     * scroll pane is laid out before setting the scroll position, otherwise getMaxY would be
     * stale. Chat opens scrolled to the bottom, every other page to the top. The bag and equipment
     * pages never become overlay pages; they open the bag panel instead.
     */
    public void open(String value){bindingAction=-1;if("Czary".equals(value)&&world.entered())world.ui.expedition.complete(8);if("Plecak".equals(value)||"Wyposażenie".equals(value)){showBag();return;}keyboardOff();bag.hide();page=value;selected="";host.clearInput();overlay.setVisible(true);controls.setVisible(false);navigating=true;showPages(value);navigating=false;boolean login=isLogin();if(loginContent!=null)loginContent.setVisible(login);window.setVisible(!login);hud.setVisible(!login);startupChrome(login);if(!login){requestPage();refresh();hud.setVisible(true);}scroll.layout();scroll.setScrollY(page.equals("Czat")?scroll.getMaxY():0);scroll.updateVisualScroll();stage.setScrollFocus(scroll);composer.setVisible(page.equals("Czat"));window.getCell(composer).height(composer.isVisible()?54f:0f);layoutActionWindow();window.invalidateHierarchy();}
    /**
     * Maps a translated caption back to its menu key; an unknown caption keeps the current page.
     */
    private String menuPage(String shown){for(String value:MENU)if(UiLanguage.text(value).equals(shown))return value;return page;}
    /**
     * When the current page is not a menu entry (for example NPC or Logowanie), it is prepended to
     * the list so the select box can still show it as selected.
     */
    private void showPages(String current){for(String value:MENU)if(value.equals(current)){pages.setItems(UiLanguage.texts(MENU));pages.setSelected(UiLanguage.text(current));return;}String[] items=new String[MENU.length+1];items[0]=current;System.arraycopy(MENU,0,items,1,MENU.length);pages.setItems(UiLanguage.texts(items));pages.setSelected(UiLanguage.text(current));}
    /**
     * Opening the bag closes any non-login overlay first and restores the normal HUD; on the login
     * screen it does nothing. Inventory and equipment are requested fresh on every open.
     */
    private void showBag(){keyboardOff();if(overlay.isVisible()&&!isLogin()){overlay.setVisible(false);if(loginContent!=null)loginContent.setVisible(false);window.setVisible(true);hud.setVisible(true);controls.setVisible(true);}if(isLogin())return;if(world.entered())world.ui.expedition.complete(4);send(GamePacketType.INVENTORY_REQUEST,"");send(GamePacketType.EQUIPMENT_REQUEST,"");depot.hide();bag.show();bag.layout(safeWidth,safeHeight,insetLeft,insetRight,insetTop,insetBottom);}
    private void showDepot(){if(isLogin())return;keyboardOff();if(overlay.isVisible()&&!isLogin()){overlay.setVisible(false);if(loginContent!=null)loginContent.setVisible(false);window.setVisible(true);hud.setVisible(true);controls.setVisible(true);}bag.hide();depot.show();depot.layout(safeWidth,safeHeight,insetLeft,insetRight,insetTop,insetBottom);}
    /**
     * Cached shop, quest and crafting lists are forgotten only when the NPC changes, so reopening
     * the same NPC can show the previous lists until the server answers.
     */
    public void npc(WorldModel.Entity entity){if("GUARD".equals(entity.type))world.ui.expedition.complete(0);if(!entity.id.equals(npc)){world.ui.forget(GamePacketType.SHOP_OPENED);world.ui.forget(GamePacketType.QUEST_LIST);world.ui.forget(GamePacketType.CRAFTING_LIST);}npc=entity.id;open("NPC");send(GamePacketType.NPC_INTERACT_REQUEST,npc);}
    public void update(){
        combatRuneBar.sync(host.settings(),blocked()||world.dead());
        combatRuneBar.setPosition(insetLeft+(safeWidth-combatRuneBar.getWidth())/2f,insetBottom+12f);
        combatRuneBar.setVisible(world.map()!=null&&world.entered()&&!overlay.isVisible()&&!bag.isOpen()&&!depot.isOpen());
        if(runeTimer!=null){
            long seconds=world.ui.runes.remainingSeconds(System.currentTimeMillis());
            // Remaining seconds split into h/min/s, e.g. 3725 s gives 1 h 2 min 5 s. Zero while
            // not ready means the timer ran out but the server has not confirmed yet.
            runeTimer.setText("ready".equals(world.ui.runes.get("runeStatus",""))?"Runa gotowa do odbioru.":seconds==0?"Kończenie zlecenia…":"Gotowa za "+seconds/3600+" h "+seconds/60%60+" min "+seconds%60+" s");
        }
        if(gatheringTimer!=null){
            long seconds=world.ui.gathering.remainingSeconds(System.currentTimeMillis());
            gatheringTimer.setText("ready".equals(world.ui.gathering.get("gatheringStatus",""))?"Wyprawa zakończona — surowce gotowe do odbioru.":seconds==0?"Ekipa wraca — oczekiwanie na potwierdzenie.":"Powrót za "+seconds/3600+" h "+seconds/60%60+" min "+seconds%60+" s");
        }
        placementBar.setVisible(world.ui.placement.active()&&!overlay.isVisible());
        if(world.ui.placement.active())placementHint.setText(world.ui.placement.name+" · Kliknij podłogę · R: obrót · Esc: anuluj");
        expeditionProgress();
        Arrays.asList(UiState.get(world.ui.character,"activeSpells","").split(",")).contains("CRITICAL_STRIKE");
        // Action button height follows a quarter of the safe height minus 64, clamped to 64..94;
        // e.g. a safe height of 400 gives 84.
        float actionHeight=Math.min(94f,Math.max(64f,(safeHeight-64f)/4f));
        for(int i=0;i<2;i++){
            ActionButton b=specializationButtons[i];
            String key="specSkill"+i;
            boolean unlocked="true".equals(world.ui.character.get(key+"_unlocked"));
            b.setVisible(unlocked);
            b.setDisabled(!unlocked||blocked());
            // Cooldown falls back to at least 1 ms before dividing by 1000, so the button never
            // gets a zero duration.
            b.state((i+1)+" · "+UiState.get(world.ui.character,key+"_name","Zdolność "+(i+1)),UiState.get(world.ui.character,"specialization","NONE")+i,world.ui.spellRemaining("SPECIAL_"+i),Math.max(1,number(world.ui.character.get(key+"_cooldownMs")))/1000.0,world.ui.attackSpecialization==i);
            ((Table)b.getParent()).getCell(b).height(unlocked?actionHeight:0f).pad(unlocked?3f:0f);
        }
        ((Table)attackButton.getParent()).getCell(attackButton).height(actionHeight);
        ((Table)interactButton.getParent()).getCell(interactButton).height(actionHeight);
        spellBar.sync(safeWidth,safeHeight,insetLeft,insetBottom);
        spellBar.setVisible(world.map()!=null&&world.entered()&&!overlay.isVisible()&&!bag.isOpen()&&!depot.isOpen());
        attackButton.state("Atak","attack",world.ui.combat.attackRemaining(),world.ui.combat.attackDuration(),world.ui.attackSpecialization<0);
        String interactCaption="Użyj NPC";
        // A node counts as adjacent within one tile in Chebyshev distance (diagonals included). A
        // missing coordinate defaults to -999, which keeps it out of range. Obelisks are checked
        // last, so their caption wins when both are near.
        for(Map<String,String> node:world.ui.realmNodes.values())if(Math.max(Math.abs(world.x()-number(UiState.get(node,"x","-999"))),Math.abs(world.y()-number(UiState.get(node,"y","-999"))))<=1)interactCaption="Wydobądź";
        for(Map<String,String> node:world.ui.obelisks.values())if(Math.max(Math.abs(world.x()-number(UiState.get(node,"x","-999"))),Math.abs(world.y()-number(UiState.get(node,"y","-999"))))<=1)interactCaption="Obelisk";
        interactButton.setText(interactCaption);
        attackButton.setDisabled(blocked());interactButton.setDisabled(blocked());
        boolean available=canChooseProfession();
        // The menu button is restyled only when profession availability changes, not every frame.
        if(available!=professionAvailable){professionAvailable=available;menuButton.state(available?"Menu !":"Menu","menu",0,1,available);dirty=true;}
        if(inspector.isVisible()){
            inspector.toFront();
            Map<String,String> sheet=world.ui.inspectedPlayers.get(inspected);
            if(sheet!=null){
                StringBuilder text=new StringBuilder();
                for(String key:new String[]{"name","level","className","vocationName","hp"})
                    text.append(UiLanguage.text(caption(key))).append(": ").append(UiState.get(sheet,key,"—")).append('\n');
                inspectionText.setText(text.toString());
            }
        }
        boolean playing=world.map()!=null&&world.entered()&&!overlay.isVisible()&&!bag.isOpen()&&!depot.isOpen();
        minimap.setVisible(playing);
        zoomBar.setVisible(playing);
        monsterTargets.setVisible(playing);
        if(playing)monsterTargets.sync(host.combatTarget());
        refreshTalk();
        placeTalk();
        levelText.setText("Lv. "+UiState.get(world.ui.character,"level","?"));
        hpText.setText("HP "+world.ui.hp+" / "+world.ui.maxHp);
        int maxHp=number(world.ui.maxHp);
        // The ratio is clamped to 0..1 and a zero or unparsable maximum shows an empty bar instead
        // of dividing by zero.
        hpProgress.setValue(maxHp>0?Math.max(0f,Math.min(1f,(float)number(world.ui.hp)/maxHp)):0f);
        String xp=UiState.get(world.ui.character,"levelExperience","?");
        String goal=UiState.get(world.ui.character,"nextLevelExperience","?");
        int required=number(goal);
        xpText.setText("EXP "+xp+" / "+goal);
        xpProgress.setValue(required>0?Math.max(0f,Math.min(1f,(float)number(xp)/required)):0f);
        health.setText((world.dead()?"Polegliśmy — oczekiwanie na odrodzenie.  ":"")+"Złoto "+world.ui.gold);
        // The potion request cooldown counts down by frame time and never goes below zero; the
        // button stays disabled while it is positive.
        potionRequestRemaining=Math.max(0,potionRequestRemaining-Gdx.graphics.getDeltaTime());
        // Key slots 10, 9 and 8 of the settings drive the labels of the bag, journal and potion
        // buttons.
        backpackButton.setText(Input.Keys.toString(host.settings().keys[10])+" · Plecak");
        journalButton.setText(Input.Keys.toString(host.settings().keys[9])+" · Zadania");
        potionButton.setText(Input.Keys.toString(host.settings().keys[8])+" · Mikstura ×"+QuickActions.potions(world.ui));
        potionButton.setDisabled(blocked()||potionRequestRemaining>0);
        potionButton.setBadge(Integer.toString(QuickActions.potions(world.ui)));
        String tracked=QuickActions.tracking(world.ui,trackedQuest);
        // A tracked quest takes precedence; the expedition summary shows only when nothing is
        // tracked and it was not hidden.
        questTracker.setText(tracked.isEmpty()&&!expeditionHidden?world.ui.expedition.summary():tracked);
        combatFeedback.setText(host.runeAimHint()+siegeHud()+(number(UiState.get(world.ui.dungeon,"stage","0"))>0?"Kuźnia · etap "+UiState.get(world.ui.dungeon,"stage","")+" · "+UiState.get(world.ui.dungeon,"remainingSeconds","0")+" s · osłona otwarta "+UiState.get(world.ui.dungeon,"shieldSeconds","0")+" s\n":"")+world.ui.combat.text()+(world.ui.combat.statuses().isEmpty()?"":"\n"+world.ui.combat.statuses()));
        notice.setText(isLogin()?status.getText():world.ui.notice);
        if(!overlay.isVisible())status.setText(world.ui.notice);
        // Any change of the model revision marks the UI dirty; seen starts at -1 so the first
        // update always triggers a rebuild.
        if(world.ui.revision!=seen){seen=world.ui.revision;dirty=true;}
        if(world.ui.depotReveal){world.ui.depotReveal=false;showDepot();}
        // Both panels are flushed before dirty is cleared, so a revision change reaches the bag
        // and the depot in the same frame; depot.flush is evaluated separately so it runs even
        // when the bag already applied.
        boolean applied=bag.flush(dirty);
        if(depot.flush(dirty))applied=true;
        // Refresh of the overlay page only runs when bag and depot applied nothing this frame, and
        // is deferred while a text field has focus (except on the chat page), while the screen is
        // touched, or while a spell is being dragged, so a rebuild never wipes typed text or an
        // active gesture; dirty stays set until one of these paths consumes it.
        if(applied)dirty=false;else if(overlay.isVisible()&&!isLogin()&&dirty&&(!(stage.getKeyboardFocus() instanceof TextField)||page.equals("Czat"))&&!Gdx.input.isTouched()&&!spellLoadout.dragging()){refresh();dirty=false;}
    }
    public void dispose(){spellBar.dispose();attackButton.dispose();interactButton.dispose();talkToggle.dispose();for(ActionButton b:hudButtons)b.dispose();for(ActionButton b:specializationButtons)b.dispose();}
    public void resize(float width,float height,float left,float right,float top,float bottom){
        insetLeft=left;insetRight=right;insetTop=top;insetBottom=bottom;
        // Safe area is clamped to at least 1 so later divisions and sizes never go to zero or
        // negative.
        safeWidth=Math.max(1f,width-left-right);safeHeight=Math.max(1f,height-top-bottom);
        float hudSize=safeHeight<600?70f:92f;
        for(ActionButton button:hudButtons)((Table)button.getParent()).getCell(button).size(hudSize);
        placeInspector();
        hpRow.getCell(hpMeter).width(Math.min(220f,Math.max(100f,safeWidth-80f)));
        hud.getCell(xpMeter).width(Math.min(280f,Math.max(120f,safeWidth-16f)));
        hud.pad(top+8f,left+8f,bottom+8f,right+8f);
        controls.pad(top+8f,left+8f,bottom+8f,right+8f);
        metrics.setVisible(safeWidth>=900f&&!isLogin());
        // The joystick takes no space when disabled; otherwise 100 on short screens under 380 and
        // 132 above.
        stickSize=joystickEnabled?safeHeight<380?100:132:0f;
        controls.getCell(stick).size(stickSize);
        // Minimap is 22% of the shorter safe side, clamped to 96..156, and sits above the
        // joystick.
        mapSize=Math.min(156f,Math.max(96f,Math.min(safeWidth,safeHeight)*.22f));
        minimap.setBounds(insetLeft+12,insetBottom+16+stickSize,mapSize,mapSize);
        zoomBar.pack();
        zoomBar.setPosition(width-insetRight-zoomBar.getWidth()-8f,height-insetTop-zoomBar.getHeight()-8f);
        // The target list fills the height left after the zoom bar and four action buttons, using
        // the same action height formula as update, but never less than 80.
        monsterTargets.place(width-insetRight-12f,height-insetTop-zoomBar.getHeight()-16f,Math.min(236f,safeWidth*.32f),Math.max(80f,safeHeight-zoomBar.getHeight()-Math.min(94f,Math.max(64f,(safeHeight-64f)/4f))*4f-56f));
        placeTalk();
        startupChrome(isLogin());
        bag.layout(safeWidth,safeHeight,insetLeft,insetRight,insetTop,insetBottom);
        depot.layout(safeWidth,safeHeight,insetLeft,insetRight,insetTop,insetBottom);
        layoutActionWindow();
        // Hierarchies are invalidated before the profession dialog is placed and validated after,
        // so the dialog placement and the final layout both use the new sizes.
        overlay.invalidateHierarchy();hud.invalidateHierarchy();controls.invalidateHierarchy();
        placeProfessionConfirmation();
        overlay.validate();hud.validate();controls.validate();
        Actor focus=stage.getKeyboardFocus();
        // After a resize, a focused field inside the page content is scrolled back into view,
        // since the on-screen keyboard can shrink the safe area.
        if(focus!=null&&focus.isDescendantOf(content)){
            Vector2 pos=focus.localToAscendantCoordinates(content,new Vector2());
            scroll.scrollTo(pos.x,pos.y,focus.getWidth(),focus.getHeight());
            scroll.updateVisualScroll();
        }
    }
    private boolean compactAction(){return page.equals("NPC")||page.equals("Sklep")||page.equals("Zadania")||page.equals("Rzemiosło");}
}
