package com.bridabex.subway.buildmeal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A path for ObjectAnimator.ofObject: a start point and cubic curves from it, evaluated by
 * PathEvaluator.
 */
public final class AnimatorPath {
    private final List<PathPoint> points = new ArrayList<PathPoint>();

    public final void moveTo(float x, float y) {
        points.add(PathPoint.moveTo(x, y));
    }

    /**
     * A cubic Bezier curve from the last point to (x, y) through the two control points.
     */
    public final void curveTo(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        points.add(PathPoint.curveTo(c0X, c0Y, c1X, c1Y, x, y));
    }

    public final Collection<PathPoint> getPoints() {
        return points;
    }
}
