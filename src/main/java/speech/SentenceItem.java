/*
 * Immutable pair of speaker number and recognised text, both set once in the constructor.
 */
package speech;

/** One recognised sentence and the number of its speaker (-1 for none). */
public final class SentenceItem {
    private final int speakerNo;
    private final String text;

    public SentenceItem(int speakerNo, String text) {
        this.speakerNo = speakerNo;
        this.text = text;
    }

    public int getSpeakerNo() {
        return speakerNo;
    }

    public String getText() {
        return text;
    }
}
