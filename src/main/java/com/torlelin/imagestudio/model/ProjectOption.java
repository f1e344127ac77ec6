package com.torlelin.imagestudio.model;

/**
 * A switch of a project, set in its project.properties (DROP_IMAGES as drop.images=true).
 */
public enum ProjectOption {
    DROP_IMAGES;

    String key() {
        return name().toLowerCase().replace('_', '.');
    }
}
