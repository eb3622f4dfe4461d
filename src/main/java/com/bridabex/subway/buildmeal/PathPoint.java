package com.bridabex.subway.buildmeal;

/**
 * One point of an AnimatorPath: where the path is at (x, y) and how it got there (a jump, or a
 * cubic curve through two control points).
 */
public final class PathPoint {
    static final int MOVE = 0;
    static final int CURVE = 1;

    public final float x;
    public final float y;
    final float control0X, control0Y, control1X, control1Y;
    final int operation;

    private PathPoint(int operation, float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        this.operation = operation;
        this.control0X = c0X;
        this.control0Y = c0Y;
        this.control1X = c1X;
        this.control1Y = c1Y;
        this.x = x;
        this.y = y;
    }

    static PathPoint moveTo(float x, float y) {
        return new PathPoint(MOVE, 0, 0, 0, 0, x, y);
    }

    static PathPoint curveTo(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        return new PathPoint(CURVE, c0X, c0Y, c1X, c1Y, x, y);
    }
}
