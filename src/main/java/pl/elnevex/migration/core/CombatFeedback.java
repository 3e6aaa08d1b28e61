/*
 * Tracks client-side combat feedback from server packets: an attack cooldown, named status timers,
 * per-owner danger warnings and a short-lived hit message. observe parses each packet payload and
 * sets these values, advance counts them down by elapsed seconds between packets, and text and
 * statuses render them for display. A map change or world entry calls reset first, so none of this
 * state carries over to the new map.
 */
package pl.elnevex.migration.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import pl.elnevex.protocol.GamePacketType;

/** Combat status, cooldowns and warnings accumulated on the client. */
public final class CombatFeedback {
    /**
     * Only seconds changes after creation; advance lowers it in place while text stays fixed.
     */
    private static final class Warning { String text; double seconds; Warning(String text, double seconds){this.text=text;this.seconds=seconds;} }
    /**
     * Keyed by warning owner, so a new warning from the same boss or id replaces its old one;
     * insertion order decides which entry text() picks when remaining times tie.
     */
    private final Map<String,Warning> warnings = new LinkedHashMap<>();
    private String hit = "";
    private double hitSeconds;
    /**
     * attackDuration starts at 1 and is only ever replaced by a positive cooldown length, so it is
     * never zero.
     */
    private double attackRemaining, attackDuration = 1;
    private final Map<String,Double> statuses = new LinkedHashMap<>();
    public double attackRemaining() { return attackRemaining; }
    public double attackDuration() { return attackDuration; }
    /**
     * Statuses that reached zero stay in the map but are skipped here; times are rounded up, so
     * 0.2 s left shows as 1s.
     */
    public String statuses() { StringBuilder text = new StringBuilder(); for (Map.Entry<String,Double> status : statuses.entrySet()) if (status.getValue()>0) text.append(text.length()==0?"":" · ").append(status.getKey()).append(" ").append((int)Math.ceil(status.getValue())).append("s"); return text.toString(); }
    public void reset(){ attackRemaining=0; statuses.clear(); warnings.clear(); hit=""; hitSeconds=0; }
    /** Advances local timers between server events. */
    public void advance(double seconds) {
        // Statuses stop at zero and stay in the map, warnings are removed once their time runs
        // out, and hitSeconds may go negative but clears hit as soon as it does.
        attackRemaining=Math.max(0,attackRemaining-seconds); for(Map.Entry<String,Double> entry:statuses.entrySet()) entry.setValue(Math.max(0,entry.getValue()-seconds)); for(Iterator<Warning> it=warnings.values().iterator();it.hasNext();){Warning warning=it.next();warning.seconds-=seconds;if(warning.seconds<=0)it.remove();}hitSeconds-=seconds;if(hitSeconds<=0)hit="";
    }
    /**
     * Shows the warning with the least time left, e.g. warnings at 3.2 s and 1.04 s show the
     * second one's text with "1.0 s"; with no warnings it falls back to the hit message, which may
     * be empty.
     */
    public String text(){Warning nearest=null;for(Warning w:warnings.values())if(nearest==null||w.seconds<nearest.seconds)nearest=w;return nearest==null?hit:nearest.text+" · "+String.format(Locale.ROOT,"%.1f s",Math.max(0.0,nearest.seconds));}
    public void observe(Packet packet, long accountId) {
        switch (packet.type) {
            case MAP_CHANGED, WORLD_ENTERED, EVENT_STARTED, MONSTER_LEFT, BOSS_DIED, PLAYER_DAMAGED, PLAYER_DIED, PLAYER_RESPAWNED ->{
                if(packet.type==GamePacketType.MAP_CHANGED||packet.type==GamePacketType.WORLD_ENTERED)reset();
                Map<String,String> v=WorldModel.values(packet.payload);
                // durationMs becomes seconds capped at 30, so 45000 gives 30 s for both remaining
                // and duration; zero, non-finite or unparseable values keep the previous cooldown.
                // The return skips every later check.
                if(packet.type==GamePacketType.EVENT_STARTED&&"attack_cooldown".equals(v.get("event"))){try{double duration=Double.parseDouble(UiState.get(v,"durationMs","0"))/1000.0;if(duration>0&&Double.isFinite(duration))attackRemaining=attackDuration=Math.min(30,duration);}catch(NumberFormatException ignored){}return;}
                // Each key is parsed on its own; a missing key defaults to 0, values are clamped
                // to 0..600, non-finite ones become 0, and an unparseable key leaves that status
                // as it was.
                if(packet.type==GamePacketType.EVENT_STARTED&&"player_status".equals(v.get("event"))){String[]keys={"guardSeconds","rageSeconds","shieldSeconds","poisonSeconds"},names={"Osłona","Szał","Tarcza lodu","Trucizna"};for(int i=0;i<keys.length;i++){try{double seconds=Double.parseDouble(UiState.get(v,keys[i],"0"));statuses.put(names[i],Double.isFinite(seconds)?Math.max(0,Math.min(600,seconds)):0);}catch(NumberFormatException ignored){}}return;}
                // Owner comes from boss, else id; stage comes from stage, else phase. "warning"
                // adds or replaces the owner's warning, "impact" or "cancel" removes it, and any
                // other stage changes nothing.
                if(packet.type==GamePacketType.EVENT_STARTED){String owner=UiState.get(v,"boss",UiState.get(v,"id","")),stage=UiState.get(v,"stage",UiState.get(v,"phase",""));if(owner.isEmpty())return;if("warning".equals(stage)){try{double s=Double.parseDouble(UiState.get(v,"durationMs","0"))/1000.0;if(s>0&&Double.isFinite(s))warnings.put(owner,new Warning(UiState.get(v,"message","Niebezpieczny atak — opuść oznaczony obszar"),Math.min(30,s)));}catch(NumberFormatException ignored){}}else if("impact".equals(stage)||"cancel".equals(stage))warnings.remove(owner);}
                // The first ';'-separated payload field is taken as the owner key of the warning
                // to drop.
                if(packet.type==GamePacketType.MONSTER_LEFT||packet.type==GamePacketType.BOSS_DIED)warnings.remove(packet.payload.split(";", 2)[0]);
                // Only hits on the local account count; the message lasts 2.5 s.
                if(packet.type==GamePacketType.PLAYER_DAMAGED&&Long.toString(accountId).equals(v.get("target"))){hit="Otrzymano "+UiState.get(v,"damage","0")+" obrażeń";hitSeconds=2.5;}
                // Death clears statuses and warnings but leaves the attack cooldown running.
                if(packet.type==GamePacketType.PLAYER_DIED&&Long.toString(accountId).equals(v.get("victim"))){statuses.clear();warnings.clear();hit="Porażka. Po powrocie uzupełnij mikstury i sprawdź wyposażenie.";hitSeconds=8;}
                if(packet.type==GamePacketType.PLAYER_RESPAWNED&&Long.toString(accountId).equals(v.get("accountId")))warnings.clear();
            }
            default -> {}
        }
    }
}
