/*
 * Evaluates one segment of a uniform cubic B-spline through four control points at t = index /
 * nsteps, for x and y separately.
 */
package net.quarino.kream.util.image;

import net.quarino.kream.util.HNKPoint;

public class HNKSpliner {

    public static HNKPoint getSplinedPointJava(HNKPoint[] samplepoints, int index, int nsteps) {

        final HNKPoint pm1 = samplepoints[0];
        final HNKPoint p0 = samplepoints[1];
        final HNKPoint p1 = samplepoints[2];
        final HNKPoint p2 = samplepoints[3];

        // t is not clamped, so an index above nsteps extrapolates past the segment.
        float t = (float) index / nsteps;
        float tsquare = t * t;
        float ttriple = tsquare * t;

        // e.g. x values 0, 6, 12, 18 give 6 at t = 0, which is (pm1 + 4·p0 + p1)/6, and 12 at t =
        // 1, which is (p0 + 4·p1 + p2)/6.
        float x = (1f / 6f) * ((-pm1.getPx() + (3 * p0.getPx()) - (3 * p1.getPx()) + p2.getPx()) * ttriple + ((3 * pm1.getPx()) - (6 * p0.getPx())
            + (3 * p1.getPx())) * tsquare + (-3 * pm1.getPx() + (3 * p1.getPx())) * t + ((pm1.getPx() + 4 * p0.getPx() + p1.getPx())));
        float y = (1f / 6f) * ((-pm1.getPy() + (3 * p0.getPy()) - (3 * p1.getPy()) + p2.getPy()) * ttriple + ((3 * pm1.getPy()) - (6 * p0.getPy())
            + (3 * p1.getPy())) * tsquare + (-3 * pm1.getPy() + (3 * p1.getPy())) * t + ((pm1.getPy() + 4 * p0.getPy() + p1.getPy())));

        return new HNKPoint(x, y);

    }

}
