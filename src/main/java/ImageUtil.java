import javax.microedition.lcdui.Image;

/**
 * Creates the images the file browser draws with.
 */
public abstract class ImageUtil {

    /**
     * Returns an image of the given size filled with one colour (0xRRGGBB).
     */
    public static Image createBar(int color, int width, int height) {
        return createGradient(color, color, width, height);
    }

    /**
     * Returns an image of the given size shading from the colour
     * <code>from</code> at its top to the colour <code>to</code> at its bottom.
     */
    public static Image createGradient(int from, int to, int width, int height) {
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xFF;
                int b = (to >> shift) & 0xFF;
                color |= (a + (b - a) * y / height) << shift;
            }
            for (int x = 0; x < width; x++)
                rgb[y * width + x] = color;
        }
        return Image.createRGBImage(rgb, width, height, false);
    }
}
