/*
 * Pairs a point with its distance, the element type returned by KnnManager.getKnn.
 */
package com.midadex.isimilar.similarity;

public class DistPoint {
    private double dist;
    private Point  point;

    public DistPoint(double dist, Point point) {
        this.dist = dist;
        this.point = point;
    }

    public double getDist() {
        return dist;
    }

    public Point getPoint() {
        return point;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // Hashing and equality both use the bit pattern of dist, so NaN matches NaN and 0.0
        // differs from -0.0, and equal objects keep equal hash codes.
        temp = Double.doubleToLongBits(dist);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((point == null) ? 0 : point.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        DistPoint other = (DistPoint) obj;
        if (Double.doubleToLongBits(dist) != Double
                .doubleToLongBits(other.dist))
            return false;
        return point.equals(other.point);
    }

    @Override
    public String toString() {
        // %f prints dist with six decimal places, for example 1.5 as 1.500000.
        return String.format("Dist is %f, %s", dist, point.toString());
    }
}
