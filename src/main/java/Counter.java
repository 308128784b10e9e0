import javax.microedition.lcdui.Graphics;

/**
 * A number drawn with digit frames, frame i showing digit i.
 */
public class Counter extends Widget {
    private int digits;
    private int value;
    private int align;
    private int vAlign;
    private int wrap;
    private int columns = 1;
    private int spacing;

    public Counter(int x, int y, int digits, Drawable digitFrames) {
        super(x, y, digitFrames);
        this.digits = digits;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * -1 puts the right edge at x, 0 the left edge, 1 centres the number on x.
     */
    public void setAlign(int align) {
        this.align = align;
    }

    /**
     * 1 centres the number on y; otherwise its top is at y.
     */
    public void setVAlign(int vAlign) {
        this.vAlign = vAlign;
    }

    /**
     * 1 keeps leading zeros up to the number of digits.
     */
    public void setWrap(int wrap) {
        this.wrap = wrap;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    private String text() {
        String text = String.valueOf(Math.abs(value));
        int least = wrap == 1 ? digits : columns;
        while (text.length() < least) {
            text = "0" + text;
        }
        return text.length() > digits ? text.substring(text.length() - digits) : text;
    }

    protected int[] getSize() {
        int[] digit = getSprite().getSize();
        int n = text().length();
        int width = n * digit[2] + (n - 1) * spacing;
        int left = align == -1 ? -width : align == 1 ? -width / 2 : 0;
        return new int[]{left, vAlign == 1 ? -digit[3] / 2 : 0, width, digit[3]};
    }

    public boolean draw(int x, int y, Graphics g) {
        if (!isDrawn()) {
            return true;
        }
        Drawable frames = getSprite();
        int[] digit = frames.getSize();
        int[] size = getSize();
        String text = text();
        for (int i = 0; i < text.length(); i++) {
            frames.setIndex(text.charAt(i) - '0');
            frames.paint(g, x + size[0] + i * (digit[2] + spacing) - digit[0], y + size[1] - digit[1]);
        }
        return true;
    }
}
