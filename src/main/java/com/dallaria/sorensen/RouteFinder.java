/*
 * Finds the highest-scoring routes through a recorded track of fixes whose latitude and longitude
 * are in radians. findBestRoute scores free distance, routes via one, two or three turnpoints and
 * a closed out-and-return course; findBestPolygon scores triangles whose start and end lie close
 * together. Both project the fixes onto a plane around the track's central meridian and keep at
 * most MAX_POINTS of them. They build a rounded integer distance matrix, run a coarse search on it
 * and map the winners back to track indices through originalIndex. They then refine each winner by
 * trying the two neighbours on each side of every chosen point, scored with the ellipsoidal
 * vincentyDistance. The remaining helpers convert between positions and planar or zone-based
 * coordinates and build a synthetic test track; every method is static and keeps its working
 * arrays local to one call.
 */
package com.dallaria.sorensen;

import java.util.ArrayList;

public class RouteFinder {
	/**
	 * Caps how many fixes enter the coarse search; each distance matrix is MAX_POINTS squared
	 * ints, over a million entries, and indices must stay below 65536 for the packing in
	 * findBestPolygon.
	 */
	private static final int MAX_POINTS = 1024;

	/**
	 * Added to easting in toPositionSample and subtracted again in toGeoPoint, so the two stay
	 * inverse only while both use this value.
	 */
	private static final double _FE = 500000;
	/**
	 * Added to northing only for southern latitudes in toPositionSample; toGeoPoint removes it
	 * only for bands below 'N'.
	 */
	private static final double _FN = 10000000;

