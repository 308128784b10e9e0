/*
 * Draws a string in a font with alignment, padding and an optional background, and keeps a
 * bounding box relative to the draw point. layout measures the text as one line. wrapText splits
 * it into child TextLabels, one per line, stacked vertically around the draw point; paint then
 * draws the background once and delegates to the children. Setters that change geometry rerun
 * layout, which discards the lines and rewraps at the stored width, so a wrap survives later font,
 * align or padding changes.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel implements Paintable {
    /**
     * Vertical offset of this label's line from the draw point, set by the parent when it wraps.
     */
    private int top = 0;
    private static Graphics currentGraphics;
    private String text;
    /**
     * Integer.MAX_VALUE means no wrapping.
     */
    private int wrapWidth;
    private int textWidth;
    private int alignOffsetX;
    private int extraHeight;
    private int[] offset;
    private int baseline;
    private int descent;
    /**
     * x, y, width and height of the box relative to the draw point, padding included.
     */
    private int[] bounds;
    public static Font defaultFont;
    public static int[] defaultColor;
    public static int[] defaultPadding;
    /**
     * 1 ends the text at the draw point, 2 centres it on that point, and any other value starts it
     * there.
     */
    public static int defaultAlign;
    public static int defaultLeading;
    private Font font;
    private int[] color;
    private int align;
    private int lineGap;
    private int[] padding;
    private int[] background;
    /**
     * Null when unwrapped; otherwise one child label per line.
     */
    private Vector lines;
    private int maxWidth;

    static {
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        defaultColor = BaseCanvas.WHITE;
        defaultPadding = new int[]{0, 0, 0, 0};
        defaultAlign = 2;
        defaultLeading = 0;
    }

    public TextLabel(String text) {
        this.wrapWidth = Integer.MAX_VALUE;
        this.textWidth = 0;
        this.alignOffsetX = 0;
        this.extraHeight = 0;
        this.offset = new int[]{0, 0};
        this.baseline = 0;
        this.descent = 0;
        this.bounds = new int[4];
        this.font = defaultFont;
        this.color = defaultColor;
        this.align = defaultAlign;
        this.lineGap = defaultLeading;
        this.padding = defaultPadding;
        this.background = null;
        this.maxWidth = Integer.MAX_VALUE;
        this.text = text;
        // Bounds must be valid before any setter runs.
        this.layout();
    }

    public void setAlign(int align) {
        this.align = align;
        this.layout();
    }

    public void setFont(Font font) {
        this.font = font;
        this.layout();
    }

    public void setText(String text) {
        this.text = text;
        this.layout();
    }

    public void setColor(int[] color) {
        // Changes no geometry, so no layout is needed; the colour is copied to existing lines
        // because they paint themselves.
        this.color = color;
        if (this.lines != null) {
            Enumeration enumeration = this.lines.elements();

            while (enumeration.hasMoreElements()) {
                ((TextLabel) enumeration.nextElement()).setColor(color);
            }
        }

    }

    public void setBackground(int[] background) {
        // The background only fills the bounds and is not passed to the lines, so a wrapped label
        // draws it once.
        this.background = background;
    }

    /**
     * Subtracting baseline places the text baseline at y + top.
     */
    public final boolean paint(Graphics graphics, int x, int y) {
        currentGraphics = graphics;
        if (this.background != null) {
            graphics.setColor(this.background[0], this.background[1], this.background[2]);
            graphics.fillRect(x + this.bounds[0] + this.offset[0], y + this.bounds[1] + this.offset[1], this.bounds[2], this.bounds[3]);
        }

        // Unwrapped labels draw their own text; wrapped ones only draw their lines, each at the
        // same point and offset by its top.
        if (this.lines == null) {
            graphics.setFont(this.font);
            graphics.setColor(this.color[0], this.color[1], this.color[2]);
            graphics.drawString(this.text, x + this.alignOffsetX + this.offset[0], y + this.top + this.offset[1] - this.baseline, Graphics.TOP | Graphics.LEFT);
            return true;
        } else {
            Enumeration enumeration = this.lines.elements();

            while (enumeration.hasMoreElements()) {
                ((TextLabel) enumeration.nextElement()).paint(graphics, x, y);
            }

            return true;
        }
    }

    public int[] getBounds() {
        return this.bounds;
    }

    public void wrapText(int width) {
        // Nonpositive or unlimited widths and empty text leave the label on one line.
        if (width > 0 && width != Integer.MAX_VALUE && !this.text.equals("")) {
            this.wrapWidth = width;
            this.lines = new Vector();
            StringBuffer buffer = new StringBuffer();
            Vector words = new Vector();

            // Split the text into words at spaces
            for (int index = 0; index < this.text.length(); ++index) {
                StringBuffer wordBuffer = new StringBuffer();

                while (index < this.text.length() && this.text.charAt(index) != ' ') {
                    wordBuffer.append(this.text.charAt(index));
                    ++index;
                }

                words.addElement(wordBuffer.toString());
            }

            Enumeration wordEnum = words.elements();
            String word = wordEnum.nextElement().toString();

            while (true) {
                // Greedy fill: a word joins the line if the line plus a space and the word stays
                // narrower than the wrap width, or if the line is still empty, so a word wider
                // than the limit gets a line of its own. Each line therefore begins with a space.
                if (this.font.stringWidth((new StringBuffer()).append(buffer).append(" ").append(word).toString()) < this.wrapWidth || buffer.length() == 0) {
                    buffer.append(' ');
                    buffer.append(word);
                    if (wordEnum.hasMoreElements()) {
                        // A word that is exactly "\n" ends the current line; since words are split
                        // only at spaces, the newline must stand between spaces.
                        for (word = wordEnum.nextElement().toString(); word.equals("\n"); word = wordEnum.nextElement().toString()) {
                            this.lines.addElement(new TextLabel(buffer.toString()));
                            buffer = new StringBuffer();
                            if (!wordEnum.hasMoreElements()) {
                                break;
                            }
                        }

                        if (word != null) {
                            continue;
                        }
                    } else {
                        word = null;
                    }
                }

                this.lines.addElement(new TextLabel(buffer.toString()));
                if (word == null) {
                    break;
                }

                buffer = new StringBuffer();
            }

            // Lines are centred vertically on the draw point: with a line height of 12 and three
            // lines, the tops are −18, −6 and 6.
            int lineHeight = this.baseline + this.descent + this.lineGap;
            int lineTop = 0 - lineHeight * this.lines.size() / 2;
            Enumeration lineEnum = this.lines.elements();

            while (lineEnum.hasMoreElements()) {
                TextLabel line = (TextLabel) lineEnum.nextElement();
                line.setTop(lineTop);
                // Each setter reruns layout on the line, whose own wrap width is unlimited, so
                // lines never wrap again.
                line.setFont(this.font);
                line.setAlign(this.align);
                line.setColor(this.color);
                lineTop += lineHeight;
            }

            // The box uses the wrap width, not the widest line, and is placed by alignment like a
            // single line of that width.
            switch (this.align) {
                case 1:
                    this.bounds[0] = 0 - this.wrapWidth;
                    break;
                case 2:
                    this.bounds[0] = 0 - this.wrapWidth / 2;
                    break;
                default:
                    this.bounds[0] = 0;
            }

            this.bounds[0] -= this.padding[1];
            this.bounds[1] = 0 - lineHeight * this.lines.size() / 2 - this.baseline - this.padding[0];
            this.bounds[2] = this.wrapWidth + this.padding[1] + this.padding[3];
            this.bounds[3] = lineHeight * this.lines.size() + this.padding[0] + this.padding[2];
            this.propagateOffset();
        }
    }

    private void setOffset(int x, int y) {
        this.offset[0] = x;
        this.offset[1] = y;
    }

    public void setTop(int top) {
        this.top = top;
    }

    /**
     * Copies this label's offset into each line, since lines paint with their own offset.
     */
    private void propagateOffset() {
        if (this.lines == null) {
            return;
        }

        Enumeration enumeration = this.lines.elements();

        while (enumeration.hasMoreElements()) {
            TextLabel line = (TextLabel) enumeration.nextElement();
            line.setOffset(this.offset[0], this.offset[1]);
        }
    }

    public void setPadding(int[] padding) {
        this.padding = padding;
        this.layout();
    }

    private void layout() {
        this.textWidth = this.font.stringWidth(this.text);
        int fontHeight = this.font.getHeight();
        this.baseline = this.font.getBaselinePosition();
        this.descent = fontHeight - this.baseline;
        // For centred text the width is rebuilt from the halved offset so the box stays symmetric:
        // a width of 41 gives an offset of −20 and a width of 40.
        switch (this.align) {
            case 1:
                this.alignOffsetX = 0 - this.textWidth;
                break;
            case 2:
                this.alignOffsetX = 0 - this.textWidth / 2;
                this.textWidth = 0 - this.alignOffsetX * 2;
                break;
            default:
                this.alignOffsetX = 0;
        }

        this.bounds[0] = this.alignOffsetX - this.padding[1];
        // The box starts at the top of the glyphs, baseline pixels above the draw point, less the
        // top padding; its text height is the full font height.
        this.bounds[1] = 0 - this.baseline - this.padding[0];
        this.bounds[2] = this.textWidth + this.padding[1] + this.padding[3];
        this.bounds[3] = this.baseline + this.descent + this.padding[0] + this.padding[2];
        // Drops the old lines and re-applies any set wrap width, which replaces the single-line
        // bounds above.
        this.lines = null;
        this.wrapText(this.wrapWidth);
    }
}
