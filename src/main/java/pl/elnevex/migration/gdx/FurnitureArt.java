/*
 * Paints each furniture, rune-stone and trophy item as a 96×96 RGBA8888 picture in code and
 * uploads it as a libGDX Texture. texture picks a drawing branch by id, and each branch is built
 * from the small private helpers (rectangles, lines, triangles, pixel-scanned ovals, diamond gems,
 * studs, plank wood, rune glyphs, flames). The shapes are painted in order, so later ones cover
 * earlier ones. Colours are packed 0xRRGGBBAA ints. The Pixmap lives only inside one call, and the
 * returned Texture belongs to the caller.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

final class FurnitureArt {
    /**
     * Ids that have artwork here; texture itself never reads this array, so an id missing from it
     * is still drawn by whichever branch its string matches.
     */
    static final String[] IDS = {"runic_stone","rune_iron","rune_life","rune_hunter",
        "home_table","home_bed","home_rug","home_chest","home_lantern",
        "home_valoria_banner","home_frost_statue","home_marsh_planter",
        "home_runic_hearth","home_storm_lamp",
        "trophy_ragor","trophy_gorath","trophy_hydra","trophy_thorgar","trophy_aeral"};
    private static void line(Pixmap p,int x1,int y1,int x2,int y2,int c){p.setColor(c);p.drawLine(x1,y1,x2,y2);}
    private static void tri(Pixmap p,int x1,int y1,int x2,int y2,int x3,int y3,int c){p.setColor(c);p.fillTriangle(x1,y1,x2,y2,x3,y3);}
    /**
     * Fills the ellipse inscribed in the w×h box at (x,y) by testing every pixel's normalised
     * offset from the box centre. With w=h=5 the centre is 2.5, so corner pixel (0,0) gives
     * dx=dy=-1, sum 2, and is skipped, while (2,2) gives 0.04 and is drawn. Cost is w·h tests per
     * call.
     */
    private static void oval(Pixmap p,int x,int y,int w,int h,int c){p.setColor(c);
        for(int j=0;j<h;j++)for(int i=0;i<w;i++){double dx=(i-w/2.0)/(w/2.0),dy=(j-h/2.0)/(h/2.0);if(dx*dx+dy*dy<=1)p.drawPixel(x+i,y+j);}}
    /**
     * Diamond of half-size r centred on (x,y): only the left half takes colour c, the right half
     * is always the same dark blue, and a pale line marks the upper-left edge, so every gem shares
     * one light direction.
     */
    private static void gem(Pixmap p,int x,int y,int r,int c){tri(p,x,y-r,x-r,y,x,y+r,c);tri(p,x,y-r,x+r,y,x,y+r,0x386C91FF);line(p,x,y-r,x-r,y,0xD7FFFFFF);}
    /**
     * Round rivet whose 5×5 oval spans x-2..x+2, so (x,y) is its centre, topped by a 2×2 highlight
     * in its upper left.
     */
    private static void stud(Pixmap p,int x,int y){oval(p,x-2,y-2,5,5,0x67472AFF);r(p,x-1,y-2,2,2,0xFFE2A0FF);}
    private static void r(Pixmap p,int x,int y,int w,int h,int c){p.setColor(c);p.fillRectangle(x,y,w,h);}
    /**
     * Plank panel: base fill, then every 7 rows starting 3 rows down a dark seam with a light line
     * one row below it, plus a knot oval at one third of the width and half the height. For y=23,
     * h=26 the seams fall on rows 26, 33, 40 and 47.
     */
    private static void wood(Pixmap p,int x,int y,int w,int h){
        r(p,x,y,w,h,0x875337FF);for(int j=y+3;j<y+h;j+=7){line(p,x+2,j,x+w-3,j,0x4C302BFF);line(p,x+4,j+1,x+w-5,j+1,0xB77B49FF);}
        oval(p,x+w/3,y+h/2,10,3,0x68412FFF);}
    /**
     * Glyph inside a 5×9 box from (x,y): a 9-pixel stem with a bend from its top out to x+4 and
     * back to row y+5.
     */
    private static void rune(Pixmap p,int x,int y,int c){line(p,x,y,x,y+8,c);line(p,x,y,x+4,y+3,c);line(p,x+4,y+3,x,y+5,c);}
    /**
     * Two tongues in colour c with a fixed pale core in front; tips reach up to 20 pixels above
     * (x,y) and the base lies at y+6..y+8.
     */
    private static void flame(Pixmap p,int x,int y,int c){tri(p,x-9,y+7,x-5,y-13,x+3,y+6,c);tri(p,x-2,y+8,x+7,y-20,x+11,y+8,c);tri(p,x-3,y+8,x+2,y-6,x+6,y+8,0xFFF4BBFF);}
    /**
     * Must run where libGDX can create textures (a current GL context), because new Texture
     * uploads the pixels at once.
     */
    static Texture texture(String id){
        // Colour 0 is fully transparent, so only painted shapes show.
        Pixmap p=new Pixmap(96,96,Pixmap.Format.RGBA8888);p.setColor(0);p.fill();
        // Two half-transparent ovals stacked into a ground shadow that every item gets.
        oval(p,6,76,84,15,0x080B1833);oval(p,15,78,68,10,0x080B1844);
        // runic_stone and any id starting with rune_ skip this chain for the carved stone in the
        // final else; other ids are tested in order below.
        if(!id.equals("runic_stone")&&!id.startsWith("rune_")){
        if(id.equals("home_table")){
            // Legs at x=17 and x=68 are drawn before the top so the top overlaps them.
            for(int x:new int[]{17,68}){r(p,x,48,10,35,0x211D2BFF);r(p,x+2,49,5,31,0x684234FF);r(p,x-2,78,14,5,0xC49A50FF);stud(p,x+5,63);}
            tri(p,9,27,84,24,89,59,0x3B2630FF);r(p,9,39,79,18,0x482C2BFF);wood(p,10,23,76,26);line(p,10,23,85,23,0xFFE2A0FF);
            r(p,10,48,76,4,0xC49A50FF);for(int x:new int[]{15,78}){stud(p,x,44);rune(p,x,29,0xC49A50FF);}
            r(p,34,25,25,20,0x342E48FF);r(p,36,25,21,18,0x773C56FF);line(p,46,27,46,41,0xC49A50FF);gem(p,46,34,4,0xB38AD9FF);
            r(p,64,28,10,9,0x30283AFF);r(p,65,27,7,7,0xC4A473FF);oval(p,66,26,6,3,0xFFE0A0FF);
        } else if(id.equals("home_bed")){
            r(p,15,16,66,67,0x211D2BFF);wood(p,18,14,60,68);tri(p,18,19,48,3,78,19,0x634137FF);line(p,20,18,48,5,0xC49A50FF);line(p,48,5,76,18,0xC49A50FF);gem(p,48,13,5,0x94D6FFFF);
            r(p,24,26,48,49,0x5D4D65FF);r(p,26,27,44,46,0xDEC6A4FF);oval(p,28,25,39,15,0xF8E3BDFF);line(p,32,29,62,29,0xFFFFFFFF);
            r(p,25,42,46,33,0x203951FF);r(p,27,42,8,31,0x446B85FF);r(p,61,43,8,31,0x152639FF);line(p,36,46,38,70,0x527E94FF);line(p,55,43,53,70,0x102B43FF);
            // Four blanket runes at x=30, 40, 50 and 60.
            r(p,25,69,46,5,0xC49A50FF);for(int x=30;x<69;x+=10)rune(p,x,53,0xB4A478FF);
            r(p,19,74,58,9,0x644238FF);line(p,20,74,76,74,0xFFE2A0FF);
            for(int x:new int[]{16,74}){r(p,x,20,6,66,0xC49A50FF);gem(p,x+3,22,4,0x8DCCEFFF);}
        } else if(id.equals("home_rug")){
            // Nested fills shrink inward (outline, gold, red, blue field), each overwriting the
            // centre of the one before.
            r(p,11,13,74,70,0x211D2BFF);r(p,12,12,71,68,0xC49A50FF);r(p,16,16,63,60,0x742C50FF);r(p,21,21,53,50,0x283951FF);
            for(int y=24;y<70;y+=4)line(p,23,y,72,y,0x30445BFF);tri(p,48,25,27,46,48,67,0xC49A50FF);tri(p,48,25,69,46,48,67,0x8F6B40FF);
            tri(p,48,32,34,46,48,60,0x6B3B65FF);tri(p,48,32,62,46,48,60,0x986487FF);gem(p,48,46,8,0x82CFDBFF);
            for(int y=20;y<76;y+=11){rune(p,17,y,0xFFE2A0FF);rune(p,74,y,0xC49A50FF);}
            // Tassels every 5 pixels along the top (rows 7–12) and bottom (rows 80–86).
            for(int x=13;x<84;x+=5){line(p,x,7,x,12,0xD7B676FF);line(p,x,80,x+1,86,0xB48B58FF);}
        } else if(id.equals("home_chest")){
            r(p,12,36,73,45,0x211D2BFF);wood(p,15,41,65,37);oval(p,12,18,72,37,0x402D2FFF);oval(p,15,19,66,31,0xA66E40FF);r(p,15,34,66,15,0x875335FF);
            for(int y=27;y<46;y+=7)line(p,17,y,79,y,0x5B392FFF);line(p,18,23,76,23,0xD2A06AFF);
            for(int x:new int[]{23,66}){r(p,x,24,8,53,0x59483AFF);r(p,x+1,23,4,53,0xC49A50FF);for(int y=29;y<76;y+=13)stud(p,x+3,y);}
            r(p,12,48,72,4,0x211D2BFF);r(p,38,44,21,22,0x211D2BFF);r(p,40,44,17,18,0xC49A50FF);gem(p,48,52,6,0x82E3E8FF);r(p,46,56,4,6,0x211D2BFF);
            for(int x:new int[]{13,75})r(p,x,72,9,9,0xC49A50FF);
        } else if(id.equals("home_lantern")||id.equals("home_storm_lamp")){
            // Both lamps share one frame; storm only switches the glow and glass colours and swaps
            // the flame for a gem with two lightning strokes.
            boolean storm=id.equals("home_storm_lamp");int glow=storm?0x83E7FFFF:0xFFD27BFF;
            oval(p,22,79,53,9,0x211D2BFF);oval(p,26,76,45,8,0xC49A50FF);r(p,44,52,8,26,0x70533DFF);line(p,45,56,45,75,0xFFE2A0FF);
            tri(p,22,28,48,10,74,28,0x211D2BFF);tri(p,26,25,48,12,69,25,0xC49A50FF);line(p,28,24,48,14,0xFFE2A0FF);
            r(p,25,27,46,36,0x211D2BFF);r(p,30,30,36,28,storm?0x28637AFF:0xB06536FF);
            if(storm){gem(p,48,44,12,glow);line(p,40,33,35,43,glow);line(p,59,46,54,55,glow);}else flame(p,47,47,glow);
            for(int x:new int[]{28,44,64}){r(p,x,28,3,34,0xC49A50FF);line(p,x,29,x,59,0xFFE2A0FF);}
            r(p,23,60,50,5,0xC49A50FF);gem(p,48,65,4,glow);oval(p,42,4,12,10,0xC49A50FF);oval(p,45,6,6,6,0x211D2BFF);
        } else if(id.endsWith("banner")||id.equals("trophy_ragor")){
            boolean trophy=id.startsWith("trophy");
            r(p,15,10,67,5,0x211D2BFF);r(p,16,9,64,3,0xC49A50FF);gem(p,14,10,5,0x84C5E5FF);gem(p,81,10,5,0x84C5E5FF);
            int cloth=trophy?0x842F47FF:0x254B78FF;r(p,22,16,53,55,cloth);tri(p,22,70,48,89,75,70,cloth);
            // Folds every 8 pixels, at x=30, 38, 46, 54 and 62.
            r(p,24,16,5,54,0xC49A50FF);r(p,68,16,5,54,0xC49A50FF);for(int x=30;x<68;x+=8)r(p,x,17,3,54,trophy?0x622638FF:0x1B365BFF);
            line(p,24,70,48,87,0xC49A50FF);line(p,48,87,72,70,0xC49A50FF);tri(p,48,30,31,44,48,64,0xC49A50FF);tri(p,48,30,65,44,48,64,0xF2CD7CFF);
            gem(p,48,44,8,trophy?0xE37666FF:0x82D2EFFF);rune(p,44,65,0xFFE2A0FF);
        } else if(id.equals("home_marsh_planter")){
            wood(p,12,58,72,25);tri(p,12,58,7,51,12,81,0x422E31FF);r(p,8,51,79,8,0xC49A50FF);r(p,13,50,68,4,0x332D32FF);
            for(int x:new int[]{16,72}){r(p,x,57,6,25,0xC49A50FF);stud(p,x+3,64);}
            // Seven stems at x=18 to 72 in steps of 9, with heights cycling 28, 35, 42 by i%3;
            // even i (0, 2, 4, 6) get a flower gem, so four of seven bloom.
            for(int i=0;i<7;i++){int x=18+i*9,y=28+(i%3)*7;line(p,x,57,x+3,y,0x537548FF);tri(p,x+2,y+12,x-9,y-3,x+3,y,0x315D50FF);tri(p,x+3,y+4,x+15,y-8,x+8,y+13,0x719964FF);line(p,x+3,y+6,x+12,y-5,0xABC27AFF);if(i%2==0){gem(p,x+3,y-5,5,0xA1D9C7FF);oval(p,x,y-7,3,3,0xF0F5C0FF);}}
        } else if(id.equals("home_runic_hearth")){
            r(p,11,24,74,58,0x211D2BFF);r(p,15,25,66,53,0x4C5365FF);oval(p,22,28,52,58,0x202738FF);r(p,22,54,52,25,0x171C2BFF);
            for(int y=29;y<76;y+=13){line(p,12,y,22,y,0x8490A0FF);line(p,74,y,84,y,0x8490A0FF);}
            r(p,7,20,82,10,0x6F7C8CFF);line(p,9,21,86,21,0xC0C8CAFF);r(p,8,78,80,8,0x788392FF);line(p,10,79,86,79,0xC3BEB2FF);
            // Mantle runes at x=18, 35, 52 and 69.
            for(int x=18;x<80;x+=17)rune(p,x,20,0x87E8F0FF);r(p,29,71,40,5,0x724131FF);
            flame(p,41,64,0xE9743FFF);flame(p,55,61,0xFFB854FF);gem(p,48,13,7,0x8CE7EFFF);
        } else if(id.equals("home_frost_statue")){
            oval(p,19,76,59,13,0x211D2BFF);r(p,21,73,54,10,0x547E9DFF);line(p,23,74,72,74,0xD1FBFFFF);
            // The body is one triangle shaded by a light left face and a dark right face, topped
            // by a large r=17 gem as the head.
            tri(p,29,72,46,32,68,72,0x72B9D3FF);tri(p,29,72,46,32,44,71,0xC6F5F4FF);tri(p,44,71,46,32,58,65,0x4182AAFF);gem(p,47,26,17,0xC7F8FFFF);
            tri(p,30,35,15,17,33,24,0x8EDBE6FF);tri(p,61,35,80,13,64,23,0x548AB4FF);line(p,47,37,47,61,0xE8FFFFFF);gem(p,48,55,7,0xE2FFFFFF);
            for(int x:new int[]{28,65})rune(p,x,75,0xA1F8FFFF);
        } else {
            // Fallback for every id not matched above: the trophies other than trophy_ragor, and
            // any unknown id, get a plinth and a beast head.
            oval(p,16,77,64,12,0x211D2BFF);r(p,20,73,56,10,0x79553FFF);r(p,22,70,52,5,0xC49A50FF);r(p,30,62,36,9,0x453847FF);
            // Head colour: light blue for trophy_aeral, green for trophy_hydra, tan otherwise.
            int fur=id.equals("trophy_aeral")?0x8CD9EDFF:id.equals("trophy_hydra")?0x579B7CFF:0xC5A26BFF;
            if(id.equals("trophy_hydra")){
                // Three heads at x=30, 48 and 66, the middle one 10 pixels lower, each joined by a
                // neck triangle down to (45,66).
                for(int i=0;i<3;i++){int x=30+i*18,y=24+(i%2)*10;tri(p,45,66,x-6,y+4,x+7,y+4,0x35634FFF);oval(p,x-8,y-7,17,20,fur);gem(p,x,y,3,0xFFE2A0FF);}
            }else{tri(p,29,58,32,27,65,27,fur);tri(p,29,58,65,27,68,58,0x8C734FFF);oval(p,32,21,33,29,fur);tri(p,32,32,17,10,23,38,fur);tri(p,63,32,80,10,72,38,fur);
                r(p,35,36,9,5,0x211D2BFF);r(p,53,36,9,5,0x211D2BFF);r(p,37,36,4,2,0xD5F7E9FF);r(p,54,36,4,2,0xD5F7E9FF);tri(p,48,39,42,50,53,50,0xC49A50FF);line(p,38,55,59,55,0x211D2BFF);}
            // Crown spikes start at x=31, 45 and 59.
            if(id.equals("trophy_thorgar")){r(p,29,22,39,6,0xC49A50FF);for(int x=31;x<67;x+=14)tri(p,x,23,x+4,9,x+8,23,0xFFE2A0FF);gem(p,48,23,4,0xE27C83FF);}
            if(id.equals("trophy_aeral")){for(int x:new int[]{22,72}){tri(p,x,56,x-13,30,x+6,41,0x75B6D2FF);line(p,x,54,x-8,34,0xD6F9FFFF);}}
            gem(p,48,77,4,0x98D5E5FF);
        }} else {
            // Glyph colour: green for rune_life, amber for rune_hunter, light blue for runic_stone
            // and every other rune_ id.
            int c=id.equals("rune_life")?0x79E2A2FF:id.equals("rune_hunter")?0xEFBC65FF:0x8BCFEAFF;
            // Three dark triangles give the outline; the inset facets after them get light, mid
            // and dark shades.
            tri(p,16,64,26,22,67,14,0x211D2BFF);tri(p,16,64,67,14,80,64,0x211D2BFF);tri(p,16,64,80,64,48,84,0x211D2BFF);
            tri(p,21,62,29,25,64,19,0x81939AFF);tri(p,21,62,64,19,75,62,0x53616DFF);tri(p,21,62,75,62,48,78,0x37434FFF);
            line(p,30,25,63,19,0xC2C9B4FF);line(p,22,60,30,27,0xA1ABA5FF);line(p,65,59,70,64,0x211D2BFF);line(p,32,62,28,67,0x211D2BFF);line(p,39,27,36,33,0x35404DFF);
            // Each glyph is drawn three times with x shifted by d=-1, 0, 1, making strokes three
            // pixels wide.
            if(id.equals("rune_life")) for(int d=-1;d<=1;d++){line(p,48+d,33,48+d,64,c);line(p,35+d,46,61+d,46,c);}
            else if(id.equals("rune_hunter")) for(int d=-1;d<=1;d++){line(p,36+d,35,60+d,49,c);line(p,60+d,49,36+d,64,c);line(p,38+d,37,38+d,62,c);}
            else for(int d=-1;d<=1;d++){line(p,43+d,32,43+d,66,c);line(p,43+d,32,58+d,44,c);line(p,58+d,44,43+d,53,c);}
            // runic_stone shares the last glyph with rune_iron and adds a violet gem and a small
            // rune.
            if(id.equals("runic_stone")){gem(p,67,26,5,0xBB91D5FF);rune(p,27,42,0xBB91D5FF);}
        }
        // Linear filtering smooths the art when scaled; the Pixmap is disposed once its pixels are
        // in the Texture, and the caller must dispose the returned Texture.
        Texture t=new Texture(p);t.setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);p.dispose();return t;
    }
    private FurnitureArt(){}
}
