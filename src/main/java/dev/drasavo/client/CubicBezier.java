/*
 * Maps linear progress onto a cubic Bézier easing curve that runs from (0,0) to (1,1), with
 * control points (x1,y1) and (x2,y2). ease finds the curve parameter whose x matches the clamped
 * progress, then returns the y at that parameter.
 */
package dev.drasavo.client;

final class CubicBezier {
    private final double x1, y1, x2, y2;

    CubicBezier(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    double ease(double progress) {
        double x = clamp(progress);
        double lower = 0;
        double upper = 1;
        double t = x;
        // Bisection that assumes x rises with t. At most 14 halvings are done, and the search
        // stops early once x is within 0.0001.
        for (int iteration = 0; iteration < 14; iteration++) {
            double estimate = sample(t, x1, x2);
            if (Math.abs(estimate - x) < 0.0001) break;
            if (estimate < x) lower = t;
            else upper = t;
            t = (lower + upper) * 0.5;
        }
        return sample(t, y1, y2);
    }

    /**
     * Bernstein form with P0 = 0 and P3 = 1, so t = 0.5 gives 0.375·p1 + 0.375·p2 + 0.125.
     */
    private static double sample(double t, double point1, double point2) {
        double inverse = 1 - t;
        return 3 * inverse * inverse * t * point1
                + 3 * inverse * t * t * point2
                + t * t * t;
    }

    private static double clamp(double value) { return Math.max(0, Math.min(1, value)); }
}
