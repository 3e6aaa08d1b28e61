/*
 * Builds static scenery meshes for the eight names in TYPES, each from fixed boxes, rods and
 * spheres all bound to joint 0. Each branch matches the type exactly, adds its parts and returns.
 * Any other string, including one in different case, throws IllegalArgumentException.
 */
package pl.elnevex.migration.gdx;

final class RealmSceneryGeometry extends HumanoidGeometry {
    /**
     * PILLAR and TITAN_RELIC share a branch; every listed name has one in the constructor.
     */
    static final String[] TYPES = {"PILLAR","LANTERN","RAIL","FORGE","ANCHOR","NEST","TITAN_RELIC","RUNE_GATE"};
    private static final float[] STONE={.28f,.34f,.41f}, IRON={.17f,.22f,.28f}, GOLD={.78f,.53f,.19f};
    private static final float[] CYAN={.18f,.75f,.92f}, FIRE={1f,.42f,.08f}, WOOD={.36f,.23f,.13f};

    RealmSceneryGeometry(String type) {
        // box gets these sizes as written, unlike RealmGeometry's block, which halves them first;
        // the three stripes sit at y .70, 1.05 and 1.40.
        if(type.equals("PILLAR") || type.equals("TITAN_RELIC")){box(0,.12f,0,.6f,.12f,.5f,0,STONE);box(0,1,0,.28f,.8f,.28f,0,STONE);box(0,1.9f,0,.48f,.12f,.42f,0,STONE);for(int i=0;i<3;i++)box(0,.7f+i*.35f,.29f,.12f,.035f,.02f,0,type.equals("PILLAR")?GOLD:CYAN);if(type.equals("TITAN_RELIC"))sphere(0,2.3f,0,.25f,.35f,.25f,0,CYAN);return;}
        if(type.equals("LANTERN")){rod(0,0,0,0,1.8f,0,.065f,0,IRON);rod(0,1.8f,0,.4f,1.8f,0,.05f,0,IRON);box(.4f,1.5f,0,.16f,.22f,.16f,0,FIRE);box(.4f,1.77f,0,.24f,.06f,.22f,0,IRON);return;}
        if(type.equals("RAIL")){for(int s:new int[]{-1,1}){rod(s*.4f,.04f,-.8f,s*.4f,.04f,.8f,.04f,0,IRON);for(int i:new int[]{-1,1})sphere(s*.45f,.25f,i*.33f,.13f,.13f,.13f,0,IRON);}box(0,.55f,0,.48f,.25f,.5f,0,WOOD);for(int i=-1;i<=1;i++)sphere(i*.2f,.85f,0,.16f,.2f,.18f,0,CYAN);return;}
        if(type.equals("FORGE")){box(0,.35f,0,.7f,.35f,.55f,0,STONE);box(0,.74f,0,.5f,.05f,.38f,0,FIRE);for(int s:new int[]{-1,1})box(s*.6f,.9f,0,.1f,.55f,.55f,0,IRON);box(0,1.5f,0,.7f,.1f,.55f,0,STONE);box(.4f,2,0,.22f,.5f,.25f,0,STONE);return;}
        if(type.equals("ANCHOR")){rod(0,.1f,0,0,1.9f,0,.12f,0,IRON);rod(-.7f,.5f,0,.7f,.5f,0,.1f,0,IRON);for(int s:new int[]{-1,1})rod(s*.7f,.5f,0,s*.85f,.9f,0,.1f,0,GOLD);sphere(0,1.9f,0,.2f,.2f,.13f,0,CYAN);return;}
        // Angles step by .524, so 12 rods cover about 6.29 rad, one full turn around an ellipse of
        // radii .7 by .6; each rod spans 1 rad, so neighbors overlap.
        if(type.equals("NEST")){for(int i=0;i<12;i++){float a=i*.524f,b=a+1f;rod((float)Math.cos(a)*.7f,.2f,(float)Math.sin(a)*.6f,(float)Math.cos(b)*.7f,.3f,(float)Math.sin(b)*.6f,.09f,0,WOOD);}for(int i=-1;i<=1;i++)sphere(i*.27f,.4f,0,.18f,.26f,.18f,0,CYAN);return;}
        if(type.equals("RUNE_GATE")){for(int s:new int[]{-1,1}){box(s*.7f,1,0,.16f,1,.22f,0,STONE);box(s*.7f,1.3f,.24f,.05f,.5f,.02f,0,CYAN);}box(0,2.1f,0,.9f,.17f,.25f,0,STONE);sphere(0,2.12f,.28f,.17f,.17f,.12f,0,CYAN);return;}
        throw new IllegalArgumentException("Unknown realm scenery: "+type);
    }
}
