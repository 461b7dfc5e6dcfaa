/*
 * Draws a string as a row of tiny bitmap glyphs on a red-filled panel. setText copies the
 * characters into a buffer and asks for a repaint. paintComponent then walks the buffer and hands
 * each character to fontify. fontify maps the character through getFontOffset to one 30-cell slice
 * of the table that makeFont builds in the constructor, and plots one pixel in the foreground
 * colour for each nonzero cell. Only uppercase letters and digits get their own slice; every other
 * character shares one slot.
 */
package lanvalia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

public
class JCustomLabel extends JPanel {

  /**
   * Text buffer. Only the first len entries are drawn, so characters left over from a longer
   * earlier string are ignored. It starts with room for 100 and never shrinks.
   */
  char [] chars = new char[100];
  int len;
  /**
   * Colour of glyph pixels, set only through setForeground; the panel's inherited foreground
   * property plays no part in drawing.
   */
  Color fg;
  /**
   * Glyph table from makeFont: 30 cells per glyph, with glyph k at indices 30k to 30k+29.
   */
  char [] font;

  public
  JCustomLabel() {

    // Built once per label and kept for its lifetime; fontify indexes straight into it.
    font = makeFont();
    setOpaque(false);

  }

  /**
   * Maps a character to its glyph slot: 'A'..'Z' give 0..25 and '0'..'9' give 27..36 (for example
   * '5' gives 5+27 = 32, which reads cells 960..989). Every other character, including lowercase,
   * space and the null char, falls back to 26. The result is always 0..36, so 30*offset+29 stays
   * below the table's 1110 cells.
   */
  public
  int getFontOffset(char c) {

    if (c == (char) 0) return 26;

    // The bounds are exclusive around the uppercase block, so '@' and '[' themselves fall through
    // to the fallback.
    if ((c > '@') && (c < '[')) {
      return c - 'A';
    }

    if ((c > '/') && (c < ':')) {
      return c - '0' + 27;
    }

    if (c == ' ') return 26;

    return 26;
  }

  /**
   * Plots one glyph as a pixel grid 6 wide and 5 tall, with its top-left pixel at (x+1, y). Cells
   * are read row by row, and zero cells are left untouched, so whatever was painted underneath
   * shows through.
   */
  public
  void fontify(Graphics g, int x, int y, char c) {

    int offset = getFontOffset(c) ;

    for (int si = 0; si < 30; si++) {

      // x is advanced before plotting, so the first row covers x+1..x+6. At every sixth cell the
      // row wraps: y moves down and x is pulled back by 5. For example, after si=5 x is x+6, and
      // at si=6 it returns to x+1 on the next row.
      if (((si % 6) == 0) && (si != 0)) { y++; x -= 5; } else { x++; }
      // Adding 30*offset selects the glyph's slice; for example 'C' has offset 2 and reads cells
      // 60..89.
      if (font[si + (30 * offset)] != 0) {
        // The colour is set only for lit cells, so blank cells make no Graphics calls.
        g.setColor(fg);
        g.fillRect(x, y, 1, 1);
      }
    }
  }

  /**
   * After the normal Swing painting, fills the label's full width and height with solid red, then
   * draws each of the first len characters from the top edge.
   */
  public
  void paintComponent(Graphics g) {

    super.paintComponent(g);

    // Only width and height are used; the fill starts at 0,0 because painting happens in the
    // component's own coordinates.
    Rectangle r = getBounds();

    g.setColor(new Color(255,0,0));
    g.fillRect(0, 0, r.width, r.height);

    for (int i = 0; i < len; i++) {
      // Each glyph advances 6 pixels, the same as its grid width, so character i covers columns
      // 6i+1..6i+6 and neighbouring glyphs touch with no gap column.
      fontify(g, i * 6, 0, chars[i]); 
    }

  }

  /**
   * Replaces the JComponent version without calling it, so only fg changes and no repaint is
   * requested; the new colour shows on the next paint, such as the one setText schedules.
   */
  public
  void setForeground(Color c) {
    fg = c;
  }

