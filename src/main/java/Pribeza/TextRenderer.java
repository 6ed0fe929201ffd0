package Pribeza;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws byte-coded text into a fresh Image held in buffer. Callers set width, height, backColor
 * and RTL before each drawText, and the image may grow taller than height as lines or icons are
 * added.
 */
final class TextRenderer {
    Image[]      glyphs;
    Image        buffer;
    Font         font;
    StringBuffer wordBuffer;
    Graphics     g;
    int          backColor    = 0xFFFFFF;
    /* Width of the drawing area */
    short        width;
    /* Height of the drawing area */
    short        height;
    /* usable width of a line */
    short        fill_width;
    /* current y for drawing a line */
    short        linePosition;  
    /* maximum number of bytes drawPage renders before finishing the last word */
    short        maxPageLength = 200;
    /* distance between two lines */
    byte         spaceBetweenLines;
    /* x translation of the drawing area */
    byte         lineRightOffset ;
    /* y translation of the drawing area */
    byte         marginToBottom   = 0;
    byte         pixelBetweenWords = 3;
    byte         lineHeight = 16;
    /* y-offset of the font text within a line, and of the 16 pixel glyphs */
    byte         y_offset,y_offset1;
    /* true: text runs from right to left */
    boolean      RTL = true;
    /* widths of the glyph images */
    byte[]       glyph_width;
    /* widths of the ASCII characters 32..126 in the font */
    byte[]       char_width;
    /* extra y-offset of the glyph being drawn */
    byte         y_offset_seprator;

