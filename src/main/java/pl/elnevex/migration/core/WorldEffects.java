/*
 * Keeps a fixed pool of 128 preallocated effects used as a ring: every spawn takes the slot at
 * next and advances it, overwriting that slot even if it is still active. Damage numbers,
 * projectiles and slam markers share the pool. Slam markers carry an owner string, so later calls
 * can cancel that owner's warnings, tint them by school or flag them toxic. update deactivates
 * expired entries, and count reports live ones.
 */
package pl.elnevex.migration.core;

public final class WorldEffects {
    public static final int CAPACITY = 128;
    public static final int HIT = 0, HEAL = 1, ARROW = 2, BOLT = 3, EXPERIENCE = 4, CRITICAL = 5;
    // Slam telegraph: a warning marker, then the impact marker for the same owner.
    public static final int SLAM_WARNING = 6, SLAM_IMPACT = 7;
    public static final double LIFETIME = 0.85;

    public static final class Effect {
        public float x, y, toX, toY, radius;
        public int kind; public double born, lifetime = LIFETIME; public String text = "";
        public String owner = "";
        private boolean active;
        public boolean toxic;
        /**
         * skillR of -1 means untinted; school sets all three channels.
         */
        public float skillR = -1f, skillG, skillB;
        /**
         * Example: PYROMANCER gives (1, .35, .12), CRYOMANCER gives (.22, .7, 1), and any unlisted
         * school gives (.22, .9, .12).
         */
        public void school(String school) { skillR = "PYROMANCER".equals(school) || "BERSERKER".equals(school) ? 1f : "GUARDIAN".equals(school) ? .95f : .22f; skillG = "PYROMANCER".equals(school) ? .35f : "BERSERKER".equals(school) ? .12f : "GUARDIAN".equals(school) ? .8f : "CRYOMANCER".equals(school) ? .7f : .9f; skillB = "CRYOMANCER".equals(school) ? 1f : "GUARDIAN".equals(school) ? .25f : .12f; }
        /**
         * An effect born later than now is not alive yet.
         */
        public boolean alive(double now) { return active && now >= born && now - born < lifetime; }
        /**
         * A non-positive lifetime reports full progress instead of dividing by zero.
         */
        public float progress(double now) { return lifetime <= 0 ? 1f : (float) Math.max(0, Math.min(1, (now - born) / lifetime)); }
    }

    private final Effect[] entries = new Effect[CAPACITY]; private int next;

    /** Deactivates the owner's slam warnings. */
    public void cancelWarning(String owner) {
        for (Effect e : entries) if (e.kind == SLAM_WARNING && e.owner.equals(owner)) e.active = false;
    }

    /** Spawns/replaces the persistent slam telegraph (WARNING) or marker (IMPACT). */
    public void slam(String owner, boolean warning, float x, float y, float radius, double seconds, double now) {
        // Earlier warnings from the same owner are dropped first, so an impact replaces its
        // telegraph and a new warning replaces the old one.
        cancelWarning(owner);
        Effect e = entries[next]; next = (next + 1) % entries.length;
        e.owner = owner; e.kind = warning ? SLAM_WARNING : SLAM_IMPACT;
        e.x = x; e.y = y; e.radius = radius; e.born = now; e.lifetime = seconds; e.text = ""; e.active = true; e.toxic = false; e.skillR = -1f;
    }
    /** Tints every effect bound to owner with the skill school colors. */
    public void school(String owner, String school) {
        for (Effect e : entries) if (e.active && e.owner.equals(owner)) e.school(school);
    }

    public void toxic(String owner) { for (Effect e : entries) if (e.active && e.owner.equals(owner) && (e.kind == SLAM_WARNING || e.kind == SLAM_IMPACT)) e.toxic = true; }

    public WorldEffects() { for (int i=0; i<entries.length; i++) entries[i]=new Effect(); }
    public Effect get(int index) { return entries[index]; }

    public void add(int kind,double x,double y,int amount,double now){
        // Non-positive amounts spawn nothing. For 50, EXPERIENCE shows "+50 EXP" for 2 s and
        // CRITICAL "CRIT! -50" for 1.3 s; HEAL shows "+50" and other kinds "-50" for 0.85 s. The
        // target equals the start, so the text stays in place.
        if(amount<=0) return; Effect e=entries[next]; next=(next+1)%entries.length; e.kind=kind; e.x=e.toX=(float)x; e.y=e.toY=(float)y; e.born=now; e.lifetime=kind==EXPERIENCE?2.0:kind==CRITICAL?1.3:LIFETIME; e.text=(kind==EXPERIENCE?"+"+amount+" EXP":(kind==CRITICAL?"CRIT! -":(kind==HEAL?"+":"-"))+amount); e.active=true; e.owner=""; e.toxic=false; e.skillR=-1f;
    }

    public void shot(int kind,double x,double y,double toX,double toY,double now){
        // Flight time is distance over 14, clamped to 0.12–0.40 s: 2.8 units take 0.2 s, and
        // anything beyond 5.6 units takes 0.40 s.
        Effect e=entries[next]; next=(next+1)%entries.length; e.kind=kind; e.x=(float)x; e.y=(float)y; e.toX=(float)toX; e.toY=(float)toY; e.born=now; e.lifetime=Math.max(0.12,Math.min(0.40,Math.hypot(toX-x,toY-y)/14.0)); e.text=""; e.active=true; e.owner=""; e.toxic=false; e.skillR=-1f;
    }

    public void update(double now){
        for(Effect e:entries) if(e.active && !e.alive(now)){ e.active=false; e.text=""; }
    }

    public int count(double now){ int c=0; for(Effect e:entries) if(e.alive(now)) c++; return c; }
    /**
     * Resetting next restarts the ring at slot 0.
     */
    public void clear(){ for(Effect e:entries){e.active=false;e.text="";} next=0; }
}