  /**
   * Copies s into the buffer, records len and schedules a repaint. When s is longer than the
   * buffer, the buffer grows to exactly s.length(); a 120-char string, for example, replaces the
   * 100-slot array with 120 slots. A later, shorter string reuses the larger buffer, and len alone
   * limits drawing. s must not be null, since its length is read at once.
   */
  public
  void setText(String s) {
    if (s.length() > chars.length) chars = new char[s.length()];
    s.getChars(0, s.length(), chars, 0);
    len = s.length();
    repaint();
  }

  /**
   * Inner helper for a single character cell: a 5 by 7 box and a few red strokes drawn from its
   * own origin.
   */
  protected
  class Character {

    public Rectangle getBoundingBox() {
      // The width-and-height constructor places the box at 0,0.
      return new Rectangle(5, 7);
    }

    public void paintComponent(Graphics g) {

      g.setColor(new Color(255,0,0));
      g.drawLine(0, 0, 0, 6);
      g.drawLine(1, 7, 4, 7);
      g.drawLine(2, 4, 4, 4);

    }

  }

  /**
   * Builds the glyph table of 1110 cells, which is 37 glyphs of 30 cells and matches the 0..36
   * range from getFontOffset. Java zero-fills a new char array, so only lit cells are assigned and
   * all others stay blank. Within a slice, cell si sits at column si % 6 and row si / 6, as
   * fontify reads them. Each call returns a new array.
   */
  public
  char [] makeFont() {

    char [] font = new char[1110];

    // Glyph k starts at index 30k. The assignments run through the letter slices, then the
    // fallback slot 26 at 780..809, then the digit slices from 810 to 1109.
    font[0] = 1;       font[1] = 1;       font[2] = 1;       font[3] = 1;
    font[4] = 1;                          font[6] = 1;       font[10] = 1;
    font[12] = 1;      font[13] = 1;      font[14] = 1;      font[15] = 1;
    font[16] = 1;                         font[18] = 1;      font[22] = 1;
    font[24] = 1;                         font[28] = 1;      font[30] = 1;
    font[31] = 1;      font[32] = 1;      font[33] = 1;                    
    font[36] = 1;                         font[40] = 1;      font[42] = 1;
    font[43] = 1;      font[44] = 1;      font[45] = 1;
    font[48] = 1;                         font[52] = 1;      font[54] = 1;
    font[55] = 1;      font[56] = 1;      font[57] = 1;
    font[61] = 1;      font[62] = 1;      font[63] = 1;      font[64] = 1;
                       font[66] = 1;
    font[72] = 1;
    font[78] = 1;
    font[85] = 1;      font[86] = 1;      font[87] = 1;      font[88] = 1;
                       font[90] = 1;      font[91] = 1;      font[92] = 1;
    font[93] = 1;
    font[96] = 1;                         font[100] = 1;     
    font[102] = 1;                        font[106] = 1;     
    font[108] = 1;                        font[112] = 1;
    font[114] = 1;     font[115] = 1;     font[116] = 1;     font[117] = 1;
    font[120] = 1;     font[121] = 1;     font[122] = 1;     font[123] = 1;
    font[124] = 1;                        font[126] = 1;    
    font[132] = 1;     font[133] = 1;     font[134] = 1;    
                       font[138] = 1;
    font[144] = 1;     font[145] = 1;     font[146] = 1;     font[147] = 1;
    font[148] = 1;                        font[150] = 1;    
    font[151] = 1;     font[152] = 1;     font[153] = 1;     font[154] = 1;
                       font[156] = 1;
    font[162] = 1;     font[163] = 1;     font[164] = 1;    
                       font[168] = 1;
    font[174] = 1;
    font[180] = 1;     font[181] = 1;     font[182] = 1;     font[183] = 1;
    font[184] = 1;                        font[186] = 1;    
    font[192] = 1;    
                       font[195] = 1;     font[196] = 1;    
                       font[198] = 1;     
    font[202] = 1;                        font[204] = 1;    
    font[205] = 1;     font[206] = 1;     font[207] = 1;     font[208] = 1;
                       font[210] = 1;    
    font[214] = 1;                        font[216] = 1;    
    font[220] = 1;                        font[222] = 1;    
    font[223] = 1;     font[224] = 1;     font[225] = 1;     font[226] = 1;
                       font[228] = 1;    
    font[232] = 1;                        font[234] = 1;    
    font[238] = 1;                        
                       font[241] = 1;     font[242] = 1;     font[243] = 1;
    font[248] = 1;
    font[254] = 1;
    font[260] = 1;                        
    font[265] = 1;     font[266] = 1;     font[267] = 1;
                       font[270] = 1;     font[271] = 1;     font[272] = 1;
    font[273] = 1;     font[274] = 1;
    font[280] = 1;
    font[286] = 1;                        
                       font[288] = 1;                        
    font[292] = 1;
    font[295] = 1;     font[296] = 1;     font[297] = 1;
                       font[300] = 1;
    font[304] = 1;                        font[306] = 1;    
    font[309] = 1;                        
    font[312] = 1;     font[313] = 1;     font[314] = 1;
                       font[318] = 1;
    font[321] = 1;                        
    font[324] = 1;                        
    font[328] = 1;                        font[330] = 1;    
    font[336] = 1;                        
    font[342] = 1;                        
    font[348] = 1;                        
    font[354] = 1;     font[355] = 1;     font[356] = 1;     font[357] = 1;
    font[358] = 1;                        font[360] = 1;    
    font[364] = 1;                        font[366] = 1;     font[367] = 1;
                       font[369] = 1;     font[370] = 1;    
    font[372] = 1;                        font[374] = 1;    
    font[376] = 1;                        font[378] = 1;    
    font[382] = 1;                        font[384] = 1;    
                       font[388] = 1;     font[390] = 1;    
    font[394] = 1;     font[396] = 1;     font[397] = 1;
                       font[400] = 1;     font[402] = 1;    
    font[404] = 1;                        font[406] = 1;    
    font[408] = 1;
                       font[411] = 1;     font[412] = 1;    
                       font[414] = 1;    
    font[418] = 1;
    font[421] = 1;     font[422] = 1;     font[423] = 1;    
    font[426] = 1;
    font[430] = 1;                        font[432] = 1;    
    font[436] = 1;                        font[438] = 1;    
    font[442] = 1;
    font[445] = 1;     font[446] = 1;     font[447] = 1;    
    font[450] = 1;     font[451] = 1;     font[452] = 1;
    font[453] = 1;
    font[456] = 1;
    font[460] = 1;                        font[462] = 1;
    font[463] = 1;     font[464] = 1;     font[465] = 1;
    font[468] = 1;
    font[474] = 1;
    
                       font[481] = 1;     font[482] = 1;
    font[483] = 1;
    font[486] = 1;
    font[490] = 1;                        font[492] = 1;
    font[496] = 1;                        font[498] = 1;
    font[501] = 1;
    font[505] = 1;     font[506] = 1;
                       font[508] = 1;     font[510] = 1;
    font[511] = 1;     font[512] = 1;     font[513] = 1;
    font[516] = 1;
    font[520] = 1;                        font[522] = 1;
    font[523] = 1;     font[524] = 1;     font[525] = 1;
    font[528] = 1;
                       font[531] = 1;
    font[534] = 1;     
    font[538] = 1;
    font[541] = 1;     font[542] = 1;     font[543] = 1;
    font[544] = 1;
    font[546] = 1;
    font[553] = 1;     font[554] = 1;     font[555] = 1;
    font[562] = 1;
    font[564] = 1;     font[565] = 1;     font[566] = 1;
    font[567] = 1;
    font[570] = 1;     font[571] = 1;     font[572] = 1;
    font[573] = 1;     font[574] = 1;
    font[578] = 1;
    font[584] = 1;
    font[590] = 1;
    font[596] = 1;
    font[600] = 1;
    font[604] = 1;
    font[606] = 1;
    font[610] = 1;
    font[612] = 1;
    font[616] = 1;
    font[618] = 1;
    font[622] = 1;
    font[625] = 1;     font[626] = 1;     font[627] = 1;
    font[630] = 1;
    font[634] = 1;
    font[636] = 1;
    font[640] = 1;
    font[642] = 1;
    font[646] = 1;
    font[649] = 1;
    font[651] = 1;
    font[656] = 1;
    font[660] = 1;
    font[664] = 1;
    font[666] = 1;
    font[670] = 1;
    font[672] = 1;
    font[676] = 1;
    font[678] = 1;
    font[680] = 1;
    font[682] = 1;
    font[685] = 1;
    font[687] = 1;
    font[690] = 1;
    font[694] = 1;
    font[697] = 1;
    font[699] = 1;
    font[704] = 1;
                       font[709] = 1;
    font[711] = 1;
    font[714] = 1;
    font[718] = 1;
    font[720] = 1;
    font[724] = 1;
    font[727] = 1;
    font[729] = 1;
    font[734] = 1;
    font[740] = 1;
    font[746] = 1;
    font[750] = 1;     font[751] = 1;     font[752] = 1;     font[753] = 1;
    font[754] = 1;
    font[759] = 1;
    font[764] = 1;
    font[769] = 1;
    font[774] = 1;     font[775] = 1;     font[776] = 1;
    font[777] = 1;     font[778] = 1;
    // 810 is 30*27, the first cell of the slice that '0' maps to.
    font[810] = 1;     font[811] = 1;     font[812] = 1;     font[813] = 1;
    font[814] = 1;                        font[816] = 1;
    font[820] = 1;                        font[822] = 1;
    font[826] = 1;                        font[828] = 1;
    font[832] = 1;                        font[834] = 1;
    font[835] = 1;     font[836] = 1;     font[837] = 1;     font[838] = 1;
                       font[842] = 1;
    font[846] = 1;     font[847] = 1;     font[848] = 1;
    font[854] = 1;
    font[860] = 1;
    font[864] = 1;     font[865] = 1;     font[866] = 1;     font[867] = 1;
    font[868] = 1;                        font[870] = 1;     
    font[871] = 1;     font[872] = 1;     font[873] = 1;
    font[880] = 1;
                       font[883] = 1;     font[884] = 1;     font[885] = 1;
                                          font[888] = 1;
    font[894] = 1;     font[895] = 1;     font[896] = 1;     font[897] = 1;
    font[898] = 1;                        font[900] = 1;
    font[901] = 1;     font[902] = 1;     font[903] = 1;
    font[910] = 1;
                       font[914] = 1;     font[915] = 1;     font[916] = 1;
    font[922] = 1;
    font[924] = 1;     font[925] = 1;     font[926] = 1;     font[927] = 1;
                       font[930] = 1;
    font[934] = 1;                        font[936] = 1;
    font[940] = 1;                        font[942] = 1;
    font[943] = 1;     font[944] = 1;     font[945] = 1;     font[946] = 1;
                       font[952] = 1;
    font[958] = 1;
    font[960] = 1;     font[961] = 1;     font[962] = 1;
    font[963] = 1;     font[964] = 1;
    font[966] = 1;                        font[972] = 1;     font[973] = 1;
    font[974] = 1;     font[975] = 1;
    font[982] = 1;                        font[984] = 1;
    font[985] = 1;     font[986] = 1;     font[987] = 1;
    font[991] = 1;                        font[992] = 1;
    font[993] = 1;     font[994] = 1;
    font[996] = 1;
    font[1002] = 1;    font[1003] = 1;    font[1004] = 1;    font[1005] = 1;
    font[1008] = 1;
    font[1012] = 1;    font[1015] = 1;    font[1016] = 1;    font[1017] = 1;
    font[1020] = 1;    font[1021] = 1;    font[1022] = 1;    font[1023] = 1;
    font[1024] = 1;
    font[1030] = 1;
    font[1035] = 1;
    font[1040] = 1;
    font[1045] = 1;
    font[1051] = 1;    font[1052] = 1;    font[1053] = 1;
    font[1056] = 1;
    font[1060] = 1;
    font[1063] = 1;    font[1064] = 1;    font[1065] = 1;
    font[1068] = 1;
    font[1072] = 1;
    font[1075] = 1;    font[1076] = 1;    font[1077] = 1;
    font[1081] = 1;    font[1082] = 1;    font[1083] = 1;
    font[1086] = 1;
    font[1090] = 1;
    font[1093] = 1;    font[1094] = 1;    font[1095] = 1;    font[1096] = 1;
    font[1102] = 1;
    font[1104] = 1;    font[1105] = 1;    font[1106] = 1;    font[1107] = 1;


    // The constructor stores this result in the font field.
    return font;
  }




}
