/*
 * Plain data holder whose fields are grouped by task kind: free, one-point, two-point, three-point
 * and closed. Each group pairs int start, turn and end fields with double leg and distance fields;
 * the closed group adds a gap and a score. Nothing here computes them, so the code that fills an
 * instance decides what they hold.
 */
package com.dallaria.sorensen;

/**
 * Accumulator of counts and sums, all starting at zero. Each instance creates its own
 * PolygonResult, so bestTriangles is never shared between instances.
 */
class TaskStatistics {
    int startCount = 0;
    int freeStart = 0;
    int freeEnd = 0;
    double freeDistance = 0;
    int onePointStart = 0;
    int onePointTurn = 0;
    int onePointEnd = 0;
    double onePointLeg1 = 0;
    double onePointLeg2 = 0;
    double onePointDistance = 0;
    int twoPointStart = 0;
    int twoPointTurn1 = 0;
    int twoPointTurn2 = 0;
    int twoPointEnd = 0;
    double twoPointLeg1 = 0;
    double twoPointLeg2 = 0;
    double twoPointLeg3 = 0;
    double twoPointDistance = 0;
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
    int closedStart = 0;
    int closedTurn = 0;
    int closedEnd = 0;
    double closedLeg = 0;
    double closedGap = 0;
    double closedScore = 0;
    PolygonResult bestTriangles = new PolygonResult();

    TaskStatistics() {
    }
}
