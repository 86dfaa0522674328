/* Stand-in for the JAAD MP4 parser (not served): a track's kind, from its handler. */
package net.sourceforge.jaad.mp4.api;

public enum Type {
    VIDEO, AUDIO, OTHER
}
