/*
 * Builds one triangle strip for the river and its waterfall, then draws it with a shader that
 * animates crests and foam over time. install samples the terrain along the stream course to place
 * pairs of bank vertices, then extends the strip down as a falling sheet. It can be called again
 * to replace the mesh. draw does nothing before install.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;

/**
 * River surface with travelling crests and foam. It follows the terrain's stream
 * course and continues as a waterfall.
 */
final class MountainWater implements Disposable {
    private static final String VERTEX =
            "attribute vec3 a_position;attribute vec2 a_texCoord0;uniform mat4 u_proj;varying vec2 v_uv;"
            + "void main(){v_uv=a_texCoord0;gl_Position=u_proj*vec4(a_position.x,a_position.y-a_position.z*.52,0.,1.);}";
    private static final String FRAGMENT =
            "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec2 v_uv;uniform float u_time;"
            + "void main(){float across=v_uv.x,travel=v_uv.y-u_time*1.7;"
            + "float wave=(sin(travel*21.+across*6.)*.45+sin(travel*13.+across*19.)*.32+sin(travel*31.-across*12.)*.23)*0.5+0.5;"
            + "float ripple=smoothstep(.78,.96,wave);float edge=smoothstep(.65,.99,abs(across));float foam=max(ripple*.65,edge*(.3+.5*wave));"
            + "vec3 deep=vec3(.06,.28,.36),shallow=vec3(.12,.52,.61);vec3 water=mix(deep,shallow,.42+wave*.25);"
            + "water=mix(water,vec3(.78,.92,.94),foam);float alpha=1.-smoothstep(.92,1.,abs(across));"
            + "gl_FragColor=vec4(water,alpha*.94);}";

    private final ShaderProgram shader;
    private Mesh mesh;
    int triangles;

    MountainWater() {
        shader = new ShaderProgram(VERTEX, FRAGMENT);
        if (!shader.isCompiled()) throw new IllegalStateException(shader.getLog());
    }

    void install(MountainTerrain terrain) {
        if (mesh != null) mesh.dispose();
        FloatArray vertices = new FloatArray();
        ShortArray indices = new ShortArray();
        int rows = 0;
        // There are 101 cross-sections from y 39 to 64 in steps of .25. Each one adds a left and a
        // right vertex of five floats: position, then u and v.
        for (int row=0; row<=100; row++) {
            float y=39f+row*.25f;
            float x=MountainTerrain.streamX(y);
            float width=.46f+.10f*(float)Math.sin(y*.9f);
            float z=terrain.height(x,y)+.07f;
            vertices.addAll(x-width,y,z,-1f,row*.25f,x+width,y,z,1f,row*.25f); rows++;
        }
        // The stream continues downward as a waterfall.
        float waterfall=MountainTerrain.streamX(64f);
        for (int row=1; row<=20; row++) {
            float width=.49f-row*.007f;
            // This starts at row 1 because the last river row already lies at y 64. With H as the
            // terrain height, z falls linearly to H - 20/20*(H+6) = -6 at row 20. The half-width
            // narrows from .483 to .35, and v continues past the river's 25.
            vertices.addAll(waterfall-width,64.04f,terrain.height(waterfall,64f)-row/20f*(terrain.height(waterfall,64f)+6f),-1f,25f+row*.27f,
                    waterfall+width,64.04f,terrain.height(waterfall,64f)-row/20f*(terrain.height(waterfall,64f)+6f),1f,25f+row*.27f); rows++;
        }
        // Each pair of neighbouring cross-sections forms two triangles. With 121 rows that gives
        // 240 triangles over 242 vertices, well inside short index range.
        for (int row=0; row<rows-1; row++) { int v=row*2; indices.addAll((short)v,(short)(v+1),(short)(v+2),(short)(v+1),(short)(v+3),(short)(v+2)); }
        mesh=new Mesh(true, vertices.size/5, indices.size, VertexAttribute.Position(), VertexAttribute.TexCoords(0));
        mesh.setVertices(vertices.items,0,vertices.size); mesh.setIndices(indices.items,0,indices.size);
        triangles=indices.size/3;
    }

    void draw(OrthographicCamera camera, float time) {
        if (mesh == null) return;
        // Depth testing and culling are turned off and blending is turned on, and these states
        // stay set after drawing.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shader.bind(); shader.setUniformMatrix("u_proj", camera.combined); shader.setUniformf("u_time",time);
        mesh.render(shader,GL20.GL_TRIANGLES);
    }

    @Override
    public void dispose() { if (mesh!=null) mesh.dispose(); shader.dispose(); }
}
