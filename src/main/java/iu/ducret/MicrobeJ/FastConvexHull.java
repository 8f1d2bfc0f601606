/*
 * Computes the convex hull of a point list with a monotone-chain scan over the points sorted by x.
 * One chain goes left to right and another right to left, each dropping its middle point whenever
 * the last three points fail rightTurn(). The chains are joined without repeating the two end
 * points; at least two points are needed, or get(1) throws IndexOutOfBoundsException.
 */
package iu.ducret.MicrobeJ;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FastConvexHull {
    
    public ArrayList<Point2D.Double> execute (ArrayList<Point2D.Double> points) {
        ArrayList<Point2D.Double> xSorted = new ArrayList<Point2D.Double>(points);
        // Collections.sort is stable and compares only x, so points with equal x keep their input
        // order.
        Collections.sort(xSorted, new XCompare());
        
        int n = xSorted.size();
        Point2D.Double[] lUpper = new Point2D.Double[n];
     
        lUpper[0] = xSorted.get(0);
        lUpper[1] = xSorted.get(1);
     
        int lUpperSize = 2;
     
        for (int i = 2; i < n; i++) {
            lUpper[lUpperSize] = xSorted.get(i);
            lUpperSize++;
     
            // For (0,0), (1,1), (2,0) the cross product here is -2, so (1,1) is dropped from this
            // chain and (0,0), (2,0) remain.
            while (lUpperSize > 2 && !rightTurn(lUpper[lUpperSize - 3], lUpper[lUpperSize - 2], lUpper[lUpperSize - 1])) {
                // Remove the middle point of the three last
                lUpper[lUpperSize - 2] = lUpper[lUpperSize - 1];
                lUpperSize--;
            }
        }
     
        Point2D.Double[] lLower = new Point2D.Double[n];
     
        lLower[0] = xSorted.get(n - 1);
        lLower[1] = xSorted.get(n - 2);
     
        int lLowerSize = 2;
     
        // The same scan runs from the largest x back to the smallest; for (0,0), (1,1), (2,0) the
        // product is 2 and (1,1) is kept.
        for (int i = n - 3; i >= 0; i--) {
            lLower[lLowerSize] = xSorted.get(i);
            lLowerSize++;
     
            while (lLowerSize > 2 && !rightTurn(lLower[lLowerSize - 3], lLower[lLowerSize - 2], lLower[lLowerSize - 1])) {
                // Remove the middle point of the three last
                lLower[lLowerSize - 2] = lLower[lLowerSize - 1];
                lLowerSize--;
            }
        }
     
        ArrayList<Point2D.Double> result = new ArrayList<Point2D.Double>();
     
        for (int i = 0; i < lUpperSize; i++) {
            result.add(lUpper[i]);
        }
     
        // The first and last entries of this chain are the x-extreme points that already start and
        // end the first chain, so they are skipped; the example gives (0,0), (2,0), (1,1).
        for (int i = 1; i < lLowerSize - 1; i++) {
            result.add(lLower[i]);
        }
     
        return result;
    }
    
    private boolean rightTurn(Point2D.Double a, Point2D.Double b, Point2D.Double c) {
        // This is the cross product of (b - a) and (c - a); collinear points give 0 and count as
        // no turn, so the middle one is removed.
        return (b.x - a.x)*(c.y - a.y) - (b.y - a.y)*(c.x - a.x) > 0;
    }
    
    private class XCompare implements Comparator<Point2D.Double> {
    
        @Override
        public int compare(Point2D.Double o1, Point2D.Double o2) {
            return new Double(o1.x).compareTo(new Double(o2.x));
        }
    
    }
    
}
