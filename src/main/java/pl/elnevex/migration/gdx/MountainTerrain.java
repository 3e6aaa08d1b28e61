package pl.elnevex.migration.gdx;
final class MountainTerrain { int drawCalls, triangles; char grassAt(int x,int y,char t){return t;} void install(pl.elnevex.migration.core.WorldMap m,String[] w){} void draw(com.badlogic.gdx.graphics.OrthographicCamera c, java.util.Set<Long> k){} void dispose(){} static float streamX(float y){return 0;} float height(float x,float y){return 0;} }
