/*
 * Describes one entry for the file browser: its name, absolute path, folder flag, selection flag,
 * icon resource and, for pictures, a cache path for a thumbnail. The constructor fixes the icon,
 * mime type and thumbnail path from CommandSender lookups on the path.
 */
package cn.solrelin.application.mouse.common;

import cn.solrelin.application.mouse.R;

import java.io.File;

public final class LocalFile {
    private String name;
    private String path;
    private String mimeType;
    private boolean directory;
    private boolean selected;
    /**
     * True only when the name came from the file itself; the adapters show a checkbox only for
     * these entries.
     */
    private boolean fromFile;
    
    private int iconRes;
    private String thumbPath;
    
    /**
     * Stays 0 until setMediaId is called. ThumbnailGridAdapter loads the thumbnail by this id.
     */
    private long mediaId;

    public LocalFile(File file, String name) {
        if (name == null) {
            this.name = file.getName();
            this.fromFile = true;
            this.directory = file.isDirectory();
        } else {
            this.name = name;
            this.fromFile = false;
            this.directory = true;
        }

        this.path = file.getAbsolutePath();
        this.selected = false;

        if (directory) {
            iconRes = R.drawable.file_type_folder;
        } else {
            mimeType = CommandSender.getMimeType(path);
            iconRes = CommandSender.getIconForType(mimeType);
            
            if (iconRes == R.drawable.file_type_pic)
                thumbPath = CommandSender.toCacheName(path);
        }
    }
    
    public final void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }
    
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isDirectory() {
        return directory;
    }

    public final String getName() {
        return name;
    }

    public final String getPath() {
        return path;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final int getIconRes() {
        return iconRes;
    }
    
    public final boolean isFromFile() {
        return fromFile;
    }
    
    public final long getMediaId() {
        return mediaId;
    }
    
    public final void clearThumbPath() {
        this.thumbPath = null;
    }
    
    public final String getThumbPath() {
        return thumbPath;
    }
}
