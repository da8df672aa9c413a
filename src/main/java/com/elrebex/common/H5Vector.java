/*
 * Holds a mutable 3D vector with in-place arithmetic. getDeterminant returns its Euclidean length,
 * and normalizing divides by that length. getPosFromPoint walks a given length along the direction
 * from a start point. getAngle, reflect and rotation2D cover direction, mirroring and xy rotation.
 */
package com.elrebex.common;

public class H5Vector {

	protected float vx;
	protected float vy;
	protected float vz;
	
	public H5Vector() {
		this.vx = 0;
		this.vy = 0;
		this.vz = 0;
	}
	
	public H5Vector(float vx, float vy, float vz) {
		this.vx = vx;
		this.vy = vy;
		this.vz = vz;
	}
	
	/**
	 * Points from p2 to p1, e.g. p1 (3,1,0) and p2 (1,1,0) give (2,0,0).
	 */
	public H5Vector(H5Point p1, H5Point p2) {
		this.vx = p1.getPx() - p2.getPx();
		this.vy = p1.getPy() - p2.getPy();
		this.vz = p1.getPz() - p2.getPz();
	}

	public H5Vector(H5Vector vec) {
		this.vx = vec.vx;
		this.vy = vec.vy;
		this.vz = vec.vz;
	}

	public static H5Vector normailize(H5Vector vec){
		H5Vector ret = new H5Vector(vec);
		ret.normailze();
		return ret;
	}
	
	/**
	 * A zero-length vector is left unchanged, which avoids dividing by zero.
	 */
	public void normailze(){
		float det = getDeterminant();
		if(det != 0){
			vx /= det;
			vy /= det;
			vz /= det;
		}
	}

	public H5Vector getNormailized(){
		H5Vector ret = new H5Vector(this);
		ret.normailze();
		return ret;
	}

	public float getVx() { return vx; }
	public float getVy() { return vy; }
	public float getVz() { return vz; }

	public void setVx(float vx) { this.vx = vx; }
	public void setVy(float vy) { this.vy = vy; }
	public void setVz(float vz) { this.vz = vz; }
	
	public void setAcum(float vx, float vy, float vz){
		this.vx += vx;
		this.vy += vy;
		this.vz += vz;
	}
	
	public void setAcum(H5Vector vec){
		this.vx += vec.getVx();
		this.vy += vec.getVy();
		this.vz += vec.getVz();
	}
	
	public void setVector(float vx, float vy, float vz){
		this.vx = vx;
		this.vy = vy;
		this.vz = vz;
	}
	
	public void setMultiply(float mul){
		vx *= mul;
		vy *= mul;
		vz *= mul;
	}

	public float getDeterminant(){
		return (float) Math.sqrt(vx*vx + vy*vy + vz*vz);
	}

	public H5Point getPosFromPoint(H5Point stPoint, float length){
		H5Vector nvec = getNormailized();
		return new H5Point(stPoint.getPx() + nvec.getVx()*length, stPoint.getPy() + nvec.getVy()*length, stPoint.getPz() + nvec.getVz()*length);
	}

	/**
	 * Returns radians in [0, 2pi) from the +x axis, e.g. (0,-1,0) gives 3pi/2. Normalization is
	 * done in 3D, so a nonzero vz shrinks vx and changes the angle.
	 */
	public float getAngle(){
		H5Vector vec = new H5Vector(this);
		vec.normailze();
		float angle = (float) Math.acos(vec.getVx());
		if(vec.getVy() < 0){
			angle = (float) Math.acos(-vec.getVx()) + (float) Math.PI;
		}
		return angle;
	}
	
	public void reflect(H5Vector refer){
		
		// Mirrors this vector about the (normalized) reference direction: 2(V.D)D - V
		refer.normailze();
		
		// refer was normalized in place just above, so the caller's vector changes too. Example:
		// V=(1,1,0) and D=(1,0,0) give coef 2 and a result of (1,-1,0).
		float coef = 2.0f * (refer.getVx()*vx + refer.getVy()*vy + refer.getVz()*vz);
		
		vx = coef * refer.getVx() - vx;
		vy = coef * refer.getVy() - vy;
		vz = coef * refer.getVz() - vz;
	}
	
	/**
	 * angle is in radians; only x and y change, and vz is kept.
	 */
	public void rotation2D(H5Point pivot, float angle){
		
		float sinpie = (float) Math.sin(angle);
		float cospie = (float) Math.cos(angle);

		// Positive angles turn clockwise, opposite to H5Point.rotate: (1,0) by pi/2 becomes about
		// (0,-1).
		float newx = (getVx() * cospie + getVy() * sinpie);
		float newy = (-sinpie * getVx() + getVy() * cospie);
		
		setVx(newx);
		setVy(newy);
	}
}