    public TextRenderer(){

        // The strict comparison below keeps the smaller size on ties.
        int[] candidates = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

        // choose the font size whose height is closest to lineHeight
        byte tmp = Byte.MAX_VALUE;
        byte indx = 0;
        for (byte i = 0; i < 3; i++) {
            byte current = (byte)Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, candidates[i]).getHeight();
            if (tmp > Math.abs(current-lineHeight)) {
                tmp = (byte)Math.abs(current-lineHeight);
                indx = i;
            }
        }    

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, candidates[(int)indx]);


        wordBuffer   = new StringBuffer(20);
        // Line height is raised to the font height when that is larger, and never lowered below
        // the initial 16.
        spaceBetweenLines = lineHeight
            = (byte)Math.max(font.getHeight(), lineHeight);

        y_offset = (byte)font.getHeight();


        // Centres the font text and the 16-pixel glyphs vertically in a line. Example: a font 13
        // high with lineHeight 16 gives y_offset 1 and y_offset1 0; a font 20 high gives
        // lineHeight 20, y_offset 0 and y_offset1 2.
        if (y_offset > 16) {
            y_offset1 = (byte)((y_offset-16)/2);
            y_offset  = (byte)((lineHeight-y_offset)/2);
            y_offset1 = (byte)(y_offset+y_offset1);
            return;
        }
        y_offset = (byte)((16-y_offset)/2);
        y_offset1 = (byte)((lineHeight-16)/2);
        y_offset  = (byte)(y_offset+y_offset1);
    }

    public final int loadGlyphs(){

        // There are 94 glyphs: the codes map to indexes 0 to 92, and index 93 is the mark drawn
        // with codes above 82.
        glyphs = new Image[94];
        glyph_width = new byte[94];

        // PNG signature and the start of the IHDR chunk shared by every glyph
        byte[] IHDRs = {(byte)0x89, 0x50,0x4e,0x47,0xd,0xa,0x1a,0xa,0x0,0x0,0x0,0xd,0x49,0x48,0x44,0x52,0x0,0x0,0x0};
        // IEND chunk closing every glyph
        byte[] Endingbytes = {0x0,0x0,0x0,0x0,0x49,0x45,0x4e,0x44,(byte)0xae,0x42,0x60,(byte)0x82};

        int avg_width=0;

        try {
            // the glyph image bodies, one after another
            InputStream glyphStream = this.getClass().getResourceAsStream("e.chs");
            // the byte length of each glyph body, stored at offset 117
            InputStream lengthStream = this.getClass().getResourceAsStream("b.png");
            lengthStream.skip(117L);
            lengthStream.read(glyph_width);

            // Each image is 19 header bytes, then the body, then 12 closing bytes, so a body must
            // be at most 169 bytes to fit this buffer.
            byte[] ci = new byte[200];
            for(byte i = 0; i < 94; i++) {

                // The lengths are unsigned bytes; a stored -100 means 156.
                glyphStream.read(ci, 19, (glyph_width[i] < 0) ? glyph_width[i]+256 : glyph_width[i]);

                // complete the glyph body to a PNG image
                System.arraycopy(IHDRs, 0, ci, 0, 19);
                System.arraycopy(Endingbytes, 0, ci, ((glyph_width[i]< 0)? (int) (glyph_width[i]+256) : (int) glyph_width[i]) + 19, 12);
                glyphs[i] = Image.createImage(ci, 0, ((glyph_width[i]< 0)? (int) (glyph_width[i]+256) : (int) glyph_width[i]) + 31);
                // The length entry is overwritten with the glyph's pixel width once its image is
                // built; from here on glyph_width holds widths.
                glyph_width[i] = (byte)glyphs[i].getWidth();

                avg_width += glyph_width[i];
            }

        }
        catch(Exception e) {
            // On any failure 10 is returned as the average width, and char_width stays unset.
            return 10;
        }

        // widths of the ASCII characters; index 0 is the space 0x20
        char_width = new byte[95];
        for(byte i = 32; i < 127; i++) {
            char_width[i-32] = (byte)font.charWidth((char)i);
            avg_width += char_width[i-32];
        }

        return avg_width/178;
    }

    /**
     * Renders a page: skips the partial word at the start and extends the
     * end past maxPageLength bytes until the last word is complete.
     */
    final void drawPage(byte b[],short len) {

        // Example: a 250-byte chunk with maxPageLength 200 is drawn from just after its first
        // break byte up to the first break at or after byte 200. When maxPageLength equals
        // pageSize, the word cut at the start was already finished at the end of the previous
        // page.
        short plen = 0;
        short total = len;
        if (len > maxPageLength) len = maxPageLength;
        // find the first word break
        while ((plen < len) && b[(int)plen] != -32 && b[(int)plen] != -31 && b[(int)plen] != -13) plen++;
        // The +1 skips the break byte itself.
        short begin = (short)(plen+1);
        // finish the last word
        while ((len < total) && b[(int)len] != -32 && b[(int)len] != -31 && b[(int)len] != -13) len++;

        drawText(b, begin,(short)(len-begin));
    }

    /**
     * Renders len bytes of text starting at start into buffer.
     * Codes from -10 up are glyph indices, lower codes are negated ASCII
     * characters or controls: -13 new line, -15 inline image, -31 word
     * break, -32 space.
     */
    final void drawText(byte text[], short start, short len) {

        short pcode;
        short fill;

        linePosition = (short)marginToBottom;

        // remove any chunk that is already referenced
        buffer = null;
        // A new image is made on every call, so buffers handed to screens earlier are left
        // untouched.
        buffer = Image.createImage(width, height);
        g = buffer.getGraphics();

        // Null text yields the new, unpainted image.
        if (text == null) return;

        g.setFont(font);
        g.setColor(backColor);

        g.fillRect(0,0,width,height);


        g.translate(lineRightOffset, marginToBottom);

        // Drawing treats the last pixel row and column as bounds. Both are restored at the end,
        // and newLine and drawIcon add 1 back when they allocate; an exception in between leaves
        // them one smaller.
        width--; height--;

        fill_width = (short)(width - 2* lineRightOffset);

        g.setColor(0);

        wordBuffer.delete(0, wordBuffer.length());

        fill     = fill_width;
        byte markWidth = (byte)glyphs[93].getWidth();
        short end = (short)(len + start);

        for (short k = start; k < end; k++) {

            // Codes from -10 up select glyphs. A code c up to 82 uses glyph c+10, and a code above
            // 82 uses glyph c-35 plus the mark, e.g. 90 gives glyph 55.
            if ((pcode = (short)text[(int)k]) >= -10) {

                // codes above 82 get the mark glyph drawn with them
                boolean withMark = pcode > 82;
                short glyphWidth = withMark ? glyph_width[pcode - 35] : glyph_width[pcode + 10];

                // Only base glyphs (codes above -2) wrap; marks -10 to -2 stay on the line of the
                // letter they sit on.
                if (fill - glyphWidth < 0 && pcode > -2) {
                    fill = fill_width;
                    newLine();
                }

                // codes -10..-2 are marks placed over the previous letter
                if (pcode > -2) y_offset_seprator = 4;
                else            y_offset_seprator = (byte)((pcode > -8 && k != 0 && text[(int)(k-1)] != -9) ? 2 : 0);

                if (withMark)
                    g.drawImage(glyphs[93], fill - markWidth, linePosition+y_offset1+4, Graphics.LEFT|Graphics.TOP);

                // In RTL, marks do not move the pen, so they land at the previous letter's x.
                if (RTL && pcode > -2) fill -= glyphWidth;

                g.drawImage(withMark ? glyphs[pcode - 35] : glyphs[pcode + 10],
                        RTL ? (int)fill : fill_width - fill,
                        linePosition+y_offset1+y_offset_seprator, Graphics.LEFT|Graphics.TOP);

                if (!RTL) fill -= glyphWidth;
            } else {

                switch (pcode) {
                case -32: {
                    // space between words
                    if ((fill -= pixelBetweenWords) < 0) {
                        fill = fill_width;
                        newLine();
                    }
                    // move the following word to the next line if it does not fit
                    short next = (short)(k+1);
                    // Looks ahead at the next glyph word, summing the widths of base glyphs only.
                    // The word wraps only if it fits on an empty line, so an overlong word starts
                    // on the current one.
                    if (next >= end) break;
                    short wordWidth = 0;
                    if (text[(int)next] >= -10) {
                        for (; next < end && text[(int)next] >= -10; next++) {
                            if (text[(int)next] >= -1)
                                wordWidth += text[(int)next] < 83 ? glyph_width[text[(int)next]+10] : glyph_width[text[(int)next]-35];
                        }
                        if (fill - wordWidth < 0 && wordWidth < fill_width) {
                            fill = fill_width;
                            newLine();
                        }
                    }
                    break;
                }
                case -31: {
                    // word break without space: move the following word
                    // to the next line if it does not fit
                    short next = (short)(k+1);
                    // Same look-ahead as for a space, but without the word gap.
                    if (next >= end) break;
                    short wordWidth = 0;
                    if (text[(int)next] >= -10) {
                        for (; next < end && text[(int)next] >= -10; next++) {
                            if (text[(int)next] >= -1)
                                wordWidth += text[(int)next] < 83 ? glyph_width[text[(int)next]+10] : glyph_width[text[(int)next]-35];
                        }
                        if (fill - wordWidth < 0 && wordWidth < fill_width) {
                            fill = fill_width;
                            newLine();
                        }
                    }
                    break;
                }
                case -15:
                    // the next byte names the image to draw
                    k++;
                    // The byte after -15 is consumed as the image number.
                    drawIcon(text[(int)k]);
                    break;
                case -13:
                    newLine();
                    fill = fill_width;
                    break;
                default: {
                    // a run of ASCII characters, stored negated
                    wordBuffer.append((char)(text[k] * -1));
                    // ASCII is stored negated, e.g. 'A' (65) as -65. The run continues through
                    // spaces and stops at glyph codes and at the -13, -15 and -31 controls.
                    short breakIndex = 0;
                    short breakWidth;
                    short wordWidth = breakWidth = char_width[text[k] * -1 - 32];
                    for (; k+1 < end && text[(int)(k+1)] < -10 && text[(int)(k+1)] != -13 && text[(int)(k+1)] != -15 && text[(int)(k+1)] != -31; k++) {
                        wordWidth += char_width[text[k+1] * -1 - 32];
                        wordBuffer.append((char)(text[k+1] * -1));
                        // Greedy fit: breakIndex is the buffer length just after the last space
                        // that still fits on this line.
                        if (fill - wordWidth > 0) {
                            // remember the last space that still fits
                            if (text[(int)(k+1)] == -32) {
                                breakIndex = (short)wordBuffer.length();
                                breakWidth = wordWidth;
                            }
                        } else if (breakIndex != 0) {
                            // draw up to the last space, carry the rest over
                            String wordRead = wordBuffer.toString();
                            if (RTL) fill -= breakWidth;
                            g.drawSubstring(wordRead, 0, breakIndex,
                                    RTL ? (int)fill : fill_width - fill,
                                    linePosition+y_offset, Graphics.LEFT|Graphics.TOP);
                            wordBuffer.delete(0, breakIndex);
                            breakIndex = 0;
                            wordWidth -= breakWidth;
                            breakWidth = 0;
                            fill = fill_width;
                            newLine();
                        } else if (fill < fill_width) {
                            fill = fill_width;
                            newLine();
                        } else {
                            // a word wider than a line is cut before its last character
                            String wordRead = wordBuffer.toString();
                            // A word wider than an empty line is drawn at x 0 without its last
                            // character, which is kept to start the next line.
                            g.drawSubstring(wordRead, 0, wordRead.length() - 1, 0,
                                    linePosition+y_offset, Graphics.LEFT|Graphics.TOP);
                            wordBuffer.delete(0, wordRead.length() - 1);
                            breakIndex = 0;
                            breakWidth = 0;
                            wordWidth = char_width[text[k+1] * -1 - 32];
                            fill = fill_width;
                            newLine();
                        }
                    }

                    String wordRead = wordBuffer.toString();
                    wordBuffer.delete(0, wordBuffer.length());
                    // Final placement uses the font's measured width, not the summed character
                    // widths.
                    short stringWidth = (short)font.stringWidth(wordRead);

                    if (fill - stringWidth < 0) {
                        fill = fill_width;
                        newLine();
                    }

                    if (RTL) fill -= stringWidth;

                    g.drawString(wordRead, 
                            RTL ? (int)fill : fill_width - fill, 
                            linePosition+y_offset,  Graphics.LEFT|Graphics.TOP);

                    if (!RTL) fill -= stringWidth;
                    break;
                }
                }
            }
        }

        g = null;
        width++;
        height++;
    }


    /** 
     * Loads the numbered png from the resources and draws it centred below
     * the current line, growing the buffer image by its height.
     * @param imageName number of the image resource
     */
    private void drawIcon(byte imageName) {
        byte[] content = loadResource(imageName);
        if (content == null) return;

        Image rc = Image.createImage(content,0, content.length);
        if (rc == null) return;

        // The image grows by the icon height and the old content is copied over. The +1 makes up
        // for width and height being one smaller during drawText.
        short newHeight = (short) (height + rc.getHeight());
        Image newImage = Image.createImage(width+1, newHeight+1);
        g = newImage.getGraphics();
        g.setColor(backColor);
        g.fillRect(0, 0, width+1, newHeight+1);
        g.drawImage(buffer, 0, 0, Graphics.LEFT|Graphics.TOP); 

        int x = (width - rc.getWidth()) /2;
        g.drawImage(rc, x, linePosition, Graphics.LEFT|Graphics.TOP); 
        height = newHeight;

        buffer = null;
        buffer = newImage;
        // A new Graphics has none of the old state, so translation, colour and font are set again.
        g.translate(lineRightOffset, marginToBottom);
        g.setColor(0);
        g.setFont(font); 

        linePosition += rc.getHeight();
    }

    /* moves to the next line, growing the buffer image when needed */
    private void newLine() {
        linePosition+= spaceBetweenLines;            
        // Grows the image by one line as soon as the next line would reach the bottom, so a long
        // text yields a taller image than requested.
        if (linePosition + spaceBetweenLines >= height)  {
            short newHeight = (short) (height + spaceBetweenLines);
            Image newImage = Image.createImage(width+1, newHeight+1);
            g = newImage.getGraphics();
            g.setColor(backColor);
            g.fillRect(0, 0, width+1, newHeight+1);
            g.drawImage(buffer, 0, 0, Graphics.LEFT|Graphics.TOP); 
            height = newHeight;

            buffer = null;
            buffer = newImage;
            g.translate(lineRightOffset, marginToBottom);
            g.setColor(0);
            g.setFont(font); 
        }
    }

    /**
     * Reads the resource "<file_name>.png" completely.
     * @param file_name number of the resource
     * @return the resource bytes, or null if it is missing or cannot be read
     */
    private byte[] loadResource(byte file_name) {

        InputStream inputstream = null;
        byte[] fileContent      = null;

        // The resource name comes from the byte value, e.g. 7 gives 7.png.
        String resourceName = String.valueOf(file_name) + ".png";
        inputstream = this.getClass().getResourceAsStream(resourceName);


        if(inputstream == null)
            return null;

        try {
            // create a buffer of the suitable length
            int available = inputstream.available();
            fileContent = new byte[available];

            // read the whole file at once from the stream into the fileContent buffer
            inputstream.read(fileContent, 0, available);
        } catch(IOException io) {
            return null;
        }

        return fileContent;
    }
}
