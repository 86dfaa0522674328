/* Stand-in for the JAAD MP4 parser (not served): the iTunes-style tags of udta/meta/ilst. */
package net.sourceforge.jaad.mp4.api;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    final Map<Field<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(Field<T> field) {
        return (T) values.get(field);
    }

    /**
     * Only three fields exist here; JAAD's Field has many more, such as genre.
     */
    public static final class Field<T> {
        public static final Field<String> TITLE = new Field<>("\u00a9nam");
        public static final Field<String> ALBUM = new Field<>("\u00a9alb");
        public static final Field<String> ARTIST = new Field<>("\u00a9ART");

        static final java.util.List<Field<String>> ALL = java.util.Arrays.asList(TITLE, ALBUM, ARTIST);

        final String atom;

        private Field(String atom) {
            this.atom = atom;
        }
    }
}
