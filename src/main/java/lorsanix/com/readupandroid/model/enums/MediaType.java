package lorsanix.com.readupandroid.model.enums;

/**
 * Kind of a story media. The API parser types every media as an image.
 */
public enum MediaType {
    IMAGE
}
