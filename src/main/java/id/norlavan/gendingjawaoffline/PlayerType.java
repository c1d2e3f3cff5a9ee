/*
 * A single play mode, the one every track uses.
 */
package id.norlavan.gendingjawaoffline;

/** How tracks are played: STREAM plays each track from its URI or asset. */
public enum PlayerType {
    STREAM
}