	/**
	 * Returns a TaskStatistics holding track indices and distances for each route type;
	 * pStartCount is the largest allowed start-to-end gap of the closed course, compared against
	 * both the rounded planar metres and vincentyDistance. pFourPoint makes the two- and
	 * three-turnpoint searches ignore legs under 10000 and may leave those results at zero. Coarse
	 * picks are projected-point indices and go through originalIndex before the refinement loops,
	 * which read pSource directly.
	 */
	public static TaskStatistics findBestRoute(ArrayList<Fix> pSource, int pStartCount, boolean pFourPoint) {
		TaskStatistics st = new TaskStatistics();
		int len = pSource.size();
		// Fewer than ten fixes yields an otherwise empty result carrying only startCount, so
		// callers see zero distances rather than an error.
		if(len < 10) {
			st.startCount = pStartCount;
			return st;
		}
		GeoPoint[] pp = new GeoPoint[MAX_POINTS];
		int[] originalIndex = new int[MAX_POINTS];
		// farthest later point for each row, farthest earlier point for each column
		int[] maxDistance = new int[MAX_POINTS];
		int[] mdIndex = new int[MAX_POINTS];
		int[] maxDistanceCol = new int[MAX_POINTS];
		int[] mdiCol = new int[MAX_POINTS];
		int[] distanceMatrix = new int[MAX_POINTS*MAX_POINTS];
		// The longitude span sets the projection's central meridian, which keeps every point as
		// close to it as the track allows and limits projection distortion.
		double longMax = 0, longMin = 0;
		for (int a = 0; a < len; a++) {
			Fix fx = pSource.get(a);
			if(a == 0) {
				longMax = fx.longitude;
				longMin = longMax;
			} else {
				if(fx.longitude < longMin)
					longMin = fx.longitude;
				else
					if(fx.longitude > longMax)
						longMax = fx.longitude;
			}
		}
		// Midpoint of the extremes, e.g. longitudes 0.10 and 0.20 give 0.15; a track crossing the
		// ±π seam would get a midpoint far from its points.
		double centralMeridian = (longMax + longMin) * 0.5;
		int pc = len;
		if(pc > MAX_POINTS)
			pc = MAX_POINTS;
		// When the track fits, projected index and track index are the same, so originalIndex is
		// the identity.
		if(len <= MAX_POINTS) {
			for(int a=0;a<len;a++) {
				Fix fx = pSource.get(a);
				pp[a] = toPlanar(fx.latitude, fx.longitude, centralMeridian);
				originalIndex[a] = a;
			}
		}
		else {
			// pick MAX_POINTS samples spread evenly over the track
			int aPos = 0;
			// Bresenham-style accumulator: each fix adds MAX_POINTS-1 and a sample is taken
			// whenever the total reaches len. The first step always fires, so index 0 is kept, and
			// exactly MAX_POINTS samples are taken. For len 2048 freq goes 3071→1023 (take 0),
			// 2046 (skip 1), 3069→1021 (take 2), and so on, roughly every second fix.
			int freq = len;
			for(int a=0;a<len;a++) {
				freq += MAX_POINTS-1;
				if(freq >= len) {
					freq -= len;
					Fix fx = pSource.get(a);
					pp[aPos] = toPlanar(fx.latitude, fx.longitude, centralMeridian);
					originalIndex[aPos] = a;
					aPos++;
				}
			}
		}
		// Defaults point each row at its next point and each column at its previous one, so a row
		// with no positive distance still names a neighbour instead of itself.
		for(int a=0;a<pc;a++) {
			maxDistance[a] = 0;
			mdIndex[a] = a + 1;
			maxDistanceCol[a] = 0;
			mdiCol[a] = a - 1;
		}
		// The last row has no later point and the first column no earlier one, so both point to
		// themselves.
		int lastIndex = pc - 1;
		mdIndex[lastIndex] = lastIndex;
		mdiCol[0] = 0;
		// Only the upper triangle z >= a is filled; lower-triangle entries stay zero and later
		// reads always use row <= column. In the same pass, maxDistance/mdIndex collect each row's
		// farthest later point and maxDistanceCol/mdiCol each column's farthest earlier point.
		for (int a = 0; a < pc; a++) {
			double baseX = pp[a].latitude;
			double baseY = pp[a].longitude;
			for (int z = a; z < pc; z++) {
				// Planar distance rounded to the nearest whole unit; 1234.5 becomes 1235. The
				// 10000 thresholds below compare against this rounded value.
				int actual = (int) Math.floor(Math.hypot(pp[z].latitude - baseX, pp[z].longitude - baseY) + 0.5);
				distanceMatrix[a*MAX_POINTS + z] = actual;
				if (actual > maxDistance[a]) {
					maxDistance[a] = actual;
					mdIndex[a] = z;
				}
				if (actual > maxDistanceCol[z]) {
					maxDistanceCol[z] = actual;
					mdiCol[z] = a;
				}
			}
		}

		// free distance
		int in1 = 0;
		int max1 = 0;
		// The >= lets a later row win ties; the last row is skipped because it has no later point.
		for (int a = 0; a < lastIndex; a++) {
			if (maxDistance[a] >= max1) {
				max1 = maxDistance[a];
				in1 = a;
			}
		}
		// mdIndex must be read while in1 is still a projected index, before both are replaced by
		// track indices.
		int in2 = mdIndex[in1];
		in1 = originalIndex[in1];
		in2 = originalIndex[in2];
		int freeEnd = in2;
		int freeStart = in1;
		double freeDistance = 0;
		// Tries every start within two fixes of the coarse start and every end within two of the
		// coarse end, keeping end after start; the winning pair's ellipsoidal distance becomes
		// freeDistance.
		for (int a = in1 - 2; a < in1 + 3; a++) {
			if(a < 0 || a > len - 2)
				continue;
			for (int z = in2 - 2; z < in2 + 3; z++) {
				if (z <= a || z > len - 1)
					continue;
				Fix fxa = pSource.get(a);
				Fix fxz = pSource.get(z);
				double v = vincentyDistance(fxa.latitude, fxa.longitude, fxz.latitude, fxz.longitude);
				if (v >= freeDistance) {
					freeDistance = v;
					freeStart = a;
					freeEnd = z;
				}
			}
		}

		// distance via one turnpoint
		int turn = 0;
		int best = 0;
		// For each inner point as turnpoint, the best route is its farthest earlier point plus its
		// farthest later point, both already stored per row and column. Rows 0 and lastIndex
		// cannot be turnpoints.
		for (int a = 1; a < lastIndex; a++) {
			int t = maxDistanceCol[a] + maxDistance[a];
			if (t >= best) {
				turn = a;
				best = t;
			}
		}
		// Start and end come from the turnpoint's own column and row maxima, so they are read
		// before turn is overwritten with its track index.
		int start = originalIndex[mdiCol[turn]];
		int end = originalIndex[mdIndex[turn]];
		turn = originalIndex[turn];
		int onePointStart = start;
		int onePointTurn = turn;
		int onePointEnd = end;
		double onePointLeg1 = 0;
		double onePointDistance = 0;
		double onePointLeg2 = 0;
		// The upper bounds leave room for the later points: p1 up to len-3 so p2 and p3 can still
		// follow in strict order; if no triple qualifies, the coarse indices stay with zero
		// distances.
		for (int p1 = start - 2; p1 < start + 3; p1++) {
			if(p1 < 0 || p1 > len - 3)
				continue;
			for (int p2 = turn - 2; p2 < turn + 3; p2++) {
				if (p2 <= p1 || p2 > len - 2)
					continue;
				for (int p3 = end - 2; p3 < end + 3; p3++) {
					if (p3 <= p2 || p3 > len - 1)
						continue;
					Fix fxa = pSource.get(p1);
					Fix fxz = pSource.get(p2);
					double s1 = vincentyDistance(fxa.latitude, fxa.longitude, fxz.latitude, fxz.longitude);
					Fix fxe = pSource.get(p3);
					double s2 = vincentyDistance(fxz.latitude, fxz.longitude, fxe.latitude, fxe.longitude);
					double t = s1 + s2;
					if (t >= onePointDistance) {
						onePointLeg2 = s2;
						onePointLeg1 = s1;
						onePointDistance = t;
						onePointStart = p1;
						onePointTurn = p2;
						onePointEnd = p3;
					}
				}
			}
		}

		// distance via two turnpoints
		boolean twoPointFound;
		int turn1 = 0;
		int turn2 = 0;
		// Only in this branch can twoPointFound stay false, namely when no pair of turnpoints is
		// at least 10000 apart.
		if(pFourPoint) {
			twoPointFound = false;
			best = 0;
			for (int a = 1; a < pc - 2; a++) {
				int before = maxDistanceCol[a];
				for (int z = a + 1; z < lastIndex; z++) {
					int d = distanceMatrix[a*MAX_POINTS + z];
					// legs below 10 km are not counted
					if (d >= 10000) {
						// Route length = farthest point before turn1 + turn1 to turn2 + farthest
						// point after turn2, all read from the arrays built with the matrix.
						int t = d + before + maxDistance[z];
						if (t >= best) {
							turn1 = a;
							turn2 = z;
							best = t;
							twoPointFound = true;
						}
					}
				}
			}
		}
		else {
			best = 0;
			for (int a = 1; a < pc - 2; a++) {
				for (int z = a + 1; z < lastIndex; z++) {
					int t = maxDistanceCol[a] + distanceMatrix[a*MAX_POINTS + z] + maxDistance[z];
					if (t >= best) {
						turn1 = a;
						turn2 = z;
						best = t;
					}
				}
			}
			// Without the 10000 rule every pair qualifies at t >= 0, so a result always exists
			// once the loops run.
			twoPointFound = true;
		}
		int twoPointStart = 0;
		int twoPointTurn1 = 0;
		int twoPointTurn2 = 0;
		int twoPointEnd = 0;
		double twoPointLeg1 = 0;
		double twoPointLeg2 = 0;
		double twoPointLeg3 = 0;
		double twoPointDistance = 0;
		// Start and end are looked up from turn1's column maximum and turn2's row maximum before
		// the turns are mapped to track indices.
		if(twoPointFound) {
			start = originalIndex[mdiCol[turn1]];
			end = originalIndex[mdIndex[turn2]];
			turn1 = originalIndex[turn1];
			turn2 = originalIndex[turn2];
			twoPointEnd = end;
			twoPointStart = start;
			twoPointTurn1 = turn1;
			twoPointTurn2 = turn2;
			// Four ordered points need p1 <= len-4 so that p2, p3 and p4 can each sit strictly
			// after it.
			for (int p1 = start - 2; p1 < start + 3; p1++) {
				if(p1 < 0 || p1 > len - 4)
					continue;
				for (int p2 = turn1 - 2; p2 < turn1 + 3; p2++) {
					if (p2 <= p1 || p2 > len - 3)
						continue;
					for (int p3 = turn2 - 2; p3 < turn2 + 3; p3++) {
						if (p3 <= p2 || p3 > len - 2)
							continue;
						for (int p4 = end - 2; p4 < end + 3; p4++) {
							if (p4 <= p3 || p4 > len - 1)
								continue;
							Fix fxa = pSource.get(p1);
							Fix fxz = pSource.get(p2);
							double s1 = vincentyDistance(fxa.latitude, fxa.longitude, fxz.latitude, fxz.longitude);
							Fix fxe = pSource.get(p3);
							double s2 = vincentyDistance(fxz.latitude, fxz.longitude, fxe.latitude, fxe.longitude);
							Fix fxt = pSource.get(p4);
							double s3 = vincentyDistance(fxe.latitude, fxe.longitude, fxt.latitude, fxt.longitude);
							double t = s1 + s2 + s3;
							if (t >= twoPointDistance) {
								twoPointTurn2 = p3;
								twoPointLeg2 = s2;
								twoPointEnd = p4;
								twoPointLeg3 = s3;
								twoPointLeg1 = s1;
								twoPointDistance = t;
								twoPointTurn1 = p2;
								twoPointStart = p1;
							}
						}
					}
				}
			}
		}

		// distance via three turnpoints
		boolean threePointFound;
		int turn3 = 0;
		if(pFourPoint) {
			threePointFound = false;
			best = 0;
			// Splits the route at a middle turnpoint m: the best first turnpoint before m and the
			// best third after m are chosen separately, which keeps this search quadratic instead
			// of cubic.
			for (int m = 2; m < pc - 3; m++) {
				int bestBefore = 0;
				int beforeIndex = 0;
				for (int a = 1; a < m; a++) {
					int d = distanceMatrix[a*MAX_POINTS + m];
					if (d >= 10000) {
						int t = maxDistanceCol[a] + d;
						if (t >= bestBefore) {
							bestBefore = t;
							beforeIndex = a;
						}
					}
				}
				// bestBefore stays 0 when no earlier point lies 10000 or more from m, so this
				// skips middles with no qualifying first leg; the same holds for bestAfter.
				if (bestBefore < 10000)
					continue;
				int bestAfter = 0;
				int afterIndex = 0;
				for (int z = m + 1; z < lastIndex; z++) {
					int d = distanceMatrix[m*MAX_POINTS + z];
					if (d >= 10000) {
						int t = maxDistance[z] + d;
						if (t >= bestAfter) {
							afterIndex = z;
							bestAfter = t;
						}
					}
				}
				if (bestAfter < 10000)
					continue;
				// Total = farthest before turn1 + turn1→m + m→turn3 + farthest after turn3.
				int t = bestBefore + bestAfter;
				if (t >= best) {
					best = t;
					turn1 = beforeIndex;
					turn2 = m;
					turn3 = afterIndex;
					threePointFound = true;
				}
			}
		}
		else {
			best = 0;
			for (int m = 2; m < pc - 3; m++) {
				int bestBefore = 0;
				int beforeIndex = 0;
				for (int a = 1; a < m; a++) {
					int t = maxDistanceCol[a] + distanceMatrix[a*MAX_POINTS + m];
					if (t >= bestBefore) {
						bestBefore = t;
						beforeIndex = a;
					}
				}
				int bestAfter = 0;
				int afterIndex = 0;
				for (int z = m + 1; z < lastIndex; z++) {
					int t = maxDistance[z] + distanceMatrix[m*MAX_POINTS + z];
					if (t >= bestAfter) {
						bestAfter = t;
						afterIndex = z;
					}
				}
				int t = bestBefore + bestAfter;
				if (t >= best) {
					best = t;
					turn1 = beforeIndex;
					turn3 = afterIndex;
					turn2 = m;
				}
			}
			threePointFound = true;
		}
		int threePointStart = 0;
		int threePointTurn1 = 0;
		int threePointTurn2 = 0;
		int threePointTurn3 = 0;
		int threePointEnd = 0;
		double threePointLeg1 = 0;
		double threePointLeg2 = 0;
		double threePointLeg3 = 0;
		double threePointLeg4 = 0;
		double threePointDistance = 0;
		if(threePointFound) {
			start = originalIndex[mdiCol[turn1]];
			turn1 = originalIndex[turn1];
			turn2 = originalIndex[turn2];
			end = originalIndex[mdIndex[turn3]];
			turn3 = originalIndex[turn3];
			threePointStart = start;
			threePointEnd = end;
			threePointTurn3 = turn3;
			threePointTurn1 = turn1;
			threePointTurn2 = turn2;
			for (int p1 = start - 2; p1 < start + 3; p1++) {
				// Five ordered points, so p1 may go no further than len-5.
				if(p1 < 0 || p1 > len - 5)
					continue;
				for (int p2 = turn1 - 2; p2 < turn1 + 3; p2++) {
					if (p2 <= p1 || p2 > len - 4)
						continue;
					for (int p3 = turn2 - 2; p3 < turn2 + 3; p3++) {
						if (p3 <= p2 || p3 > len - 3)
							continue;
						for (int p4 = turn3 - 2; p4 < turn3 + 3; p4++) {
							if (p4 <= p3 || p4 > len - 2)
								continue;
							for (int p5 = end - 2; p5 < end + 3; p5++) {
								if (p5 <= p4 || p5 > len - 1)
									continue;
								Fix fxa = pSource.get(p1);
								Fix fxz = pSource.get(p2);
								double s1 = vincentyDistance(fxa.latitude, fxa.longitude, fxz.latitude, fxz.longitude);
								Fix fxe = pSource.get(p3);
								double s2 = vincentyDistance(fxz.latitude, fxz.longitude, fxe.latitude, fxe.longitude);
								Fix fxt = pSource.get(p4);
								double s3 = vincentyDistance(fxe.latitude, fxe.longitude, fxt.latitude, fxt.longitude);
								Fix fxi = pSource.get(p5);
								double s4 = vincentyDistance(fxt.latitude, fxt.longitude, fxi.latitude, fxi.longitude);
								double t = s1 + s2 + s3 + s4;
								if (t >= threePointDistance) {
									threePointTurn3 = p4;
									threePointLeg1 = s1;
									threePointLeg4 = s4;
									threePointLeg3 = s3;
									threePointDistance = t;
									threePointLeg2 = s2;
									threePointStart = p1;
									threePointTurn1 = p2;
									threePointTurn2 = p3;
									threePointEnd = p5;
								}
							}
						}
					}
				}
			}
		}

		// closed course: start and end within pStartCount of each other
		int closedStart = 0;
		int closedTurn = 0;
		int closedEnd = 0;
		best = 0;
		// Considers start/end pairs at least two apart whose rounded distance is at most
		// pStartCount, with every point between them as the turnpoint.
		for (int a = 0; a < pc-2; a++) {
			for (int z = a + 2; z < pc; z++) {
				if(distanceMatrix[a*MAX_POINTS + z] > pStartCount)
					continue;
				int sectorLength = distanceMatrix[a*MAX_POINTS + z];
				for (int m = a + 1; m < z; m++) {
					// Out-and-return score: twice the outbound leg minus the gap between start and
					// end. Outbound 5000 and gap 300 give 2*5000-300 = 9700.
					int halfCircle = 2 * distanceMatrix[a*MAX_POINTS + m] - sectorLength;
					if (halfCircle >= best) {
						best = halfCircle;
						closedTurn = m;
						closedEnd = z;
						closedStart = a;
					}
				}
			}
		}
		double closedLeg = 0;
		double closedGap = 0;
		double closedScore = 0;
		// best stays 0 when no pair lies within pStartCount or no score is positive; then all
		// closed fields stay zero.
		if(best > 0) {
			start = originalIndex[closedStart];
			turn = originalIndex[closedTurn];
			end = originalIndex[closedEnd];
			closedStart = start;
			closedTurn = turn;
			closedEnd = end;
			for (int p1 = start - 2; p1 < start + 3; p1++) {
				if(p1 < 0 || p1 > len - 3)
					continue;
				for (int p2 = turn - 2; p2 < turn + 3; p2++) {
					if (p2 <= p1 || p2 > len - 2)
						continue;
					for (int p3 = end - 2; p3 < end + 3; p3++) {
						if (p3 <= p2 || p3 > len - 1)
							continue;
						Fix fxa = pSource.get(p1);
						Fix fxz = pSource.get(p2);
						Fix fxe = pSource.get(p3);
						double leg = vincentyDistance(fxa.latitude, fxa.longitude, fxz.latitude, fxz.longitude);
						double gap = vincentyDistance(fxa.latitude, fxa.longitude, fxe.latitude, fxe.longitude);
						// The gap is rechecked with ellipsoidal distance, so a refined triple can
						// be rejected even though its coarse rounded gap passed.
						if (gap <= pStartCount) {
							double score = 2.0 * leg - gap;
							if (score >= closedScore) {
								closedLeg = leg;
								closedEnd = p3;
								closedGap = gap;
								closedScore = score;
								closedTurn = p2;
								closedStart = p1;
							}
						}
					}
				}
			}
		} else {
			// Reset explicitly because closedStart, closedTurn and closedEnd may still hold
			// indices from the coarse loop.
			closedStart = 0;
			closedTurn = 0;
			closedEnd = 0;
		}
		// Every route type is copied out together; types that were not found keep their zero
		// defaults.
		st.freeStart = freeStart;
		st.freeEnd = freeEnd;
		st.freeDistance = freeDistance;
		st.onePointStart = onePointStart;
		st.onePointTurn = onePointTurn;
		st.onePointEnd = onePointEnd;
		st.onePointLeg1 = onePointLeg1;
		st.onePointLeg2 = onePointLeg2;
		st.onePointDistance = onePointDistance;

		st.twoPointStart = twoPointStart;
		st.twoPointTurn1 = twoPointTurn1;
		st.twoPointTurn2 = twoPointTurn2;
		st.twoPointEnd = twoPointEnd;
		st.twoPointLeg1 = twoPointLeg1;
		st.twoPointLeg2 = twoPointLeg2;
		st.twoPointLeg3 = twoPointLeg3;
		st.twoPointDistance = twoPointDistance;

		st.threePointStart = threePointStart;
		st.threePointTurn1 = threePointTurn1;
		st.threePointTurn2 = threePointTurn2;
		st.threePointTurn3 = threePointTurn3;
		st.threePointEnd = threePointEnd;
		st.threePointLeg1 = threePointLeg1;
		st.threePointLeg2 = threePointLeg2;
		st.threePointLeg3 = threePointLeg3;
		st.threePointLeg4 = threePointLeg4;
		st.threePointDistance = threePointDistance;
		st.closedStart = closedStart;
		st.closedTurn = closedTurn;
		st.closedEnd = closedEnd;
		st.closedLeg = closedLeg;
		st.closedGap = closedGap;
		st.closedScore = closedScore;
		st.startCount = pStartCount;
		return st;
	}

