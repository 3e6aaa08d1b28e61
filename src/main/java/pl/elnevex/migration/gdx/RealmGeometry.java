/*
 * Builds a skinned mesh for a type string, choosing a layout by exact, case-sensitive matches:
 * rock with crystal rods for ORE and OBELISK, a legged low body for IRON_BEETLE and
 * THUNDER_WYVERN, stacked spheres for the two elementals, and a humanoid for every other type. The
 * storm flag swaps the glow color to CYAN and several body colors to BLUE. Each early branch
 * returns, so no humanoid parts are added to it. A null type throws on the first equals.
 */
package pl.elnevex.migration.gdx;

final class RealmGeometry extends HumanoidGeometry {
    /**
     * True for twelve creature names; ORE and OBELISK are not among them.
     */
    static boolean supports(String type) {
        return type.equals("MINE_GOBLIN") || type.equals("IRON_BEETLE") || type.equals("STONE_GOLEM") || type.equals("DWARF_REVENANT")
            || type.equals("FORGE_ELEMENTAL") || type.equals("THORGAR") || type.equals("STORM_HARPY") || type.equals("THUNDER_WYVERN")
            || type.equals("AIR_ELEMENTAL") || type.equals("STORM_GIANT") || type.equals("LIGHTNING_SENTINEL") || type.equals("AERAL");
    }
    static boolean boss(String type) { return type.equals("THORGAR") || type.equals("AERAL"); }

    private static final float[] STONE={.33f,.39f,.46f}, IRON={.24f,.28f,.33f}, GOLD={.90f,.62f,.22f}, CYAN={.20f,.85f,1f};
    private static final float[] BLUE={.13f,.31f,.60f}, FIRE={1f,.32f,.06f}, SKIN={.51f,.62f,.55f}, BEARD={.71f,.66f,.51f};

