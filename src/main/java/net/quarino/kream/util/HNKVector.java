/*
 * Mutable 3D float vector with in-place arithmetic, plus helpers that return new objects:
 * normalized copies, a point offset along the vector, and the vector's angle in the xy plane.
 * getDeterminant returns the Euclidean length, which normailze divides by. A zero vector is left
 * unchanged rather than divided by zero.
 */
package net.quarino.kream.util;

public class HNKVector {

	public float x=0;
	public float y=0;
	public float z=0;
	
	public HNKVector() {
		x=0;
		y=0;
		z=0;
	}
	
	public HNKVector(float vx, float vy, float vz) {
		this.x = vx;
		this.y = vy;
		this.z = vz;
	}
	
	/**
	 * Points from p2 to p1: p1 (3, 4, 0) and p2 (1, 1, 0) give (2, 3, 0).
	 */
	public HNKVector(HNKPoint p1, HNKPoint p2) {
		this.x = p1.x - p2.x;
		this.y = p1.y - p2.y;
		this.z = p1.z - p2.z;
	}
	
	public HNKVector(HNKVector vec) {
		this.x = vec.x;
		this.y = vec.y;
		this.z = vec.z;
	}

	/**
	 * Normalizes a copy, so the argument keeps its length.
	 */
	public static HNKVector normailize(HNKVector vec) {
		HNKVector ret = new HNKVector(vec);
		ret.normailze();
		return ret;
	}
	
	/****
	 * 벡터의 길이를 1로 만드는 작업
	 */
	public void normailze() {
		float det = this.getDeterminant();
		if(det != 0) {
			this.x /= det;
			this.y /= det;
			this.z /= det;
		}
	}
	
	public HNKVector getNormailized() {
		HNKVector ret = new HNKVector(this);
		ret.normailze();
		return ret;
	}
	
	public float getVx() {
		return this.x;
	}
	
	public float getVy() {
		return this.y;
	}
	
	public float getVz() {
		return this.z;
	}
	
	public void set(HNKVector vec) {
		this.x = vec.x;
		this.y = vec.y;
		this.z = vec.z;
	}
	
	public void setVx(float vx) {
		this.x = vx;
	}
	
	public void setVy(float vy) {
		this.y = vy;
	}
	
	public void setVz(float vz) {
		this.z = vz;
	}
	
	public void setAcum(float vx, float vy, float vz) {
		this.x += vx;
		this.y += vy;
		this.z += vz;
	}
	
	public void setAcum(HNKVector vec) {
		this.x += vec.x;
		this.y += vec.y;
		this.z += vec.z;
	}
	
	public void setVector(float vx, float vy, float vz) {
		this.x = vx;
		this.y = vy;
		this.z = vz;
	}	
	
	public void setVector(HNKPoint p1, HNKPoint p2) {
		this.x = p1.x - p2.x;
		this.y = p1.y - p2.y;
		this.z = p1.z - p2.z;
	}
	
	public void setMultiply(float mul) {
		this.x *= mul;
		this.y *= mul;
		this.z *= mul;
	}
	
	public void setMultiply(float mx, float my, float mz) {
		this.x *= mx;
		this.y *= my;
		this.z *= mz;
	}
	
	//길이를 구한다.
	public float getDeterminant() {
		return (float) Math.sqrt((this.x * this.x) + (this.y * this.y) + (this.z * this.z));
	}
	
	//시작 점을 기준으로 length 값만큼 떨어진 곳의 좌표를 얻어옴
	public HNKPoint getPosFromPoint(HNKPoint stPoint, float length) {
		HNKVector nvec = this.getNormailized();
		// Moves along the unit direction: vector (3, 4, 0) from (1, 1, 0) with length 10 gives (7,
		// 9, 0), and a zero vector returns a point equal to stPoint.
		return new HNKPoint(stPoint.x + (nvec.x * length), stPoint.y + (nvec.y * length), stPoint.z + (nvec.z * length));
	}
	
	//각도를 구한다.
	public float getAngle() {
		HNKVector vec = new HNKVector(this);
		vec.normailze();
		// Returns radians in [0, 2π): acos covers the upper half, and for negative y, acos(-x) + π
		// covers the lower half, so (0, -1, 0) gives 3π/2. z takes part in normalizing, so (1, 0,
		// 1) gives π/4, and a zero vector gives π/2.
		float angle = (float) Math.acos(vec.x);
		if(vec.y < 0) {
			angle = (float) Math.acos(-vec.x) + (float) Math.PI;
		}
		return angle;
	}
	
	//반사 방향을 구한다.
	public void reflect(HNKVector refer) {
		// r = 2(V. N)N - V
		refer.normailze();
		float coef = 2 * (refer.x*this.x + refer.y*this.y + refer.z*this.z);
		// Mirrors this vector across the line of refer: V (1, 1, 0) with N (0, 1, 0) gives coef 2
		// and the result (-1, 1, 0).
		this.x = coef*refer.x - this.x;
		this.y = coef*refer.y - this.y;
		this.z = coef*refer.z - this.z;
	}

	public void rotation2D(HNKPoint pivot, float angle) {
		float sinpie = (float)Math.sin(angle); // angle은 라디안 회전각입니다.
		float cospie = (float)Math.cos(angle);

		// A positive angle turns from +x toward -y, the opposite direction to HNKPoint.rotate: (1,
		// 0) rotated by π/2 becomes about (0, -1), and z is unchanged.
		float newx = (x * cospie) + (y * sinpie);
		float newy = (-sinpie * x) + (y * cospie);

		this.setVx(newx);
		this.setVy(newy);
	}

	public void rotation2DDegree(HNKPoint pivot, float angleDegree) {
		// Converts degrees to radians before delegating.
		rotation2D(pivot, (float)(angleDegree*Math.PI/180.0));
	}

}
