/* Stand-in for the PNG stream reader (not served): what the IHDR chunk says. */
package lib.png.decoder.core;

public class PngImageInfo {
    public final int width;
    public final int height;

    PngImageInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