    RealmGeometry(String type) {
        boolean storm=type.startsWith("STORM_") || type.equals("AERAL") || type.equals("LIGHTNING_SENTINEL") || type.equals("AIR_ELEMENTAL") || type.equals("THUNDER_WYVERN");
        float[] glow = storm ? CYAN : FIRE;
        if (type.equals("ORE") || type.equals("OBELISK")) {
            block(0,.10f,0,.85f,.20f,.70f,0,STONE);
            // ORE gets five crystals at x -.30 to .30 in .15 steps, with z alternating 0 and .18
            // and tops cycling .90, 1.08, 1.26 through i%3; OBELISK gets one crystal at the
            // origin.
            int count=type.equals("ORE")?5:1;
            for(int i=0;i<count;i++) {
                float x=count==1?0:(i-2)*.15f, z=(i%2)*.18f;
                rod(x,.20f,z,x,.90f+(i%3)*.18f,z,.11f,0,CYAN); sphere(x,.80f,z,.13f,.28f,.13f,0,BLUE);
            }
            if(count==1){block(0,1.0f,0,.44f,1.5f,.40f,0,STONE);block(0,1.12f,.22f,.12f,.6f,.04f,0,CYAN);sphere(0,1.95f,0,.24f,.26f,.24f,0,CYAN);}
            return;
        }
        if (type.equals("IRON_BEETLE") || type.equals("THUNDER_WYVERN")) {
            sphere(0,.5f,0,.42f,.30f,.68f,0,storm?BLUE:IRON); sphere(0,.6f,.62f,.25f,.22f,.25f,2,STONE);
            // Each side gets three legs on joint 3 (left) or 5 (right); leg i starts at z
            // (i-1)*.38 and ends at (i-1)*.48, so the end legs splay out to ±.48.
            for(int side : new int[]{-1,1}) { for(int i=0;i<3;i++){ int b=side<0?3:5;rod(side*.3f,.4f,(i-1)*.38f,side*.74f,.06f,(i-1)*.48f,.06f,b,STONE);}
                sphere(side*.12f,.68f,.8f,.04f,.04f,.04f,2,glow);
                if(storm){for(int i=0;i<5;i++)rod(side*.22f,.8f,0,side*(.8f+i*.13f),1.1f,.4f-i*.25f,.055f,side<0?3:5,BLUE);rod(0,.5f,-.6f,0,.4f,-1.3f,.09f,0,CYAN);}
                else{for(int i=0;i<4;i++)block(side*.2f,.78f,(i-2)*.27f,.18f,.1f,.22f,0,GOLD);}
            }
            return;
        }
        if (type.equals("AIR_ELEMENTAL") || type.equals("FORGE_ELEMENTAL")) {
            // Angle i*.9 rad sets x and z, so seven shrinking spheres spiral upward as y climbs
            // from .3 to 1.5.
            for(int i=0;i<7;i++){float a=i*.9f;sphere((float)Math.sin(a)*.22f,.3f+i*.2f,(float)Math.cos(a)*.15f,.35f-i*.027f,.21f,.28f-i*.02f,0,glow);}
            sphere(0,1.7f,0,.27f,.25f,.24f,2,storm?BLUE:IRON);for(int side:new int[]{-1,1}){sphere(side*.1f,1.78f,.22f,.04f,.04f,.04f,2,glow);rod(side*.3f,1.2f,0,side*.6f,.8f,.15f,.13f,side<0?3:5,glow);}
            return;
        }
        // Humanoid layout: torso on bone 1, head on 2, arms on 3/5, legs on 7/9.
        boolean dwarf=type.equals("DWARF_REVENANT") || type.equals("THORGAR");
        boolean golem=type.equals("STONE_GOLEM");
        boolean harpy=type.equals("STORM_HARPY");
        // h scales most vertical positions; a dwarf torso is centered at 1.25*.58≈.73 with height
        // 1.25*.37≈.46.
        float h=dwarf?1.25f:(golem?1.9f:1.65f);
        float[] body=golem?STONE:(storm?BLUE:(type.equals("MINE_GOBLIN")?SKIN:IRON));
        block(0,h*.58f,0,dwarf?.65f:.55f,h*.37f,.37f,1,body); rod(0,h*.72f,0,0,h*.94f,0,.10f,1,body);
        sphere(0,h,0,.22f,.24f,.21f,2,golem?STONE:SKIN);
        for(int side:new int[]{-1,1}) { int arm=side<0?3:5, leg=side<0?7:9;
            // Hands and feet bind to arm+1 and leg+1, that is 4/6 and 8/10.
            rod(side*.32f,h*.72f,0,side*.43f,h*.35f,.10f,.12f,arm,body); sphere(side*.44f,h*.30f,.10f,.12f,.12f,.12f,arm+1,STONE);
            rod(side*.18f,h*.38f,0,side*.18f,.15f,0,.12f,leg,body); block(side*.18f,.12f,.08f,.25f,.20f,.38f,leg+1,IRON);
            sphere(side*.09f,h+.04f,.205f,.038f,.03f,.03f,2,glow);
            if(harpy){for(int i=0;i<6;i++){float sx=.6f+i*.14f;rod(side*.32f,h*.75f,0,side*sx,h*.90f,.4f-i*.18f,.045f,arm,CYAN);}}
            if(golem || boss(type)) { sphere(side*.38f,h*.75f,0,.23f,.22f,.23f,arm,body); block(side*.23f,h*.6f,.21f,.1f,.14f,.05f,1,GOLD); }
        }
        // The gold rod and iron block sit on joint 6, which the right side's hand sphere also
        // uses.
        if(dwarf){for(int i=-2;i<=2;i++) rod(i*.055f,h-.1f,.2f,i*.04f,h-.5f,.27f,.05f,2,BEARD); block(0,h+.18f,0,.49f,.13f,.44f,2,IRON); rod(.45f,.18f,.15f,.45f,1.1f,.15f,.045f,6,GOLD); block(.45f,1.18f,.15f,.6f,.27f,.27f,6,IRON);}
        if(type.equals("LIGHTNING_SENTINEL") || type.equals("AERAL")) { rod(.43f,.12f,.1f,.43f,2.1f,.1f,.035f,6,GOLD); sphere(.43f,2.15f,.1f,.16f,.23f,.16f,6,CYAN); for(int i=-2;i<=2;i++) rod(i*.1f,h+.2f,0,i*.13f,h+.5f,0,.025f,2,GOLD); }
        if(type.equals("MINE_GOBLIN")) for(int side:new int[]{-1,1}){rod(side*.18f,h,0,side*.44f,h+.15f,0,.07f,2,SKIN);}
    }

    /**
     * Takes full sizes and passes half of each to box.
     */
    private void block(float x,float y,float z,float sx,float sy,float sz,int bone,float[] color){super.box(x,y,z,sx/2,sy/2,sz/2,bone,color);}
}
