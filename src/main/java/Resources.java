/*
 * One glyph colour with its palette and the glyph row images drawn in it; constructor ignores
 * its argument.
 */
import javax.microedition.lcdui.Image;

public final class Resources {
    public int[] palette;
    public Image[] glyphImages;
    public int color;

    public Resources(BrowserScreen owner) {
        this();
    }

    private Resources() {
    }
}
