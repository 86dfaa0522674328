/* Stand-in for the JAAD MP4 parser (not served): one trak box of a movie. */
package net.sourceforge.jaad.mp4.api;

public class Track {
    final Type type;

    Track(Type type) {
        this.type = type;
    }
}
