/*
 * Holds one download's URL, id, title, pay key, progress and start byte offset, and orders
 * downloads by creation time.
 */
package com.util.download;

public class Request implements Comparable<Request> {

    private String url;
    private int uniqueId;
    private int progress;
    private CharSequence title;
    private String payKey;
    private long beginBytes = 0L;

    /**
     * Set when the object is built and never changed afterwards, so a request's place in the
     * ordering stays fixed.
     */
    private Long timeCreation = System.currentTimeMillis();

    public int getProgress() {
        return progress;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getBeginBytes() {
        return beginBytes;
    }

    public void setBeginBytes(long beginBytes) {
        this.beginBytes = beginBytes;
    }

    /**
     * Returns this so that setter calls can be chained.
     */
    public Request setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public Request setShowRunningNotification(boolean show) {
        return this;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getPayKey() {
        return payKey;
    }

    public void setPayKey(String payKey) {
        this.payKey = payKey;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public int compareTo(Request another) {
        // Earlier requests sort first; two requests made in the same millisecond compare as equal.
        return timeCreation.compareTo(another.timeCreation);
    }
}
