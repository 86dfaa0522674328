/* Stand-in for the JAAD MP4 parser (not served): an ISO media box with its children. */
package net.sourceforge.jaad.mp4.boxes;

import java.util.ArrayList;
import java.util.List;

public class Box {
    final long type;
    final List<Box> children = new ArrayList<>();

    public Box(long type) {
        this.type = type;
    }

    public long getType() {
        return type;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public List<Box> getChildren() {
        return children;
    }

    public void addChild(Box child) {
        children.add(child);
    }

    /** The first box of type below this one, depth first; null if none. */
    public Box find(long fourcc) {
        for (Box child : children) {
            if (child.type == fourcc) return child;
            Box found = child.find(fourcc);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public String toString() {
        return "" + (char) (type >>> 24) + (char) ((type >>> 16) & 0xff) + (char) ((type >>> 8) & 0xff) + (char) (type & 0xff);
    }
}