	/**
	 * Returns a PolygonResult with two triangles: the best by perimeter minus closing gap
	 * (index1..5, side12 etc.) and the best whose sides each reach 28 % of the perimeter
	 * (index6..10, second*). Each triangle is bracketed by a start and end at most pMaxLength
	 * apart, which lie outside its three corners. Arrays are allocated per call, including three
	 * of MAX_POINTS squared ints.
	 */
	public static PolygonResult findBestPolygon(ArrayList<Fix> pSource, int pMaxLength) {
		PolygonResult result = new PolygonResult();
		int len = pSource.size();
		// A zero pMaxLength or a short track returns the default result with valid left unset.
		if(len < 10 || pMaxLength == 0)
			return result;
		// valid only means the search ran; maxValue and maxValue3 decide which sides and indices
		// are filled.
		result.valid = true;
		double longMax = 0, longMin = 0;
		for (int a = 0; a < len; a++) {
			Fix fx = pSource.get(a);
			if(a == 0) {
				longMax = fx.longitude;
				longMin = longMax;
			} else {
				if(fx.longitude < longMin)
					longMin = fx.longitude;
				else
					if(fx.longitude > longMax)
						longMax = fx.longitude;
			}
		}
		double centralMeridian = (longMax + longMin) * 0.5;
		GeoPoint[] pp = new GeoPoint[MAX_POINTS];
		int[] originalIndex = new int[MAX_POINTS];
		int pc = len;
		if(pc > MAX_POINTS)
			pc = MAX_POINTS;
		if(len <= MAX_POINTS) {
			for(int a=0;a<len;a++) {
				Fix fx = pSource.get(a);
				pp[a] = toPlanar(fx.latitude, fx.longitude, centralMeridian);
				originalIndex[a] = a;
			}
		}
		else {
			// pick MAX_POINTS samples spread evenly over the track
			int aPos = 0;
			int freq = len;
			for(int a=0;a<len;a++) {
				freq += MAX_POINTS-1;
				if(freq >= len) {
					freq -= len;
					Fix fx = pSource.get(a);
					pp[aPos] = toPlanar(fx.latitude, fx.longitude, centralMeridian);
					originalIndex[aPos] = a;
					aPos++;
				}
			}
		}
		// Same rounded upper-triangle planar distances as in findBestRoute, without the row and
		// column maxima.
		int[] distanceMatrix = new int[MAX_POINTS*MAX_POINTS];
		for(int a=0;a<pc;a++) {
			double baseX = pp[a].latitude;
			double baseY = pp[a].longitude;
			for (int z = a; z < pc; z++) {
				distanceMatrix[a*MAX_POINTS + z] = (int) Math.floor(Math.hypot(pp[z].latitude - baseX, pp[z].longitude - baseY) + 0.5);
			}
		}

		// smallest distance from any row <= a to any column >= z, with its index packed as (row << 16) + column
		int[] distanceMatrixColMin = new int[MAX_POINTS * MAX_POINTS];
		int[] distanceMatrixColMinIndex = new int[MAX_POINTS * MAX_POINTS];
		int matrixDimension = pc - 1;
		// Row 0: walking columns from the last down to 1 keeps a running minimum, so entry (0,z)
		// is the smallest distance from point 0 to any column >= z. Its index is just the column,
		// which matches the packed form with row 0.
		int minValue = 999999999;
		int minIndex = 0;
		for(int a=matrixDimension;a> 0;a--) {
			if(distanceMatrix[a] < minValue) {
				minIndex = a;
				minValue = distanceMatrix[a];
			}
			distanceMatrixColMin[a] = minValue;
			distanceMatrixColMinIndex[a] = minIndex;
		}
		// Each later row combines its own running minimum over columns >= z with the entry of row
		// a-1 at the same column. Entry (a,z) is then the minimum over all rows <= a and columns
		// >= z. This is the shortest possible closing leg for a triangle spanning a..z.
		for(int a=1;a<matrixDimension;a++) {
			minValue = 999999999;
			minIndex = 0;
			for(int z=matrixDimension;z>a;z--) {
				if(distanceMatrix[a*MAX_POINTS + z] < minValue) {
					// Packs row and column into one int: row 3, column 700 gives (3<<16)+700 =
					// 197308, unpacked below with >>16 and &0xffff. This holds because indices
					// stay under 1024.
					minIndex = (a<<16) + z;
					minValue = distanceMatrix[a*MAX_POINTS + z];
				}
				// Strict < keeps this row's own candidate on a tie with the row above.
				int o = distanceMatrixColMin[(a-1)*MAX_POINTS + z];
				if(o < minValue) {
					minIndex = distanceMatrixColMinIndex[(a-1)*MAX_POINTS + z];
					minValue = o;
				}
				distanceMatrixColMin[a*MAX_POINTS + z] = minValue;
				distanceMatrixColMinIndex[a*MAX_POINTS + z] = minIndex;
			}
		}
		int maxValue = -1;
		int maxValue3 = -1;
		int start = 0, p1 = 0, p2 = 0, p3 = 0, end = 0;
		int startR3 = 0, p1r3 = 0, p2r3 = 0, p3r3 = 0, endR3 = 0;
		// a1 and a3 are the first and last corners; the gap is the cheapest start <= a1 and end >=
		// a3, read from the table above without a further search.
		for(int a1=0;a1<pc-2;a1++) {
			for(int a3 = a1 + 2; a3 < pc; a3++) {
				int gap = distanceMatrixColMin[a1*MAX_POINTS + a3];
				if(gap < pMaxLength) {
					int side13 = distanceMatrix[a1*MAX_POINTS + a3];
					int before = distanceMatrixColMinIndex[a1*MAX_POINTS + a3] >> 16;
					int after = distanceMatrixColMinIndex[a1*MAX_POINTS + a3] & 0xffff;
					for(int a2=a1+1;a2<a3;a2++) {
						int side12 = distanceMatrix[a1*MAX_POINTS + a2];
						int side23 = distanceMatrix[a2*MAX_POINTS + a3];
						int perim = side13 + side12 + side23;
						// Score = triangle perimeter minus closing gap; start and end come from
						// the gap's packed index.
						int rewards = perim - gap;
						if(rewards >= maxValue) {
							maxValue = rewards;
							p3 = a3;
							p2 = a2;
							p1 = a1;
							end = after;
							start = before;
						}
						// The side test runs only when the score could win, which skips the
						// multiplication for most candidates.
						if(rewards >= maxValue3) {
							// FAI triangle: each side at least 28 % of the perimeter
							int triangleFill = perim * 7 / 25;
							if((side13 >= triangleFill) && (side12 >= triangleFill) && (side23 >= triangleFill)) {
								maxValue3 = rewards;
								p3r3 = a3;
								p2r3 = a2;
								p1r3 = a1;
								endR3 = after;
								startR3 = before;
							}
						}
					}
				}
			}
		}
		// Each refined point may move at most this many fixes either way, giving 5^5 combinations.
		int exploreRange = 2;

		// maxValue starts at -1, so any candidate with gap < pMaxLength sets it to 0 or more.
		if(maxValue >= 0) {
			start = originalIndex[start];
			p1 = originalIndex[p1];
			p2 = originalIndex[p2];
			p3 = originalIndex[p3];
			end = originalIndex[end];
			int bestStart = 0, best1 = 0, best2 = 0, best3 = 0, bestEnd = 0;
			double bestPerim = 0;
			for (int a0 = (start - exploreRange); a0 < (start + exploreRange + 1); a0++) {
				if (a0 < 0 || a0 > len - 5)
					continue;
				for (int a1 = (p1 - exploreRange); a1 < (p1 + exploreRange + 1); a1++) {
					if (a1 <= a0 || a1 > len - 4)
						continue;
					for (int a2 = (p2 - exploreRange); a2 < (p2 + exploreRange + 1); a2++) {
						if (a2 <= a1 || a2 > len - 3)
							continue;
						for (int a3 = (p3 - exploreRange); a3 < (p3 + exploreRange + 1); a3++) {
							if (a3 <= a2 || a3 > len - 2)
								continue;
							for (int a4 = (end - exploreRange); a4 < (end + exploreRange + 1); a4++) {
								if (a4 <= a3 || a4 > len - 1)
									continue;
								Fix fxa = pSource.get(a0);
								Fix fxz = pSource.get(a4);
								double closing = vincentyDistance(fxa.latitude, fxa.longitude, fxz.latitude, fxz.longitude);
								// Combinations whose ellipsoidal closing gap exceeds pMaxLength
								// are dropped before the three side distances are computed.
								if(closing > pMaxLength)
									continue;
								Fix fx1 = pSource.get(a1);
								Fix fx2 = pSource.get(a2);
								Fix fx3 = pSource.get(a3);
								double ret = vincentyDistance(fx1.latitude, fx1.longitude, fx3.latitude, fx3.longitude)
										+ vincentyDistance(fx1.latitude, fx1.longitude, fx2.latitude, fx2.longitude)
										+ vincentyDistance(fx2.latitude, fx2.longitude, fx3.latitude, fx3.longitude) - closing;
								if (ret >= bestPerim) {
									bestPerim = ret;
									bestEnd = a4;
									best1 = a1;
									bestStart = a0;
									best2 = a2;
									best3 = a3;
								}
							}
						}
					}
				}
			}
			// If no refined combination scored above zero, the mapped coarse indices are kept.
			if(bestPerim > 0) {
				p2 = best2;
				p3 = best3;
				end = bestEnd;
				p1 = best1;
				start = bestStart;
			}
			result.index1 = start;
			result.index2 = p1;
			result.index3 = p2;
			result.index4 = p3;
			result.index5 = end;
			Fix fxa = pSource.get(start);
			Fix fxz = pSource.get(p1);
			Fix fxeta = pSource.get(p2);
			Fix fxtheta = pSource.get(p3);
			Fix fxioda = pSource.get(end);
			result.side12 = vincentyDistance(fxz.latitude, fxz.longitude, fxeta.latitude, fxeta.longitude);
			result.side23 = vincentyDistance(fxeta.latitude, fxeta.longitude, fxtheta.latitude, fxtheta.longitude);
			// Measured from the third corner back to the first, so the three sides close the
			// triangle.
			result.side31 = vincentyDistance(fxtheta.latitude, fxtheta.longitude, fxz.latitude, fxz.longitude);
			result.closing = vincentyDistance(fxa.latitude, fxa.longitude, fxioda.latitude, fxioda.longitude);
			// Stored the same way the search scores it, as perimeter minus closing gap.
			result.perimeter = result.side12 + result.side23 + result.side31 - result.closing;
		}

		// Same refinement for the 28 % triangle; the test uses double 0.28 here, unlike the
		// integer 7/25 in the coarse pass.
		if(maxValue3 >= 0) {
			startR3 = originalIndex[startR3];
			p1r3 = originalIndex[p1r3];
			p2r3 = originalIndex[p2r3];
			p3r3 = originalIndex[p3r3];
			endR3 = originalIndex[endR3];
			int bestStart = 0, best1 = 0, best2 = 0, best3 = 0, bestEnd = 0;
			double bestPerim = 0;
			for (int a0 = (startR3 - exploreRange); a0 < (startR3 + exploreRange + 1); a0++) {
				if (a0 < 0 || a0 > len - 5)
					continue;
				for (int a1 = (p1r3 - exploreRange); a1 < (p1r3 + exploreRange + 1); a1++) {
					if (a1 <= a0 || a1 > len - 4)
						continue;
					for (int a2 = (p2r3 - exploreRange); a2 < (p2r3 + exploreRange + 1); a2++) {
						if (a2 <= a1 || a2 > len - 3)
							continue;
						for (int a3 = (p3r3 - exploreRange); a3 < (p3r3 + exploreRange + 1); a3++) {
							if (a3 <= a2 || a3 > len - 2)
								continue;
							for (int a4 = (endR3 - exploreRange); a4 < (endR3 + exploreRange + 1); a4++) {
								if (a4 <= a3 || a4 > len - 1)
									continue;
								Fix fxa = pSource.get(a0);
								Fix fxz = pSource.get(a4);
								double closing = vincentyDistance(fxa.latitude, fxa.longitude, fxz.latitude, fxz.longitude);
								if(closing > pMaxLength)
									continue;
								Fix fx1 = pSource.get(a1);
								Fix fx2 = pSource.get(a2);
								Fix fx3 = pSource.get(a3);
								double side13 = vincentyDistance(fx1.latitude, fx1.longitude, fx3.latitude, fx3.longitude);
								double side12 = vincentyDistance(fx1.latitude, fx1.longitude, fx2.latitude, fx2.longitude);
								double side23 = vincentyDistance(fx2.latitude, fx2.longitude, fx3.latitude, fx3.longitude);
								double perimeter = side13 + side12 + side23;
								double ret = perimeter - closing;
								if (ret >= bestPerim) {
									// Checked only after the score test, so sides are compared
									// only for combinations that would otherwise win.
									double minSide = perimeter * 0.28;
									if (side13 >= minSide && side12 >= minSide && side23 >= minSide) {
										bestPerim = ret;
										best3 = a3;
										bestStart = a0;
										bestEnd = a4;
										best1 = a1;
										best2 = a2;
									}
								}
							}
						}
					}
				}
			}
			// Falls back to the mapped coarse corners when no refined combination satisfies both
			// the gap and the side rule.
			if(!(bestPerim > 0)) {
				bestStart = startR3;
				best1 = p1r3;
				best2 = p2r3;
				best3 = p3r3;
				bestEnd = endR3;
			}

			result.index6 = bestStart;
			result.index7 = best1;
			result.index8 = best2;
			result.index9 = best3;
			result.index10 = bestEnd;
			Fix fxa = pSource.get(bestStart);
			Fix fxz = pSource.get(best1);
			Fix fxeta = pSource.get(best2);
			Fix fxtheta = pSource.get(best3);
			Fix fxioda = pSource.get(bestEnd);
			result.secondSide12 = vincentyDistance(fxz.latitude, fxz.longitude, fxeta.latitude, fxeta.longitude);
			result.secondSide23 = vincentyDistance(fxeta.latitude, fxeta.longitude, fxtheta.latitude, fxtheta.longitude);
			result.secondSide31 = vincentyDistance(fxtheta.latitude, fxtheta.longitude, fxz.latitude, fxz.longitude);
			result.secondClosing = vincentyDistance(fxa.latitude, fxa.longitude, fxioda.latitude, fxioda.longitude);
			result.secondPerimeter = result.secondSide12 + result.secondSide23 + result.secondSide31 - result.secondClosing;
		}
		return result;
	}

