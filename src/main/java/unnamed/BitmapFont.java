package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from a .ssf file: ascent, descent, first character and glyph count, one
 * byte each, then per glyph its advance in pixels and one byte of pixels (leftmost pixel in the
 * high bit) for each of its ascent + descent rows.
 *
 * <p>Anchors are the Graphics ones; text boxes ({@link #drawWrapped}) place each line within their width.
 * Each glyph is drawn in a clip of its own box, whatever the clip was before, and that clip stays set.
 */
public final class BitmapFont {
    public int ascent;
    public int descent;

    private int firstChar;
    private int[] advances;
    private byte[][] rows;
    private int color;

    /** Glyph images, made when a glyph is first needed. */
    private Image[] glyphs;

    /**
     * Reads the font; {@code palette}[0] is the ink colour, null draws white.
     */
    public BitmapFont(byte[] data, int[] palette) {
        this.ascent = data[0];
        this.descent = data[1];
        this.firstChar = data[2] & 0xff;
        int count = data[3] & 0xff;
        int height = this.ascent + this.descent;

        this.advances = new int[count];
        this.rows = new byte[count][height];
        this.glyphs = new Image[count];
        this.color = palette == null ? 0xffffff : palette[0];

        int at = 4;
        for (int i = 0; i < count; i++) {
            this.advances[i] = data[at++];
            System.arraycopy(data, at, this.rows[i], 0, height);
            at += height;
        }
    }

    /**
     * Makes the glyph images of these characters now, ahead of their first draw.
     */
    public void setText(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            glyph(chars[i]);
        }
    }

    /**
     * Draws one line of text at the anchor point.
     */
    public void drawText(Graphics g, char[] chars, int x, int y, int anchor) {
        int width = textWidth(chars);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (this.ascent + this.descent) / 2;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= this.ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.ascent + this.descent;
        }

        for (int i = 0; i < chars.length; i++) {
            g.setClip(x, y, advance(chars[i]), this.ascent + this.descent);
            g.drawImage(glyph(chars[i]), x, y, Graphics.TOP | Graphics.LEFT);
            x += advance(chars[i]);
        }
    }

    /**
     * Wraps the text to {@code width} and draws {@code lineCount} lines from {@code firstLine} on,
     * as many as fit in {@code height}; each line is placed within the width by the horizontal anchor.
     */
    public void drawWrapped(Graphics g, char[] chars, int x, int y, int width, int height, int anchor, int firstLine, int lineCount) {
        char[][] lines = wrapText(chars, width);
        int lineHeight = this.ascent + this.descent;

        if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }

        for (int i = firstLine; i < lines.length && i < firstLine + lineCount && (i - firstLine) * lineHeight < height; i++) {
            drawText(g, lines[i], x, y + (i - firstLine) * lineHeight, anchor);
        }
    }

    /**
     * Breaks the text into lines no wider than {@code width}, at spaces where it can.
     */
    public char[][] wrapText(char[] chars, int width) {
        Vector lines = new Vector();
        int start = 0;

        while (start < chars.length) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            while (end < chars.length && (end == start || lineWidth + advance(chars[end]) <= width)) {
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                lineWidth += advance(chars[end]);
                end++;
            }
            if (end < chars.length && chars[end] != ' ' && lastSpace > start) {
                end = lastSpace;
            }

            char[] line = new char[end - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);

            start = end;
            while (start < chars.length && chars[start] == ' ') {
                start++;
            }
        }

        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private int textWidth(char[] chars) {
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            width += advance(chars[i]);
        }
        return width;
    }

    /** Glyph index of a character; characters the font lacks are drawn as '?'. */
    private int index(char c) {
        int i = c - this.firstChar;
        if (i < 0 || i >= this.advances.length) {
            i = '?' - this.firstChar;
        }
        return i;
    }

    private int advance(char c) {
        return this.advances[index(c)];
    }

    private Image glyph(char c) {
        int i = index(c);
        if (this.glyphs[i] == null) {
            int width = this.advances[i];
            int height = this.rows[i].length;
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if ((this.rows[i][y] << x & 0x80) != 0) {
                        argb[y * width + x] = 0xff000000 | this.color;
                    }
                }
            }
            this.glyphs[i] = Image.createRGBImage(argb, width, height, true);
        }
        return this.glyphs[i];
    }
}
