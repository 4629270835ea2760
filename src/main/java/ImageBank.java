/*
 * Parallel arrays of ids and images with a fill count; constructor ignores its argument.
 */
import javax.microedition.lcdui.Image;

public final class ImageBank {
    public int[] ids;
    public Image[] images;
    public int count;

    public ImageBank(StreamCloser owner) {
        this();
    }

    private ImageBank() {
    }
}
