package iu.ducret.MicrobeJ;

import ij.process.FloatProcessor;

/**
 * A small working replacement for outside code (an ImageJ plug-in's shape-index map), written from
 * its caller in this project (ClusterSegmentation.getShapeIndex): only the member it calls.
 */
public class Shape_Index_Map {

    /**
     * Shape index of the intensity surface, from the eigenvalues k1 >= k2 of its Hessian:
     * (2/π)·atan((k1 + k2)/(k2 - k1)), from -1 (cup, a dark spot) through 0 (saddle) to 1 (cap, a
     * bright spot); flat pixels give 0. The second derivatives are taken on the 3 x 3 block that
     * ends at each pixel, so the value at (x, y) is the shape index of (x-1, y-1); the caller
     * translates the map by (-1, -1). Pixels beyond the edges repeat the edge.
     */
    public static FloatProcessor getShapeIndex(FloatProcessor ip) {
        int w = ip.getWidth(), h = ip.getHeight();
        FloatProcessor si = new FloatProcessor(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double c = get(ip, x - 1, y - 1);
                double dxx = get(ip, x, y - 1) - 2 * c + get(ip, x - 2, y - 1);
                double dyy = get(ip, x - 1, y) - 2 * c + get(ip, x - 1, y - 2);
                double dxy = (get(ip, x, y) - get(ip, x - 2, y) - get(ip, x, y - 2) + get(ip, x - 2, y - 2)) / 4;
                double r = Math.sqrt((dxx - dyy) * (dxx - dyy) + 4 * dxy * dxy);
                // k1 - k2 = r and k1 + k2 = dxx + dyy.
                si.setf(x, y, (float) (2 / Math.PI * Math.atan2(-(dxx + dyy), r)));
            }
        }
        return si;
    }

    private static double get(FloatProcessor ip, int x, int y) {
        return ip.getf(Math.max(0, Math.min(ip.getWidth() - 1, x)), Math.max(0, Math.min(ip.getHeight() - 1, y)));
    }
}
