/*
 * Plain mutable holder for three tag strings, any of which may be null.
 */
package id.norlavan.gendingjawaoffline;

/** Artist, album and year tags of a track, as given to a TrackTagsListener. */
public class TrackTags {
    public String artist;
    public String album;
    public String year;
}
