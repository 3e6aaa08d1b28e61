/*
 * Builds faceted rocks, or for styles 6 and 7 small props, into the inherited geometry buffers.
 * rock turns a jittered stack of rings into triangles, and face shades and emits each triangle.
 * noise supplies every pseudo-random value from a seed and an index, so equal style and seed give
 * an equal shape.
 */
package pl.elnevex.migration.gdx;

/** Faceted rock and prop geometry for mountain decorations. */
final class MountainGeometry extends HumanoidGeometry {
    final boolean naturalStone;
    MountainGeometry(int style, int seed) {
        naturalStone = style < 6;
        float[] stone={.48f,.47f,.43f};
        if(style==6){
            for(int s=-1;s<=1;s+=2) rod(s*.32f,0,0, s*.32f,1.6f,0, .12f, 0, stone);
            rod(-.45f,1.6f,0,.45f,1.6f,0,.14f,0,stone);
            sphere(0,.2f,0,.25f,.2f,.25f,0,new float[]{.24f,.65f,.83f});
        } else if(style==7){
            rod(0,0,0,0,1.5f,0,.045f,0,new float[]{.31f,.19f,.1f});
            sphere(.23f,1.15f,0,.22f,.26f,.035f,0,new float[]{.57f,.13f,.1f}); rock(0,0,0,.23f,.24f,.23f,seed+90,false);
        } else {
            // Styles 0 and 1 are tall and snow-capped, style 2 is low, and the rest are medium.
            float h=style<2?1.5f:style==2?.78f:1.02f;
            rock(.03f,0,0,.49f,h,.38f,seed+style*41,style<2);
            rock(-.36f,0,.18f,.25f,h*.36f,.26f,seed+73,false);
            rock(.38f,0,.13f,.19f,h*.23f,.17f,seed+137,false);
        }
    }
    private static float noise(int seed, int i){
        // Hashes seed and index, then maps the low 16 bits to 0..1.
        int v=seed*73428767+i*912931; v^= v>>>13; v*=1274126177; return (v&0xffff)/65535f;
    }
    private void rock(float x,float y,float z,float rx,float h,float rz,int seed,boolean peak){
        // There are seven rings of 17 points. ys gives each ring's height as a fraction of h, and
        // rs gives its radius factor, which narrows to .36 at the top.
        int sides=17; float[][][]rings=new float[7][sides][3]; float[]ys={0,.10f,.28f,.49f,.70f,.88f,1}; float[]rs={.74f,.91f,1,.94f,.82f,.64f,.36f};
        for(int r=0;r<7;r++) for(int s=0;s<sides;s++){
            double a=Math.PI*2*s/sides + noise(seed,1)*1.5; float jitter=.87f+noise(seed,s*7+r*97)*.17f+(float)Math.sin(s*1.7+seed)*.08f;
            // Each ring shifts +.012 in x and -.009 in z per level, leaning the rock. Only the
            // base ring keeps an exact y.
            rings[r][s]=new float[]{ x+(float)Math.cos(a)*rx*rs[r]*jitter+(r*.012f), y+h*(ys[r]+(r==0?0:(noise(seed,s*11+r*39)-.5f)*.055f)), z+(float)Math.sin(a)*rz*rs[r]*jitter-(r*.009f)};
        }
        for(int r=0;r<6;r++) for(int s=0;s<sides;s++){ int s2=(s+1)%sides; face(rings[r][s],rings[r][s2],rings[r+1][s],seed+r*101+s,peak); face(rings[r][s2],rings[r+1][s2],rings[r+1][s],seed+r*113+s+23,peak); }
        float[] top={x+.10f,y+h*.99f,z-.06f}, bot={x,y,z};
        // The top fan meets a slightly offset apex. The bottom fan uses reversed order and never
        // takes the snow colour.
        for(int s=0;s<sides;s++){ face(rings[6][s],rings[6][(s+1)%sides],top,seed+s+331,peak); face(rings[0][(s+1)%sides],rings[0][s],bot,seed+s+443,false); }
    }
    private void face(float[]a,float[]b,float[]c,int seed,boolean peak){
        float ux=b[0]-a[0],uy=b[1]-a[1],uz=b[2]-a[2], vx=c[0]-a[0],vy=c[1]-a[1],vz=c[2]-a[2];
        float nx=uy*vz-uz*vy, ny=uz*vx-ux*vz, nz=ux*vy-uy*vx; nx=-nx;ny=-ny;nz=-nz;
        float shade=.95f+noise(seed,17)*.07f; float[]col={.46f*shade,.48f*shade,.49f*shade}; float len=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);
        // Upward faces, with ny over 65% of the normal's length, turn lighter unless noise is .35
        // or less.
        if(peak && ny>len*.65f && noise(seed,71)>.35f) col=new float[]{.79f*shade,.83f*shade,.85f*shade};
        // The .0001 floor keeps degenerate triangles from dividing by zero.
        int base=vertices.size/STRIDE; for(float[]p:new float[][]{a,b,c}) vertex(p[0],p[1],p[2], nx/Math.max(.0001f,len)*.6f+p[0]*.8f, ny/Math.max(.0001f,len)*.6f+ny/Math.max(.0001f,len)*.45f, nz/Math.max(.0001f,len)*.6f+p[2]*.8f,0,0,0,col); tri(base,base+1,base+2);
    }
}
