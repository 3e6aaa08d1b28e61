/*
 * Builds one of several troll-camp props from primitive shapes, chosen by style, with every shape
 * in group 0 and colours fixed per style. Styles 0, 1, 2, 4, 5 and 6 each have a branch; any other
 * value, including 3, builds the last one, a stone ring around crossed logs and an amber flame.
 */
package pl.elnevex.migration.gdx;

final class TrollSceneryGeometry extends HumanoidGeometry {
    TrollSceneryGeometry(int style) {
        float[] oak = {0.26f,0.15f,0.075f}, leaf = {0.30f,0.43f,0.10f}, amber = {1.0f,0.48f,0.045f},
            stone = {0.40f,0.43f,0.36f}, ivory = {0.9f,0.83f,0.61f};
        if (style == 0) {
            rod(0,0,0,0,1.2f,0,0.13f,0,oak);
            // Mirrored branches: upper pair angled up from height 0.7, lower pair along the
            // ground.
            for(int s=-1;s<=1;s+=2){ rod(0,0.7f,0,s*0.35f,1.3f,0.05f,0.065f,0,oak); rod(0,0.1f,0,s*0.3f,0,0.13f,0.065f,0,oak); }
            sphere(0,1.42f,0,0.53f,0.46f,0.43f,0,leaf);
            sphere(-0.35f,1.18f,0.04f,0.33f,0.34f,0.32f,0,new float[]{0.42f,0.51f,0.13f});
            sphere(0.32f,1.22f,0.10f,0.36f,0.35f,0.33f,0,new float[]{0.53f,0.48f,0.12f});
        } else if (style == 1) {
            tube(0,0,new float[]{0,0.25f,0.75f,1.2f,1.4f},new float[]{0.38f,0.47f,0.39f,0.26f,0.17f},
                new float[]{0.30f,0.35f,0.29f,0.20f,0.13f},0,0,0,stone);
            for(int i=0;i<3;i++) rod(-0.12f,0.45f+i*0.2f,0.31f,0.12f,0.55f+i*0.2f,0.31f,0.018f,0,amber);
        } else if (style == 2) {
            rod(0,0,0,0,1.7f,0,0.055f,0,oak); rod(-0.4f,1.48f,0,0.4f,1.48f,0,0.045f,0,oak);
            sphere(0,1.16f,0,0.35f,0.37f,0.028f,0,new float[]{0.51f,0.17f,0.055f}); sphere(0,1.18f,0.035f,0.13f,0.14f,0.02f,0,amber);
            for(int s=-1;s<=1;s+=2) rod(s*0.12f,1.0f,0.05f,s*0.2f,1.3f,0.05f,0.026f,0,ivory);
        } else if (style == 4) {
            float[] hide = {0.38f,0.25f,0.15f};
            tube(0,0,new float[]{0,0.12f,0.6f,1.15f,1.55f},new float[]{0.78f,0.78f,0.55f,0.28f,0.025f},
                new float[]{0.55f,0.55f,0.40f,0.20f,0.025f},0,0,0,hide);
            box(0,0.3f,0.54f,0.2f,0.3f,0.015f,0,new float[]{0.07f,0.055f,0.04f});
            // Seven poles spaced evenly on an ellipse of x radius 0.8 and z radius 0.58; for j = 0
            // the angle is 0, so the pole runs from (0.8, 0.04, 0) up to (0.035, 1.62, 0). A
            // second rod from each pole's base runs outward to the ground.
            for(int j=0;j<7;j++){ double a=j*Math.PI*2/7; float x=(float)Math.cos(a),z=(float)Math.sin(a);
                rod(x*0.8f,0.04f,z*0.58f,x*0.035f,1.62f,z*0.025f,0.025f,0,oak); rod(x*0.8f,0.15f,z*0.58f,x*1.0f,0.01f,z*0.75f,0.009f,0,ivory); }
        } else if (style == 5) {
            box(0,0.32f,0,0.42f,0.32f,0.32f,0,oak);
            for(int j=-1;j<=1;j++){ box(j*0.25f,0.33f,0.33f,0.018f,0.32f,0.025f,0,ivory); box(j*0.25f,0.33f,-0.33f,0.018f,0.32f,0.025f,0,ivory); }
            rod(-0.37f,0.05f,0.36f,0.37f,0.6f,0.36f,0.034f,0,new float[]{0.30f,0.18f,0.08f});
        } else if (style == 6) {
            for(int s=-1;s<=1;s+=2) rod(s*0.55f,0,0,s*0.55f,1.35f,0,0.06f,0,oak);
            rod(-0.65f,1.1f,0,0.65f,1.1f,0,0.055f,0,oak);
            // Three posts at x -0.32, 0 and 0.32, each with a grey box hung 0.1 to its right.
            for(int j=-1;j<=1;j++){ float x=j*0.32f; rod(x,0.12f,0.08f,x,1.24f,0.08f,0.024f,0,oak); box(x+0.1f,1.12f,0.08f,0.13f,0.1f,0.035f,0,new float[]{0.49f,0.52f,0.55f}); }
        } else {
            // Nine stones at 40-degree steps on a circle of radius 0.4.
            for(int i=0;i<9;i++){ double a=i*Math.PI*2/9; sphere((float)Math.cos(a)*0.4f,0.1f,(float)Math.sin(a)*0.4f,0.12f,0.11f,0.12f,0,stone); }
            rod(-0.28f,0.13f,-0.15f,0.28f,0.13f,0.15f,0.075f,0,oak); rod(-0.2f,0.15f,0.22f,0.2f,0.15f,-0.22f,0.075f,0,oak);
            sphere(0,0.29f,0,0.22f,0.22f,0.20f,0,amber); sphere(0.04f,0.53f,0.015f,0.1f,0.19f,0.09f,0,new float[]{1f,0.77f,0.18f});
        }
    }
}