	// ellipsoidal distance in metres between two positions given in radians
	static double vincentyDistance(double lat1, double lon1, double lat2, double lon2) {
		// Points this close are treated as identical; the iteration below would divide by a zero
		// sinSigma for them.
		if(Math.abs(lat1 - lat2) < 1.5e-9 && Math.abs(lon1 - lon2) < 1e-9)
			return 0;
		double U1 = Math.atan(Math.tan(lat1) * 0.9966471893352525);
		double U2 = Math.atan(Math.tan(lat2) * 0.9966471893352525);

		double sinU1 = Math.sin(U1);
		double sinU2 = Math.sin(U2);
		double cosU1 = Math.cos(U1);
		double cosU2 = Math.cos(U2);

		double deltaLon = lon2 - lon1;
		// A zero longitude difference is replaced by a tiny one, so points on the same meridian
		// still take the iterative path.
		if(Math.abs(deltaLon) < 1e-10)
			deltaLon = 1e-10;
		int loops = 0;
		double omegaLast = 0.0;
		double omega = deltaLon;
		// Iterates the longitude on the auxiliary sphere until it stops changing; each pass
		// recomputes sigma, alpha and the midpoint term from the previous omega.
		while (loops < 100) {
			double sinOmega = Math.sin(omega);
			double cosOmega = Math.cos(omega);
			double crossA = cosU2 * sinOmega;
			double crossB = cosU1 * sinU2 - sinU1 * cosU2 * cosOmega;
			double sinSigma = Math.sqrt(crossA * crossA + crossB * crossB);
			double cosU1cosU2 = cosU1 * cosU2;
			double cosSigma = sinU1 * sinU2 + cosOmega * cosU1cosU2;
			// atan only returns -π/2..π/2; when cosSigma is negative the tangent is negative and π
			// is added, putting sigma in the second quadrant.
			double tangentSigma = sinSigma / cosSigma;
			double sigma = Math.atan(tangentSigma);
			if(tangentSigma < 0)
				sigma += Math.PI;
			double sinAlpha = cosU1cosU2 * sinOmega / sinSigma;
			double cosAlpha = Math.cos(Math.asin(sinAlpha));
			double cos2SigmaM = cosSigma - sinU1 * 2.0 * sinU2 / (cosAlpha * cosAlpha);
			double C = 0.00020955066654671753 * cosAlpha * cosAlpha
					* ((4.0 - 3.0 * cosAlpha * cosAlpha) * 0.0033528106647474805 + 4.0);
			double twoCos2SigmaMSq = 2.0 * cos2SigmaM * cos2SigmaM;
			omega = deltaLon + (1.0 - C) * 0.0033528106647474805 * sinAlpha
					* (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (twoCos2SigmaMSq - 1.0)));

			// The first pass is never tested because omegaLast is still the 0.0 placeholder;
			// convergence means a relative change below 1e-10 between two passes.
			if (loops > 0) {
				double differ = (omega - omegaLast) / omega;
				if(differ < 0)
					differ = -differ;

				if(differ < 1e-10) {
					double uSq = 0.006739496742276435 * cosAlpha * cosAlpha;
					double B = uSq * (((-0.0458984375 * uSq + 0.072265625) * uSq + -0.125) * uSq + 0.25);
					return ((((-0.01068115234375 * uSq + 0.01953125) * uSq + -0.046875) * uSq + 0.25) * uSq + 1.0)
							* 6.356752314245179E06 * (sigma - B * sinSigma * (cos2SigmaM + 0.25 * B * (cosSigma * (twoCos2SigmaMSq + -1.0)
							+ B * -0.16666666666666666 * cos2SigmaM * (sinSigma * 4.0 * sinSigma + -3.0) * (4.0 * cos2SigmaM * cos2SigmaM + -3.0))));
				}
			}
			loops++;
			omegaLast = omega;
		}
		// Reached only after 100 passes without convergence, e.g. for nearly antipodal points;
		// callers then see a distance of 0.
		return 0.0;
	}

	// transverse Mercator projection around the given central meridian, no false easting or northing
	static GeoPoint toPlanar(double lat, double lon, double revisedLon0) {
		// The result's latitude field receives the east-west coordinate and its longitude field
		// the north-south one; findBestRoute and findBestPolygon only use both through Math.hypot,
		// so their order does not affect distances.
		GeoPoint ret = new GeoPoint();
		double sinLatitude = Math.sin(lat);
		double cosLatitude = Math.cos(lat);
		double tanLatitude = Math.tan(lat);
		double tanSq = tanLatitude * tanLatitude;
		double latModulus = 1.0 - 0.006694379990141317 * sinLatitude * sinLatitude;
		double vphi = 1.0 / Math.sqrt(latModulus);
		// Offset from the central meridian in radians; a point on that meridian gets an east-west
		// value of exactly zero, and points west of it get negative values.
		double longrel = lon - revisedLon0;
		double longrelSq = longrel * longrel;
		double longrelCosSq = longrelSq * cosLatitude * cosLatitude;
		double etaRatio = latModulus * 1.0067394967422765;
		double tanQuad = tanSq * tanSq;
		ret.latitude = vphi * 6.3755857452E06 * longrel * cosLatitude * ((((((-0.0001984126984126984 * tanSq + 0.035515873015873015) * tanSq
				+ -0.09503968253968254) * tanSq + 0.012103174603174604) * longrelCosSq + ((((-0.2 * tanSq + 0.03333333333333333) * etaRatio
				+ 0.06666666666666667 * tanSq + 0.008333333333333333) * etaRatio + -0.016666666666666666 * tanSq) * etaRatio
				+ 0.008333333333333333 * tanQuad)) * longrelCosSq + (etaRatio - tanSq) * 0.16666666666666666) * longrelCosSq + 1.0);
		ret.longitude = (0.9983242984527952 * lat - Math.sin(2.0 * lat) * 0.002514607060518705
				+ Math.sin(4.0 * lat) * 2.6390465943376217e-06 - Math.sin(6.0 * lat) * 3.4180460865957886e-09 + longrelSq * vphi
				* sinLatitude * cosLatitude * ((((((-2.48015873015873e-05 * tanSq + 0.013467261904761905) * tanSq + -0.0771577380952381) * tanSq
				+ 0.034350198412698416) * longrelCosSq + (((((-0.26666666666666666 * tanSq + 0.12222222222222222) * etaRatio
				+ 0.23333333333333334 * tanSq + -0.03888888888888889) * etaRatio + -0.044444444444444446 * tanSq
				+ 0.001388888888888889) * etaRatio + -0.002777777777777778 * tanSq) * etaRatio + tanQuad * 0.001388888888888889)) * longrelCosSq
				+ (etaRatio * (0.16666666666666666 * etaRatio + 0.041666666666666664) + tanSq * -0.041666666666666664)) * longrelCosSq + 0.5))
				* 6.3755857452E06;
		return ret;
	}

	// UTM coordinates with zone and latitude band
	static PositionSample toPositionSample(GeoPoint pLatLon) {
		// Reads the fields crosswise, matching what toGeoPoint returns: the latitude field holds
		// longitude and the longitude field holds latitude.
		double longitude = pLatLon.latitude;
		double latitude = pLatLon.longitude;
		PositionSample result = new PositionSample();
		if(latitude < -1.3962634015954636)
			result.band = 66; // 'B'
		else if(latitude < -1.2566370614359172)
			result.band = 67; // 'C'
		else if(latitude < -1.117010721276371)
			result.band = 68; // 'D'
		else if(latitude < -0.9773843811168246)
			result.band = 69; // 'E'
		else if(latitude < -0.8377580409572782)
			result.band = 70; // 'F'
		else if(latitude < -0.6981317007977318)
			result.band = 71; // 'G'
		else if(latitude < -0.5585053606381855)
			result.band = 72; // 'H'
		else if(latitude < -0.4188790204786391)
			result.band = 74; // 'J'
		else if(latitude < -0.2792526803190927)
			result.band = 75; // 'K'
		else if(latitude < -0.13962634015954636)
			result.band = 76; // 'L'
		else if(latitude < 0)
			result.band = 77; // 'M'
		else if(latitude < 0.13962634015954636)
			result.band = 78; // 'N'
		else if(latitude < 0.2792526803190927)
			result.band = 80; // 'P'
		else if(latitude < 0.4188790204786391)
			result.band = 81; // 'Q'
		else if(latitude < 0.5585053606381855)
			result.band = 82; // 'R'
		else if(latitude < 0.6981317007977318)
			result.band = 83; // 'S'
		else if(latitude < 0.8377580409572782)
			result.band = 84; // 'T'
		else if(latitude < 0.9773843811168246)
			result.band = 85; // 'U'
		else if(latitude < 1.117010721276371)
			result.band = 86; // 'V'
		else if(latitude < 1.2566370614359172)
			result.band = 87; // 'W'
		else if(latitude < 1.4660765716752369)
			result.band = 88; // 'X'
		else
			result.band = 89; // 'Y'

		// zone exceptions for Norway and Svalbard
		int longZone;
		if((result.band == 86) && (longitude >= 0.05235987755982989) && (longitude < 0.20943951023931956))
			longZone = 32;
		else if((result.band == 88) && (longitude >= 0) && (longitude < 0.15707963267948966))
			longZone = 31;
		else if((result.band == 88) && (longitude >= 0.15707963267948966) && (longitude < 0.3665191429188092))
			longZone = 33;
		else if((result.band == 88) && (longitude >= 0.3665191429188092) && (longitude < 0.5759586531581288))
			longZone = 35;
		else if((result.band == 88) && (longitude >= 0.5759586531581288) && (longitude < 0.7330382858376184))
			longZone = 37;
		else {
			// Generic zones come from the longitude and are clamped to 1..60 so the edge
			// longitudes cannot leave that range.
			longZone = (int) (longitude * 9.54929658551372 + 30.0) + 1;
			if(longZone < 1)
				longZone = 1;
			else if(longZone > 60)
				longZone = 60;
		}
		double sinLatitude = Math.sin(latitude);
		double cosLatitude = Math.cos(latitude);
		double tanLatitude = Math.tan(latitude);
		double tanSq = tanLatitude * tanLatitude;
		double latModulus = 1.0 - 0.006694379990141317 * sinLatitude * sinLatitude;
		double vphi = 1.0 / Math.sqrt(latModulus);
		// offset from the zone's central meridian
		double longrel = longitude - (longZone * 2 - 61) * 0.05235987755982989;
		double longrelSq = longrel * longrel;
		double longrelCosSq = longrelSq * cosLatitude * cosLatitude;
		double etaRatio = latModulus * 1.0067394967422765;
		double tanQuad = tanSq * tanSq;
		result.easting = vphi * 6.3755857452E06 * longrel * cosLatitude * ((((((-0.0001984126984126984 * tanSq + 0.035515873015873015) * tanSq
				+ -0.09503968253968254) * tanSq + 0.012103174603174604) * longrelCosSq + ((((-0.2 * tanSq + 0.03333333333333333) * etaRatio
				+ 0.06666666666666667 * tanSq + 0.008333333333333333) * etaRatio + -0.016666666666666666 * tanSq) * etaRatio
				+ 0.008333333333333333 * tanQuad)) * longrelCosSq + (etaRatio - tanSq) * 0.16666666666666666) * longrelCosSq + 1.0) + _FE;
		double northing = (0.9983242984527952 * latitude - Math.sin(latitude * 2.0) * 0.002514607060518705
				+ Math.sin(latitude * 4.0) * 2.6390465943376217e-06 - Math.sin(latitude * 6.0) * 3.4180460865957886e-09 + longrelSq
				* vphi * sinLatitude * cosLatitude * ((((((-2.48015873015873e-05 * tanSq + 0.013467261904761905) * tanSq + -0.0771577380952381)
				* tanSq + 0.034350198412698416) * longrelCosSq + (((((-0.26666666666666666 * tanSq + 0.12222222222222222) * etaRatio
				+ 0.23333333333333334 * tanSq + -0.03888888888888889) * etaRatio + -0.044444444444444446 * tanSq
				+ 0.001388888888888889) * etaRatio + -0.002777777777777778 * tanSq) * etaRatio + tanQuad * 0.001388888888888889)) * longrelCosSq
				+ (etaRatio * (0.16666666666666666 * etaRatio + 0.041666666666666664) + tanSq * -0.041666666666666664)) * longrelCosSq + 0.5))
				* 6.3755857452E06;
		// Negative latitudes get the false northing added, matching the band test in toGeoPoint.
		result.northing = latitude < 0 ? northing + _FN : northing;
		result.zone = longZone;
		return result;
	}

	// synthetic track of two circles joined by two arcs, one fix per second
	static ArrayList<Fix> generateSampleTrack(long dtg){
		// Builds 2201 fixes (300 + 800 + 800 + 301) in zone 32, band 'V': a short arc, two large
		// arcs meeting at index 1100, then a mirrored short arc. That is more than MAX_POINTS, so
		// the route searches downsample it.
		ArrayList<Fix> fixes = new ArrayList<Fix>();
		Fix fx;
		final double radius = 1200.0;
		PositionSample sample = new PositionSample();
		sample.band = 'V';
		sample.zone = 32;
		final double leadIn = 0;
		final double leadOut = 0;
		// Band 'V' is at least 'N', so toGeoPoint treats these northings as northern and does not
		// subtract _FN.
		for(int a=0;a<300;a++) {
			double fraction = 0.00892648348196*a;
			sample.easting = Math.sin(fraction) * radius + 498500.0 + leadOut;
			sample.northing = 6660000.0 - radius * Math.cos(fraction) + leadIn;
			GeoPoint pos = toGeoPoint(sample);
			fx = new Fix();
			// Swapped back because toGeoPoint puts latitude in its longitude field.
			fx.latitude = pos.longitude;
			fx.longitude = pos.latitude;
			// Altitude follows a slow sine around 1400 with amplitude 500; pressure is first set
			// to the same value.
			fx.pressure = fx.altitude = (int)Math.floor(Math.sin(a*0.003) * 500.0 + 1400.0);
			// Fixes 10 and 11 get a 30-unit altitude step; the next line then sets pressure to
			// altitude + 5 for every fix in this loop.
			if((a == 10) || (a == 11))
				fx.pressure = fx.altitude += 30;
			fx.pressure = fx.altitude + 5;
			// Timestamps advance 1000 per fix from dtg, one fix per second if dtg is in
			// milliseconds.
			fx.timestamp = dtg + a*1000L;
			fixes.add(fx);
		}
		final double radius2 = 2154.10196625;
		// The second arc runs its angle down from 800 steps to 1, ending near the point where the
		// third arc starts.
		for(int a=300;a<1100;a++) {
			double fraction = (1100 - a)*0.0033474313057;
			sample.easting = 500000.0 - Math.sin(fraction) * radius2 + leadOut;
			sample.northing = Math.cos(fraction) * radius2 + 6663000.0 + leadIn;
			GeoPoint pos = toGeoPoint(sample);
			fx = new Fix();
			fx.latitude = pos.longitude;
			fx.longitude = pos.latitude;
			fx.pressure = fx.altitude = (int)Math.floor(Math.sin(a*0.003) * 500.0 + 1400.0);
			fx.pressure += 5;
			fx.timestamp = dtg + a*1000L;
			fixes.add(fx);
		}
		for(int a=1100;a<1900;a++) {
			double fraction = (a-1100)*0.0033474313057;
			sample.easting = Math.sin(fraction) * radius2 + 500000.0 + leadOut;
			sample.northing = Math.cos(fraction) * radius2 + 6663000.0 + leadIn;
			GeoPoint pos = toGeoPoint(sample);
			fx = new Fix();
			fx.latitude = pos.longitude;
			fx.longitude = pos.latitude;
			fx.pressure = fx.altitude = (int)Math.floor(Math.sin(a*0.003) * 500.0 + 1400.0);
			fx.pressure += 5;
			fx.timestamp = dtg + a*1000L;
			fixes.add(fx);
		}
		// Inclusive upper bound: this loop adds 301 fixes, and the final angle of 0 returns to the
		// mirror of the track's first point.
		for(int a=1900;a<=2200;a++) {
			double fraction = (2200 - a)*0.00892648348196;
			sample.easting = 501500.0 - Math.sin(fraction) * radius + leadOut;
			sample.northing = 6660000.0 - radius * Math.cos(fraction) + leadIn;
			GeoPoint pos = toGeoPoint(sample);
			fx = new Fix();
			fx.latitude = pos.longitude;
			fx.longitude = pos.latitude;
			fx.pressure = fx.altitude = (int)Math.floor(Math.sin(a*0.003) * 500.0 + 1400.0);
			fx.pressure += 5;
			fx.timestamp = dtg + a*1000L;
			fixes.add(fx);
		}
		return fixes;
	}

	// inverse of toPositionSample: the latitude field holds the longitude and the longitude field the latitude, both in radians
	static GeoPoint toGeoPoint(PositionSample pPos) {
		GeoPoint ret = new GeoPoint();
		// Bands from 'N' upward are northern; lower bands had _FN added, so it is removed before
		// the northing becomes the meridional angle mu.
		double mu = (pPos.band >= 'N' ? pPos.northing : pPos.northing - _FN) * 1.571116057864735e-07;
		// footprint latitude
		double phi1 = Math.sin(8.0 * mu) * 1.703599323859631e-11 + Math.sin(6.0 * mu) * 7.447813767503948e-09
				+ Math.sin(4.0 * mu) * 3.700949035620534e-06 + Math.sin(2.0 * mu) * 0.0025188265843906882 + mu;
		double sinPhi1 = Math.sin(phi1);
		double tanPhi1 = Math.tan(phi1);
		double tanSq = tanPhi1 * tanPhi1;
		double latModulus = 1.0 - 0.006694379990141317 * sinPhi1 * sinPhi1;
		double etaRatio = 1.0067394967422765 * latModulus;
		// Easting relative to the zone centre, scaled by the local radius term; it is zero on the
		// central meridian.
		double r1 = (pPos.easting - _FE) * 1.5684833362218868e-07 * Math.sqrt(latModulus);
		double r1Sq = r1 * r1;
		double tanQuad = tanSq * tanSq;
		double etaSixth = -0.16666666666666666 * etaRatio;
		// Latitude is written into the longitude field, matching the crosswise convention
		// toPositionSample reads.
		ret.longitude = ((((((0.0390625 * tanSq + 0.1015625) * tanSq + 0.09010416666666667) * tanSq + 0.034350198412698416) * r1Sq
				+ (((((0.26666666666666666 * tanSq + -0.12222222222222222) * etaRatio + -1.1833333333333333 * tanSq + 0.35) * etaRatio
				+ (tanSq * -0.3125 + 2.0416666666666665) * tanSq + -0.3125) * etaRatio + (0.75 * tanSq + -1.25) * tanSq) * etaRatio + tanQuad * -0.5))
				* r1Sq + ((etaSixth + -0.375 * tanSq + 0.375) * etaRatio + 0.5 * tanSq)) * r1Sq + -0.5) * (tanPhi1 * r1Sq * etaRatio) + phi1;
		// Longitude goes into the latitude field and is made absolute by adding the zone's central
		// meridian, computed with the same (2*zone-61) multiplier as toPositionSample.
		ret.latitude = ((((((-0.14285714285714285 * tanSq + -0.2619047619047619) * tanSq + -0.13134920634920635) * tanSq
				+ -0.012103174603174604) * r1Sq + (etaRatio
				* (((tanSq * 0.2 + -0.03333333333333333) * etaRatio + -0.5666666666666667 * tanSq + 0.075) * etaRatio + 0.6 * tanSq)
				+ tanQuad * 0.2)) * r1Sq + (etaSixth + tanSq * -0.3333333333333333)) * r1Sq + 1.0) * (r1 / Math.cos(phi1))
				+ (pPos.zone * 2 - 61) * 0.05235987755982989;
		return ret;
	}
}
