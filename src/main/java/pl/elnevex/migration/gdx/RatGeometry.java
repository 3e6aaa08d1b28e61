/*
 * Builds a skinned rat mesh from ellipsoids, lofted rings, cones and thin rods, each bound to one
 * of the joints in JOINTS, whose hierarchy PARENTS gives. The constructor places every part in
 * model space and mirrors paired parts by multiplying x by side, -1 then 1. loft, tail and spike
 * each note the next vertex index, append rings of vertices through vertex, and then pass that
 * index with ring and side counts to grid. Only tail vertices blend between two joints, those of
 * the 7→8→9 chain.
 */
package pl.elnevex.migration.gdx;

final class RatGeometry extends HumanoidGeometry {
    // Parent index per joint; -1 marks the root.
    static final int[] PARENTS = {-1,0,1,0,0,0,0,0,7,8,1};
    /**
     * One position per PARENTS entry, in the same order; joints 7, 8 and 9 step back from z -.52
     * to -1.23, under the tail built by tail().
     */
    static final float[][] JOINTS = {
        {0,.38f,0},{0,.49f,.36f},{0,.37f,.62f},
        {-.25f,.29f,.29f},{.25f,.29f,.29f},{-.27f,.30f,-.34f},{.27f,.30f,-.34f},
        {0,.25f,-.52f},{0,.17f,-.90f},{0,.12f,-1.23f},{0,.65f,.29f}
    };
    private static final float[] FUR={.28f,.23f,.18f}, DARK={.12f,.095f,.08f},
        BELLY={.43f,.34f,.25f}, PINK={.48f,.27f,.25f}, IVORY={.83f,.76f,.56f}, EYE={.86f,.23f,.055f};

    RatGeometry() {
        sphere(0,.39f,-.12f,.34f,.32f,.57f,0,FUR); sphere(0,.53f,-.16f,.27f,.24f,.36f,0,FUR);
        sphere(0,.25f,.09f,.26f,.14f,.39f,0,BELLY);
        loft(new float[]{.20f,.36f,.55f,.73f,.89f}, new float[]{.49f,.52f,.47f,.40f,.38f},
            new float[]{.20f,.24f,.19f,.11f,.045f}, new float[]{.17f,.20f,.145f,.09f,.04f}, 1, FUR);
        sphere(0,.37f,.89f,.072f,.046f,.052f,1,DARK); sphere(0,.32f,.66f,.12f,.06f,.22f,2,PINK);

        for (int side=-1; side<=1; side+=2) {
            sphere(side*.225f,.69f,.29f,.145f,.17f,.047f,10,DARK); sphere(side*.225f,.695f,.327f,.107f,.13f,.022f,10,PINK);
            sphere(side*.185f,.565f,.53f,.06f,.045f,.055f,1,DARK); sphere(side*.21f,.573f,.548f,.029f,.025f,.027f,1,EYE);
            sphere(side*.22f,.581f,.564f,.008f,.008f,.008f,1,IVORY);
            // Incisor.
            spike(side*.044f,.36f,.79f,side*.041f,.235f,.83f,.034f,1,IVORY);
            int arm = side<0?3:4, leg=side<0?5:6;
            sphere(side*.27f,.20f,.28f,.082f,.18f,.095f,arm,FUR); sphere(side*.26f,.065f,.36f,.10f,.055f,.16f,arm,PINK);
            sphere(side*.275f,.265f,-.33f,.15f,.20f,.18f,leg,FUR); sphere(side*.28f,.07f,-.21f,.105f,.058f,.19f,leg,PINK);
            for (int toe=-1; toe<=1; toe++) {
                spike(side*.26f+toe*.054f,.075f,.47f,side*.26f+toe*.057f,.028f,.56f,.019f,arm,IVORY);
                spike(side*.28f+toe*.052f,.07f,-.08f,side*.28f+toe*.055f,.025f,.015f,.018f,leg,IVORY);
                // Three thin rods fan out per side; abs(toe) pushes the outer two out to x ±.355
                // against ±.31 for the middle one.
                rod(side*.09f,.395f+toe*.018f,.79f,side*(.31f+Math.abs(toe)*.045f),.41f+toe*.04f,.77f+toe*.055f,.004f,1,BELLY);
            }
        }
        // Row of spikes along the back.
        for (int i=0;i<7;i++) { float z=-.43f+i*.105f, y=.66f+(float)Math.sin(i*Math.PI/7)*.07f; spike(0,y,z,0,y+.10f,z-.075f,.065f,0,DARK); }
        tail();
    }

