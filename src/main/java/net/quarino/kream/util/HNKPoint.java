/*
 * Mutable 3D point with float coordinates that are changed in place. The set methods overwrite
 * coordinates, and setAcum, setSub and setMul combine them component by component with another
 * point or with factors. getDistance measures Euclidean distance, and rotate turns x and y about a
 * centre while leaving z alone. The static constants are shared instances that callers can also
 * modify.
 */
package net.quarino.kream.util;

public class HNKPoint {

    public static final HNKPoint POINT_0 = new HNKPoint(0F);
    /**
     * POINT_0_0 and POINT_ORIGIN are the same object as POINT_0, so a change made through any of
     * the three shows through all of them, including in rotateOrigion.
     */
    public static final HNKPoint POINT_0_0 = POINT_0;
    public static final HNKPoint POINT_1 = new HNKPoint(1F);
    public static final HNKPoint POINT_1_1 = new HNKPoint(1F, 1F);
    public static final HNKPoint POINT_ORIGIN = POINT_0;

    public float x=0;
    public float y=0;
    public float z=0;
    
    public HNKPoint() {}
    public HNKPoint(float px) {
        this.x = px;
    }
    public HNKPoint(float px, float py) {
        this.x = px;
        this.y = py;
    }
    public HNKPoint(float px, float py, float pz) {
        this.x = px;
        this.y = py;
        this.z = pz;
    }
    
    
    public HNKPoint(HNKPoint pt) {
        this.x = pt.x;
        this.y = pt.y;
        this.z = pt.z;
    }
    
    
    public float getPx() {
        return this.x;
    }
    
    public float getPy() {
        return this.y;
    }
    
    public float getPz() {
        return this.z;
    }
    
    public void set(HNKPoint p) {
        this.set(p.x, p.y, p.z);
    }
    
    /**
     * Unlike setPx, the one- and two-argument set forms also reset the coordinates they are not
     * given to 0.
     */
    public void set(float px) {
        this.x = px;
        this.y = 0;
        this.z = 0;
    }
    public void set(float px, float py) {
        this.x = px;
        this.y = py;
        this.z = 0;
    }
    public void set(float px, float py, float pz) {
        this.x = px;
        this.y = py;
        this.z = pz;
    }
    
    
    public void setPx(float px) {
        this.x = px;
    }

    public void setPy(float py) {
        this.y = py;
    }

    public void setPz(float pz) {
        this.z = pz;
    }
    
    public void setAcum(float px, float py, float pz) {
        this.x += px;
        this.y += py;
        this.z += pz;
    }

    public void setAcum(HNKPoint p) {
        this.x += p.x;
        this.y += p.y;
        this.z += p.z;
    }
    
    public void setSub(HNKPoint p) {
        this.x -= p.x;
        this.y -= p.y;
        this.z -= p.z;
    }
    
    public void setMul(HNKPoint p) {
        this.x *= p.x;
        this.y *= p.y;
        this.z *= p.z;
    }
    public void setMul(float px, float py, float pz) {
        this.x *= px;
        this.y *= py;
        this.z *= pz;
    }    
    
    public void setMul(float mul) {
        this.x *= mul;
        this.y *= mul;
        this.z *= mul;
    }
    
    public void copy(HNKPoint ori) {
        this.x = ori.x;
        this.y = ori.y;
        this.z = ori.z;
    }
    
    
    /**
     * 두 좌표 사이의 길이를 반환한다.
     */
    public float getDistance(HNKPoint p2 ) {
        float dx = this.x - p2.x;
        float dy = this.y - p2.y;
        float dz = this.z - p2.z;
        return (float) Math.sqrt( dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * This two-dimensional form ignores z: from (0, 0, 5) to (3, 4) it returns 5.
     */
    public float getDistance(float px, float py ) {
        float dx = this.x - px;
        float dy = this.y - py;
        return (float) Math.sqrt( dx * dx + dy * dy );
    }
    
    public float getDistance(float px, float py, float pz ) {
        float dx = this.x - px;
        float dy = this.y - py;
        float dz = this.z - pz;
        return (float) Math.sqrt( dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * 한 점을 중심으로 주어진 좌표를 회전한다.
     * @param origin 회전 중심
     * @param angle 회전각(도)
     */
    public void rotate(
            HNKPoint origin,
            float angle) {
        
        // Multiplies by pi/180 to turn degrees into the radians that Math.sin and Math.cos take.
        float angle_conv = 0.01745329251994329576923690768489F * angle;
        float dx = this.x - origin.x;
        float dy = this.y - origin.y;
        
        // Standard rotation, where a positive angle turns from +x toward +y: (1, 0) rotated 90
        // degrees about the origin becomes roughly (0, 1), with float rounding leaving a tiny x
        // instead of exactly 0.
        float nx = (float) (Math.cos(angle_conv) * dx - Math.sin(angle_conv) * dy);
        float ny = (float) (Math.sin(angle_conv) * dx + Math.cos(angle_conv) * dy);
        // z is not touched, so the rotation happens in the plane parallel to xy at the point's own
        // z.
        this.x = nx + origin.x;
        this.y = ny + origin.y;
    }
    
    /**
     * 이것은 원점을 기준으로 돌리는 루틴이다.
     * @param angle 회전각(도)
     */
    public void rotateOrigion(float angle) {
        rotate(POINT_ORIGIN, angle);
    }
}
