/* Stand-in for the JAAD MP4 parser (not served): what the moov box says of the movie. */
package net.sourceforge.jaad.mp4.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Movie {
    final List<Track> tracks = new ArrayList<>();
    final MetaData metaData = new MetaData();
    double duration;
    Date creationTime = new Date(0);

    public List<Track> getTracks(Type type) {
        List<Track> result = new ArrayList<>();
        for (Track track : tracks) if (track.type == type) result.add(track);
        return result;
    }

    /** In seconds. */
    public double getDuration() {
        return duration;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setHeader(Date created, double seconds) {
        creationTime = created;
        duration = seconds;
    }

    /** A track whose handler is vide, soun or another. */
    public void addTrack(String handler) {
        tracks.add(new Track(handler.equals("vide") ? Type.VIDEO : handler.equals("soun") ? Type.AUDIO : Type.OTHER));
    }

    public void setTag(String atom, String value) {
        for (MetaData.Field<String> field : MetaData.Field.ALL) if (field.atom.equals(atom)) metaData.values.put(field, value);
    }
}
