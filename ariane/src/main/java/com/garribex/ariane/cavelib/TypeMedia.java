package com.garribex.ariane.cavelib;

/**
 * Kind of media: link, image, rich text or video.
 */
public enum TypeMedia {
    /**
     * Kind of attached media.
     */
    LINK,
    IMAGE,
    RICHTEXT,
    VIDEO;
}
