package com.dallaria.sorensen;

/**
 * The best triangles found in a track (RouteFinder.findBestPolygon): index1..5 and the first
 * sides for the best one of any shape, index6..10 and the second sides for the best FAI one.
 */
class PolygonResult {
    boolean valid = false;
    int index1 = 0;
    int index2 = 0;
    int index3 = 0;
    int index4 = 0;
    int index5 = 0;
    int index6 = 0;
    int index7 = 0;
    int index8 = 0;
    int index9 = 0;
    int index10 = 0;
    double side12 = 0;
    double side23 = 0;
    double side31 = 0;
    double closing = 0;
    double perimeter = 0;
    double secondSide12 = 0;
    double secondSide23 = 0;
    double secondSide31 = 0;
    double secondClosing = 0;
    double secondPerimeter = 0;
}
