/*
 * Holds a mutable 3D point whose set methods change it in place: they add, subtract or scale
 * components one by one. getDistance gives the Euclidean distance, and rotate turns x and y about
 * a pivot while leaving z as it is.
 */
package com.elrebex.common;

public class H5Point {
	/**
	 * Shared mutable instance used as the pivot by rotateOrigion, so changing its coordinates
	 * moves that pivot for every caller.
	 */
	public static final H5Point originPoint = new H5Point(0,0);
	
	protected float px;
	protected float py;
	protected float pz;
	
	public H5Point(float px, float py) {
		this.px = px;
		this.py = py;
		this.pz = 0;
	}

	public H5Point(float px, float py, float pz) {
		this.px = px;
		this.py = py;
		this.pz = pz;
	}

	public H5Point(H5Point pt){
		this.px = pt.px;
		this.py = pt.py;
		this.pz = pt.pz;
	}
	
	public H5Point() {
		this.px = 0;
		this.py = 0;
		this.pz = 0;
	}

	public float getPx() { return px; }
	public float getPy() { return py; }
	public float getPz() { return pz; }

	public void setPx(float px) { this.px = px; }
	public void setPy(float py) { this.py = py; }
	public void setPz(float pz) { this.pz = pz; }

	public void setAcum(float x, float y, float z){
		px += x;
		py += y;
		pz += z;
	}

	public void setAcum(H5Point p){
		px += p.getPx();
		py += p.getPy();
		pz += p.getPz();
	}
	
	public void setSub(H5Point p){
		px -= p.getPx();
		py -= p.getPy();
		pz -= p.getPz();
	}
	
	/**
	 * Multiplies component by component, not a dot product: (2,3,4) times (1,0,2) becomes (2,0,8).
	 */
	public void setMul(H5Point p){
		px *= p.getPx();
		py *= p.getPy();
		pz *= p.getPz();
	}
	
	public void setMul(float x,float y, float z){
		px *= x;
		py *= y;
		pz *= z;
	}
	
	public void setMul(float mul){
		px *= mul;
		py *= mul;
		pz *= mul;
	}

	public void copy(H5Point ori){
		this.px = ori.px;
		this.py = ori.py;
		this.pz = ori.pz;
	}
	
	public float getDistance(H5Point p2) {
		float x = this.px - p2.getPx();
		float y = this.py - p2.getPy();
		float z = this.pz - p2.getPz();
		
		return (float) Math.sqrt(x*x + y*y + z*z);
	}
	
	// angle is in degrees
	public void rotate(H5Point origin, float angle){
		// Converts degrees to radians with pi/180, so 90 becomes about 1.5708.
		float f = (float) (angle*0.017453292519943295);
		float x = this.px - origin.px;
		float y = this.py - origin.py;
		// Counter-clockwise rotation of the offset from origin: (1,0) about (0,0) by 90 ends near
		// (0,1), up to float rounding.
		float nx = (float) (x * Math.cos(f) - y * Math.sin(f));
		float ny = (float) (x * Math.sin(f) + y * Math.cos(f));
		this.px = nx + origin.px;
		this.py = ny + origin.py;
	}
	
	public void rotateOrigion(float angle){
		rotate(originPoint, angle);
	}
}
