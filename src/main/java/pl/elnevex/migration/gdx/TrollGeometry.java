/*
 * Builds a troll model out of tubes, spheres and rods from HumanoidGeometry, each shape tagged
 * with an integer group. The sides -1 and +1 mirror the shoulders, arms, hands, legs, tusks and
 * eyes across x; the left side uses groups 3, 4, 7 and 8 and the right side 5, 6, 9 and 10. The
 * ice variant swaps the skin palette and adds fur tufts, frost spikes and a rock on the club.
 */
package pl.elnevex.migration.gdx;

class TrollGeometry extends HumanoidGeometry {
    private static final float[] ORANGE = {0.95f, 0.36f, 0.07f};
    private static final float[] LIGHT = {1.00f, 0.53f, 0.16f};
    private static final float[] BONE = {0.93f, 0.87f, 0.66f};
    private static final float[] DARK = {0.19f, 0.055f, 0.025f};

    /**
     * Builds the non-ice troll.
     */
    TrollGeometry() { this(false); }

    TrollGeometry(boolean ice) {
        // These locals shadow the static palette, so every later ORANGE, LIGHT and DARK use in
        // this constructor picks the ice colours when ice is set; BONE is not shadowed, so tusks
        // keep their colour.
        float[] ORANGE = ice ? new float[]{0.12f, 0.40f, 0.69f} : TrollGeometry.ORANGE;
        float[] LIGHT = ice ? new float[]{0.28f, 0.65f, 0.87f} : TrollGeometry.LIGHT;
        float[] DARK = ice ? new float[]{0.025f, 0.10f, 0.20f} : TrollGeometry.DARK;
        // The torso tube runs from height 0.76 to 1.43, widest at 1.34, in groups 0 and 1.
        tube(0, -0.03f, new float[]{0.76f,0.91f,1.13f,1.34f,1.43f}, new float[]{0.27f,0.34f,0.40f,0.43f,0.24f},
            new float[]{0.20f,0.26f,0.29f,0.24f,0.17f}, 0, 1, 1.05f, ORANGE);
        sphere(0, 1.04f, 0.16f, 0.30f, 0.28f, 0.15f, 1, LIGHT);
        sphere(0, 1.43f, -0.05f, 0.23f, 0.20f, 0.20f, 1, ORANGE);
        sphere(0, 1.64f, 0.04f, 0.27f, 0.25f, 0.23f, 2, ORANGE);
        sphere(0, 1.51f, 0.22f, 0.23f, 0.14f, 0.16f, 2, LIGHT);
        sphere(0, 1.65f, 0.29f, 0.12f, 0.11f, 0.10f, 2, LIGHT);
        rod(-0.15f, 1.535f, 0.351f, 0.15f, 1.535f, 0.351f, 0.016f, 2, DARK);
        // Runs twice, with side -1 then +1, mirroring every x offset.
        for (int side = -1; side <= 1; side += 2) {
            rod(side * 0.22f, 1.69f, 0.02f, side * 0.43f, 1.78f, 0.015f, 0.065f, 2, ORANGE);
            sphere(side * 0.10f, 1.72f, 0.241f, 0.063f, 0.036f, 0.025f, 2, DARK);
            sphere(side * 0.10f, 1.72f, 0.262f, 0.023f, 0.017f, 0.012f, 2, GOLD);
            rod(side * 0.035f, 1.755f, 0.255f, side * 0.19f, 1.78f, 0.21f, 0.042f, 2, ORANGE);
            tube(side * 0.15f, 0.34f, new float[]{1.48f, 1.58f, 1.72f}, new float[]{0.045f, 0.031f, 0.002f},
                new float[]{0.040f, 0.025f, 0.002f}, 2, 2, 0, BONE);
            // The left side (negative x) gets arm group 3 and leg group 7, the right gets 5 and 9;
            // each forearm or foot uses the group one above.
            int arm = side < 0 ? 3 : 5, leg = side < 0 ? 7 : 9;
            sphere(side * 0.34f, 1.37f, -0.025f, 0.24f, 0.22f, 0.23f, arm, ORANGE);
            tube(side * 0.38f, 0, new float[]{0.68f,0.82f,1.07f,1.24f,1.39f}, new float[]{0.13f,0.16f,0.15f,0.19f,0.16f},
                new float[]{0.13f,0.15f,0.15f,0.18f,0.15f}, arm+1, arm, 1.08f, ORANGE);
            sphere(side * 0.38f, 0.67f, 0.055f, 0.17f, 0.16f, 0.14f, arm+1, LIGHT);
            // Three finger spheres sit at x offsets -0.07, 0 and 0.07 around the hand.
            for (int finger = 0; finger < 3; finger++)
                sphere(side * 0.38f + (finger - 1) * 0.07f, 0.57f, 0.09f, 0.04f, 0.09f, 0.05f, arm+1, LIGHT);
            tube(side * 0.38f, 0, new float[]{0.78f,0.87f}, new float[]{0.165f,0.167f}, new float[]{0.160f,0.160f}, arm+1, arm+1, 0, LEATHER);
            tube(side * 0.17f, 0, new float[]{0.14f,0.35f,0.5f,0.76f,0.83f}, new float[]{0.12f,0.15f,0.16f,0.18f,0.17f},
                new float[]{0.13f,0.15f,0.16f,0.18f,0.16f}, leg+1, leg, 0.46f, ORANGE);
            sphere(side * 0.17f, 0.11f, 0.11f, 0.16f, 0.11f, 0.24f, leg+1, LIGHT);
        }
        tube(0, 0, new float[]{0.58f,0.78f,0.86f},new float[]{0.31f,0.30f,0.29f},new float[]{0.23f,0.23f,0.22f},0,0,0,LEATHER);
        sphere(0,0.82f,0.24f,0.065f,0.045f,0.025f,0,GOLD);
        // Five dark spheres along the top of the head, z from -0.14 to 0.14 in steps of 0.07.
        for(int i=0;i<5;i++) sphere(0,1.87f,-0.14f+i*0.07f,0.065f,0.1f,0.055f,2,DARK);
        // The club rods and their studs use group 6, the same group as the right hand and forearm.
        rod(0.38f,0.61f,0.1f,0.76f,1.32f,0.1f,0.055f,6,LEATHER);
        rod(0.68f,1.16f,0.1f,0.88f,1.56f,0.1f,0.145f,6,LEATHER);
        for(int i=0;i<3;i++) sphere(0.76f+i*0.045f,1.32f+i*0.08f,0.225f,0.045f,0.045f,0.026f,6,DARK);
        if (ice) {
            float[] frost = {0.65f,0.87f,0.98f}, fur = {0.70f,0.75f,0.79f}, rock = {0.30f,0.42f,0.51f};
            for(int side=-1;side<=1;side+=2){
                int arm = side < 0 ? 3 : 5;
                for(int i=0;i<4;i++) sphere(side*(0.27f+i*0.06f),1.41f-i*0.025f,-0.025f,0.085f,0.12f,0.24f,arm,fur);
                for(int i=0;i<3;i++) tube(side*(0.30f+i*0.06f),-0.16f,new float[]{1.49f,1.68f+i*0.06f},new float[]{0.048f,0.001f},new float[]{0.044f,0.001f},arm,arm,0,frost);
                // These fur tufts use group 8 or 10, the same groups as the foot pieces.
                for(int i=0;i<3;i++) sphere(side*0.17f+(i-1)*0.065f,0.31f,0.10f,0.055f,0.17f,0.16f,side<0?8:10,fur);
            }
            for(int i=0;i<5;i++) sphere((i-2)*0.115f,0.67f,0.19f,0.075f,0.12f,0.09f,0,fur);
            sphere(0.81f,1.40f,0.10f,0.23f,0.27f,0.19f,6,rock);
            for(int i=0;i<3;i++) tube(0.70f+i*0.10f,0.18f,new float[]{1.44f,1.73f},new float[]{0.045f,0.001f},new float[]{0.045f,0.001f},6,6,0,frost);
            tube(0,-0.22f,new float[]{1.69f,2.08f},new float[]{0.075f,0.001f},new float[]{0.065f,0.001f},2,2,0,frost);
        }
    }
}
