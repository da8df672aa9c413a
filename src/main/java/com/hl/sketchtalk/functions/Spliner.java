/*
 * Evaluates a uniform cubic B-spline segment defined by the first four sample points at t =
 * index/nsteps, giving a smoothed point that moves from near the second point to near the third.
 */
package com.hl.sketchtalk.functions;

import com.elrebex.common.H5Point;

public class Spliner {
	public static H5Point getSplinedPointJava( H5Point[] samplepoints, int index, int nsteps)
	{
		H5Point pm1 = samplepoints[0]; 
		H5Point p0 = samplepoints[1]; 
		H5Point p1 = samplepoints[2]; 
		H5Point p2 = samplepoints[3]; 
		
		// At index 0 the result is (pm1 + 4p0 + p1)/6 and at index nsteps it is (p0 + 4p1 + p2)/6;
		// for example, x values 0, 6, 12, 18 give 6 and 12.
		float t = (float)index / nsteps;
		float tsquare = t * t;
		float ttriple = tsquare * t;

		float x = ( 
				(-pm1.getPx() + 3.0f * p0.getPx() - 3.0f * p1.getPx() + p2.getPx()) * ttriple + (3.0f * pm1.getPx() - 6.0f * p0.getPx() + 3.0f * p1.getPx()) * tsquare + (-3.0f * pm1.getPx() + 3.0f * p1.getPx()) * t + (pm1.getPx() + 4.0f * p0.getPx() + p1.getPx()) ) * (1.0f/6.0f);

		float y = (
				(-pm1.getPy() + 3.0f * p0.getPy() - 3.0f * p1.getPy() + p2.getPy()) * ttriple + (3.0f * pm1.getPy() - 6.0f * p0.getPy() + 3.0f * p1.getPy()) * tsquare + (-3.0f * pm1.getPy() + 3.0f * p1.getPy()) * t + (pm1.getPy() + 4.0f * p0.getPy() + p1.getPy()) ) * (1.0f/6.0f);

		return new H5Point(x,y);		
	}
}
