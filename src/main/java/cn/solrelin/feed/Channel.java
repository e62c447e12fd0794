/*
 * Holds a feed channel's title, link, description, status and display values, filled in by
 * FeedHandler while parsing. The three strings start empty because the parser appends text chunks
 * to whatever is already set, and appending to null would prefix the word null.
 */
package cn.solrelin.feed;

public final class Channel {
    private String title = "";
    private String link = "";
    private String description = "";
    private int status;
    private int display;

    public final int getDisplay() {
        return display;
    }

    public final void setDisplay(int display) {
        this.display = display;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public final String getLink() {
        return this.link;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final int getStatus() {
        return this.status;
    }

    public final String getDescription() {
        return this.description;
    }
}
