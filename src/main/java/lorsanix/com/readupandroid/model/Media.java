package lorsanix.com.readupandroid.model;

import lorsanix.com.readupandroid.model.enums.MediaType;

/**
 * A media item attached to a story, with its kind and URL.
 */
public class Media {

    private String id;
    private MediaType type;
    private String mediaUrl;

    public Media() {}

    public void setId(String id) {
        this.id = id;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }
}
