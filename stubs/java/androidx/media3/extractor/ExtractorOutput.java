// Stand-in for media3's ExtractorOutput (androidx.media3:media3-extractor, served only as an AAR): only
// handed on, no member is called.
package androidx.media3.extractor;

/**
 * No track, endTracks or seekMap, unlike media3's.
 */
public interface ExtractorOutput {
}
