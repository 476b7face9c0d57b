package app.widget;

import android.graphics.Point;

/** A display's rounded corner: position 0-3 clockwise from top-left, radius and centre. */
public final class CornerInfo {
    public final int type;
    public final int radius;
    public final Point center;

    public CornerInfo(int type, int radius, Point center) {
        this.type = type;
        this.radius = radius;
        this.center = center;
    }
}
