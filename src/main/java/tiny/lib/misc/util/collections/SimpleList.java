package tiny.lib.misc.util.collections;

import java.util.ArrayList;

/** A plain growable list. */
public class SimpleList<T> extends ArrayList<T> {
}