    private void loft(float[] z,float[] y,float[] rx,float[] ry,int bone,float[] color) {
        // start turns the float count of vertices into the index of this surface's first vertex;
        // each ring writes 13 vertices, because s=12 repeats angle 2π and so closes the ring.
        int start=vertices.size/STRIDE, sides=12;
        for (int r=0;r<z.length;r++) for (int s=0;s<=sides;s++) {
            float c=(float)Math.cos(s*Math.PI/6), sx=(float)Math.sin(s*Math.PI/6);
            // Normals are (cos, sin, .45) and are not unit length; blend 0 binds the whole loft to
            // one joint.
            vertex(rx[r]*c,y[r]+ry[r]*sx,z[r],c,sx,.45f,bone,bone,0,color);
        }
        grid(start,z.length,sides);
    }

    private void tail() {
        int start=vertices.size/STRIDE, rings=25, sides=10;
        for (int r=0;r<rings;r++) {
            float t=r/(float)(rings-1), z=-.48f-t*.98f, y=.25f-t*.15f;
            // The radius falls from .077 at t=0 to .006 at t=1, and odd rings are cut by a tenth.
            float radius=.071f*(1-t)+.006f; radius *= r%2==0?1f:.9f;
            // Before t=.45 rings blend joint 7 into 8, after that 8 into 9, over a .35 span
            // clamped to 0..1. Ring 6: t=.25, blend=(.25-.12)/.35≈.37. Ring 12: t=.5, (.5-.53)/.35
            // clamps to 0.
            int a=t<.45f?7:8, b=a+1; float blend=Math.max(0,Math.min(1,(t-(a==7?.12f:.53f))/.35f));
            for (int s=0;s<=sides;s++) {
                float c=(float)Math.cos(s*Math.PI*2/sides), sx=(float)Math.sin(s*Math.PI*2/sides);
                vertex(c*radius,y+sx*radius,z,c,sx,0,a,b,blend,r%2==0?PINK:BELLY);
            }
        }
        grid(start,rings,sides);
    }

    private void spike(float ax,float ay,float az,float bx,float by,float bz,float radius,int bone,float[] color) {
        float dx=bx-ax,dy=by-ay,dz=bz-az,l=(float)Math.sqrt(dx*dx+dy*dy+dz*dz); dx/=l;dy/=l;dz/=l;
        // The axis must have nonzero length. u is perpendicular to it in the xy plane; for an axis
        // almost along z, u falls back to (1,0,0).
        float ux=-dy,uy=dx,n=(float)Math.sqrt(ux*ux+uy*uy); if (n<.001f) {ux=1;uy=0;n=1;} ux/=n;uy/=n;
        float vx=-dz*uy,vy=dz*ux,vz=dx*uy-dy*ux; int start=vertices.size/STRIDE;
        for (int r=0;r<2;r++) for (int s=0;s<=8;s++) {
            // Ring 0 lies around a at the given radius and ring 1 around b at .001, forming a
            // cone; v, the axis crossed with u, completes the circle plane.
            float c=(float)Math.cos(s*Math.PI/4),sx=(float)Math.sin(s*Math.PI/4),nx=ux*c+vx*sx,ny=uy*c+vy*sx,nz=vz*sx,rad=r==0?radius:.001f;
            vertex((r==0?ax:bx)+rad*nx,(r==0?ay:by)+rad*ny,(r==0?az:bz)+rad*nz,nx,ny,nz,bone,bone,0,color);
        }
        grid(start,2,8);
    }
}
