/*
 * Builds one static scenery model in the constructor by appending primitive shapes to the geometry
 * inherited from HumanoidGeometry, with the integer type code choosing the branch. Codes 0, 1 and
 * 4 to 9 each have their own branch. Every other code, 2 and 3 included, reaches the final branch,
 * which stacks wooden levels into walls, and only code 2 adds the pitched roof and gable built
 * through the roof helper.
 */
package pl.elnevex.migration.gdx;

final class SnowSceneryGeometry extends HumanoidGeometry {
    SnowSceneryGeometry(int type) {
        float[] snow={.91f,.96f,1}, shadow={.68f,.8f,.88f}, wood={.27f,.17f,.11f};
        float[] pine={.1f,.24f,.22f}, ice={.35f,.45f,.54f}, water={.24f,.66f,.81f}, orange={1,.74f,.27f};
        if (type==0) {
            box(0,.9f,0,.095f,.9f,.095f,0,wood);
            for (int part=0; part<5; part++) {
                // Each of the five tiers sits .43 higher and .105 narrower than the last: tier 0
                // starts at y=.5 with radius .73, and tier 4 starts at y=2.22 with radius .31.
                float y=.5f+part*.43f, radius=.73f-part*.105f;
                tube(0,0,new float[]{y,y+.12f,y+.72f},new float[]{radius,radius,.03f},new float[]{radius*.75f,radius*.75f,.03f},0,0,0,pine);
                // The snow tube starts .01 above the pine tube and is 4% wider at its base, so its
                // rim reaches past the pine layer.
                tube(0,0,new float[]{y+.13f,y+.23f,y+.76f},new float[]{radius*1.04f,radius*.9f,.03f},new float[]{radius*.8f,radius*.7f,.03f},0,0,0,snow);
            }
        } else if (type==1) {
            sphere(0,.32f,0,.7f,.42f,.56f,0,ice);
            sphere(0,.55f,0,.65f,.2f,.52f,0,snow);
        } else if (type==4) {
            tube(0,0,new float[]{0,.14f,.22f},new float[]{.95f,.95f,.83f},new float[]{.7f,.7f,.62f},0,0,0,ice);
            sphere(0,.24f,0,.82f,.06f,.6f,0,water);
            for (int block=0; block<12; block++) {
                // Twelve steps of π/6 go once round the circle, and with cosine scaled by .85 and
                // sine by .61 the blocks lie on an ellipse wider in x than in z.
                float angle=(float)(block*Math.PI/6);
                box((float)Math.cos(angle)*.85f,.28f,(float)Math.sin(angle)*.61f,.13f,.15f,.13f,0,ice);
                sphere((float)Math.cos(angle)*.85f,.44f,(float)Math.sin(angle)*.61f,.16f,.065f,.16f,0,snow);
            }
            tube(0,0,new float[]{.24f,.75f,.87f},new float[]{.18f,.12f,.32f},new float[]{.18f,.12f,.32f},0,0,0,ice);
            sphere(0,.9f,0,.31f,.05f,.31f,0,snow);
        } else if (type==5) {
            for (int side=-1; side<=1; side+=2) box(side*.65f,.28f,0,.07f,.28f,.12f,0,wood);
            box(0,.58f,0,.86f,.075f,.27f,0,wood); box(0,.68f,0,.88f,.035f,.29f,0,snow);
            box(0,.96f,-.24f,.86f,.28f,.05f,0,wood); box(0,1.26f,-.24f,.88f,.04f,.08f,0,snow);
        } else if (type==6) {
            box(0,.24f,0,.76f,.24f,.32f,0,wood); box(0,.52f,0,.8f,.06f,.35f,0,snow);
            for (int clump=-2; clump<=2; clump++) sphere(clump*.24f,.69f,0,.2f,.17f,.24f,0,snow);
        } else if (type==7) {
            rod(0,0,0,0,1.95f,0,.05f,0,ice); box(0,1.92f,0,.16f,.25f,.16f,0,orange);
            box(0,2.24f,0,.24f,.05f,.24f,0,ice); sphere(0,2.32f,0,.24f,.075f,.24f,0,snow);
        } else if (type==8) {
            for (int crate=0; crate<3; crate++) {
                // Crates sit at x = -.4, 0 and .4, and only the middle one (crate 1) is raised to
                // y=.75 above the outer two at .3.
                float x=(crate-1)*.4f, y=crate==1?.75f:.3f;
                box(x,y,0,.27f,.3f,.28f,0,wood); box(x,y+.32f,0,.29f,.05f,.3f,0,snow);
            }
        } else if (type==9) {
            sphere(0,.12f,0,.75f,.18f,.6f,0,snow);
            for (int pole=0; pole<5; pole++) {
                // pole%2 alternates z between -.12 and .13 and switches the colour, while pole%3
                // gives heights .8, 1.3, 1.8, .8 and 1.3 for poles 0 to 4.
                float x=(pole-2)*.22f, z=(pole%2)*.25f-.12f, h=.8f+(pole%3)*.5f;
                tube(x,z,new float[]{.05f,h*.75f,h},new float[]{.12f,.11f,.002f},new float[]{.1f,.09f,.002f},0,0,0,pole%2==0?new float[]{.28f,.65f,.86f}:new float[]{.61f,.85f,.96f});
            }
        } else {
            boolean cabin=type==2;
            box(0,.12f,0,1.05f,.12f,.85f,0,ice);
            for (int level=0; level<7; level++) {
                // Seven levels spaced .18 apart run from y=.28 up to 1.36; the front side at z=.72
                // is two pieces at x=±.67, while each other side is one piece.
                float y=.28f+level*.18f;
                box(0,y,-.72f,1.02f,.095f,.08f,0,wood); box(-.94f,y,0,.08f,.095f,.72f,0,wood); box(.94f,y,0,.08f,.095f,.72f,0,wood);
                box(-.67f,y,.72f,.32f,.095f,.08f,0,wood); box(.67f,y,.72f,.32f,.095f,.08f,0,wood);
            }
            box(-.68f,.88f,.81f,.21f,.25f,.025f,0,orange); box(.68f,.88f,.81f,.21f,.25f,.025f,0,orange);
            for (int side=-1; side<=1; side+=2) { box(side*.68f,.88f,.85f,.018f,.25f,.018f,0,wood); box(side*.68f,.88f,.85f,.21f,.018f,.018f,0,wood); }
            if (cabin) {
                box(0,.75f,.73f,.3f,.58f,.05f,0,wood); roof(-1.2f,0,1.67f,2.35f,snow); roof(0,1.2f,2.35f,1.67f,snow);
                rod(-1.2f,1.66f,.98f,0,2.34f,.98f,.045f,0,snow); rod(0,2.34f,.98f,1.2f,1.66f,.98f,.045f,0,snow);
                // The vertex count is taken before the three vertex calls, so gable, gable+1 and
                // gable+2 name exactly this triangle's corners.
                int gable=vertices.size/STRIDE;
                vertex(-1.12f,1.52f,.78f,0,0,1,0,0,0,wood); vertex(0,2.2f,.78f,0,0,1,0,0,0,wood);
                vertex(1.12f,1.52f,.78f,0,0,1,0,0,0,wood); tri(gable,gable+1,gable+2);
                box(.52f,2.27f,-.4f,.14f,.43f,.14f,0,ice); box(.52f,2.72f,-.4f,.19f,.05f,.19f,0,snow);
            } else {
                box(0,.29f,0,.85f,.04f,.6f,0,new float[]{.52f,.36f,.2f});
                box(-.48f,.56f,-.22f,.26f,.22f,.2f,0,orange);
            }
        }
    }

    private void roof(float x1, float x2, float y1, float y2, float[] color) {
        // start indexes the first of the four vertices appended next. The slope is rise over run:
        // roof(-1.2,0,1.67,2.35) gives .68/1.2 ≈ .567 and normal (-.567,1,0), and the mirrored
        // call gives (.567,1,0), so each normal leans away from the ridge.
        int start=vertices.size/STRIDE; float slope=(y2-y1)/(x2-x1);
        vertex(x1,y1,-.98f,-slope,1,0,0,0,0,color); vertex(x2,y2,-.98f,-slope,1,0,0,0,0,color);
        vertex(x2,y2,.98f,-slope,1,0,0,0,0,color); vertex(x1,y1,.98f,-slope,1,0,0,0,0,color);
        // Two triangles, 0-1-2 and 0-2-3, cover the quad spanning z = -.98 to .98.
        tri(start,start+1,start+2); tri(start,start+2,start+3);
    }
}
