package tiny.lib.misc.util.collections;

import android.util.Pair;

import java.util.ArrayList;

/** A list of pairs. */
public class PairList<A, B> extends ArrayList<Pair<A, B>> {
}
