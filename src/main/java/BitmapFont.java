import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas's text drawing. No glyph images ship with the game, so the text is drawn with the
 * phone's own fonts. Types: 0 text, 1 menu, 2 bold, 3 subtitle.
 */
public final class BitmapFont {

    // Black reads on the white start-up screens and the blue menus; the menu font is the second
    // player's yellow.
    private static final int[] COLORS = {0x000000, 0xFFE040, 0xFFFFFF, 0xFFFFFF};
    private Font font;
    private int color;

    public BitmapFont(int type) {
        int style = (type == 0) ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
        int size = (type == 0 || type == 3) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        this.color = COLORS[type];
    }

    public final byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    private static String fromBytes(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    // Width of the widest line of the text.
    public final int measureWidth(byte[] bytes) {
        Vector lines = this.split(fromBytes(bytes), Integer.MAX_VALUE);
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            width = Math.max(width, this.font.stringWidth((String) lines.elementAt(i)));
        }
        return width;
    }

    // Number of lines the text takes when wrapped to the width.
    public final int measureHeight(byte[] bytes, int width) {
        return this.split(fromBytes(bytes), width).size();
    }

    public final int getLineHeight() {
        return this.font.getHeight();
    }

    public final int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(this.font);
        g.setColor(this.color);
        g.drawString(text, x, y, anchor);
    }

    // Draws the text wrapped to the width; the anchor places the whole block.
    public final void drawWrapped(Graphics g, String text, int x, int y, int width, int anchor) {
        Vector lines = this.split(text, width);
        int height = lines.size() * this.getLineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        this.drawLines(g, lines, x, y, anchor);
    }

    // Draws the text inside the area, moved up by scrollY pixels; it starts x pixels in, so it
    // wraps that much short of the width.
    public final void drawScrolled(Graphics g, String text, int x, int y, int width, int height, int scrollY, int anchor) {
        g.setClip(x, y, width, height);
        this.drawLines(g, this.split(text, width - x), x, y - scrollY, anchor);
    }

    private void drawLines(Graphics g, Vector lines, int x, int y, int anchor) {
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        for (int i = 0; i < lines.size(); i++) {
            this.drawText(g, (String) lines.elementAt(i), x, y + i * this.getLineHeight(), Graphics.TOP | horizontal);
        }
    }

    // Breaks the text at its newlines, then between words so that no line is wider than width.
    private Vector split(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            String line = "";
            int wordStart = 0;
            while (wordStart < paragraph.length()) {
                int wordEnd = paragraph.indexOf(' ', wordStart);
                if (wordEnd < 0) {
                    wordEnd = paragraph.length();
                }
                String word = paragraph.substring(wordStart, wordEnd);
                String joined = (line.length() == 0) ? word : line + " " + word;
                if (line.length() > 0 && this.font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }
}
