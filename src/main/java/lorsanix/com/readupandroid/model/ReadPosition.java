/*
 * Records a reading spot as a story id, a chapter id and a word index, plus a long readAt value,
 * all held as mutable fields behind plain getters and setters.
 */
package lorsanix.com.readupandroid.model;

public class ReadPosition {

    private String storyId;

    private String chapterId;

    private int wordIndex;

    /**
     * The -1 initializer is always overwritten, because the only constructor assigns readAt from
     * its argument; none of the values are range-checked.
     */
    private long readAt = -1L;

    public ReadPosition(String storyId, String chapterId, int wordIndex, long readAt) {
        this.storyId = storyId;
        this.chapterId = chapterId;
        this.wordIndex = wordIndex;
        this.readAt = readAt;
    }

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public int getWordIndex() {
        return wordIndex;
    }

    public void setWordIndex(int wordIndex) {
        this.wordIndex = wordIndex;
    }

    public long getReadAt() {
        return readAt;
    }

    public void setReadAt(long readAt) {
        this.readAt = readAt;
    }
}
