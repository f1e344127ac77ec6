package com.torlelin.image.search;

import java.awt.Rectangle;

/**
 * The parameters of one element search: the image match ratio, the searched area, whether the image is rescaled,
 * and the zone's rectangle.
 */
public class SearchParameters {

    public final int imgMatchRatio;
    public final Rectangle area;
    public final boolean dontRescale;
    public final Rectangle zoneRect;

    public SearchParameters(int imgMatchRatio, Rectangle area, boolean dontRescale, Rectangle zoneRect) {
        this.imgMatchRatio = imgMatchRatio;
        this.area = area;
        this.dontRescale = dontRescale;
        this.zoneRect = zoneRect;
    }
}
