/*
 * Holds a file's display name, a numeric type that FileListAdapter maps to an icon, and a
 * description that starts null. FileListAdapter reads the description as a path, so it must be set
 * before display.
 */
package cn.solrelin.application.mouse.common;

public final class FileEntry {
    private String name;
    private String description;
    private int type;

    public FileEntry(String name, int type) {
        this.name = name;
        this.description = null;
        this.type = type;
    }

    public final String getName() {
        return name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getDescription() {
        return description;
    }

    public final int getType() {
        return type;
    }
}
