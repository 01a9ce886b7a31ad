package com.dallaria.sorensen;

/**
 * Accumulator of counts and sums, all starting at zero. Each instance creates its own
 * PolygonResult, so settings is never shared between instances.
 */
class TaskStatistics {
    int startCount = 0;
    int endCount = 0;
    int taskType = 0;
    double totalDistance = 0;
    int minimumSpeed = 0;
    int maximumSpeed = 0;
    int turnCount = 0;
    double startHeight = 0;
    double goalHeight = 0;
    double speedSum = 0;
    int leaderCount = 0;
    int arrivalCount = 0;
    int dnfCount = 0;
    int dayCount = 0;
    double bestDistance = 0;
    double bestSpeed = 0;
    double averageSpeed = 0;
    double averageHeight = 0;
    int penaltyCount = 0;
    int taskCount = 0;
    int gateCount = 0;
    int scoreCount = 0;
    int rankCount = 0;
    double headingSum = 0;
    double bearingSum = 0;
    double radiusSum = 0;
    double maximumRadius = 0;
    double minimumRadius = 0;
    int sampleCount = 0;
    int fixCount = 0;
    int flagCount = 0;
    double weightX = 0;
    double weightY = 0;
    double weightZ = 0;
    PolygonResult settings = new PolygonResult();

    TaskStatistics() {
    }
}
