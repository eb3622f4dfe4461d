package com.bridabex.subway.buildmeal;

import com.nineoldandroids.animation.TypeEvaluator;

/**
 * Interpolates between two points of an AnimatorPath: along the cubic curve that leads to the
 * end point, or straight to the end point after a move.
 */
public final class PathEvaluator implements TypeEvaluator<PathPoint> {

    @Override
    public PathPoint evaluate(float t, PathPoint start, PathPoint end) {
        float x, y;
        if (end.operation == PathPoint.CURVE) {
            float u = 1 - t;
            float a = u * u * u;
            float b = 3 * u * u * t;
            float c = 3 * u * t * t;
            float d = t * t * t;
            x = a * start.x + b * end.control0X + c * end.control1X + d * end.x;
            y = a * start.y + b * end.control0Y + c * end.control1Y + d * end.y;
        } else {
            x = end.x;
            y = end.y;
        }
        return PathPoint.moveTo(x, y);
    }
}
