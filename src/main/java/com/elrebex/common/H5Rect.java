/*
 * Describes an axis-aligned rectangle from a corner point pos, extending width along +x and height
 * along +y. Point tests and collision checks compare coordinates against those edges.
 * getMergedRect builds the bounding box of two rectangles.
 */
package com.elrebex.common;

public class H5Rect {
	
	private float width;
	private float height;
	/**
	 * Stored by reference from the constructor or setPos, so moving that point elsewhere moves
	 * this rectangle; only the copy constructor makes its own point.
	 */
	private H5Point pos;
	
	public H5Rect(float width, float height, H5Point pos){
		this.width = width;
		this.height = height;
		this.pos = pos;
	}
	
	public H5Rect(float xpos, float ypos, float width, float height){
		this.pos = new H5Point(xpos, ypos);
		this.width = width;
		this.height = height;
	}
	
	public H5Rect(float width, float height) {
		this.width = width;
		this.height = height;
		this.pos = new H5Point(0, 0);
	}
	
	public H5Rect(H5Rect rect){
		pos = new H5Point(rect.getPos());
		width = rect.width;
		height = rect.height;
	}
	
	public H5Rect() {
		this.width = 0;
		this.height = 0;
		this.pos = new H5Point(0, 0);
	}
	
	public float getRectArea(){
		return width*height;
	}
	
	public void setPos(H5Point pos) {
		this.pos = pos;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	/**
	 * Uses strict inequalities, so edge points are outside: for a rect at (0,0) of 10x5, (10,2)
	 * gives false and (9.9,2) gives true.
	 */
	public boolean isPointInRect(H5Point point){
		boolean ret = false;
		
		if ((pos != null) && (
				(point.getPx() > pos.getPx())
				&& (point.getPx() < pos.getPx() + width)
				&& (point.getPy() > pos.getPy())
				&& (point.getPy() < pos.getPy() + height))){
				
				ret = true;
		}
		
		return ret;
	}
	
	public boolean isPointInRect(H5Point point, float tollerance){
		boolean ret = false;
		
		if ((pos != null) && (
				(Math.abs(point.getPx() - pos.getPx()) < tollerance)
				&& (Math.abs(point.getPx() - (pos.getPx() + width)) < tollerance)
				&& (Math.abs(point.getPy() - pos.getPy()) < tollerance)
				&& (Math.abs(point.getPy() - (pos.getPy() + height)) < tollerance))){
				
				ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Tests just the four corners of rect, in the order pos, +height, +width, -height, against the
	 * strict interior of this one. If none lies strictly inside, for example when rect encloses
	 * this rectangle, the result is false.
	 */
	public boolean isCollide(H5Rect rect){
		boolean ret = false;
		// Works on a copy so the corner walk does not move the argument's own position point.
		H5Point pos = new H5Point(rect.getPos());
		
		if(isPointInRect(pos)) return true;
		pos.setAcum(0, rect.getHeight(), 0);
		if(isPointInRect(pos)) return true;
		pos.setAcum(rect.getWidth(), 0, 0);
		if(isPointInRect(pos)) return true;
		pos.setAcum(0, -rect.getHeight(), 0);
		if(isPointInRect(pos)) return true;
		
		return ret;
	}
	
	public boolean isCollide(H5Rect rect, float tollerance){
		boolean ret = false;
		H5Point pos = new H5Point(rect.getPos());
		
		if(isPointInRect(pos, tollerance)) return true;
		pos.setAcum(0, rect.getHeight(), 0);
		if(isPointInRect(pos, tollerance)) return true;
		pos.setAcum(rect.getWidth(), 0, 0);
		if(isPointInRect(pos, tollerance)) return true;
		pos.setAcum(0, -rect.getHeight(), 0);
		if(isPointInRect(pos, tollerance)) return true;
		
		return ret;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public H5Point getPos() {
		return pos;
	}
	
	/**
	 * Each boundary array holds left, right, top, bottom. Example: a at (0,0) sized 2x2 and b at
	 * (1,3) sized 4x1 give left 0, right 5, top 4, bottom 0, so the result is a 5x4 rect at (0,0).
	 */
	public static H5Rect getMergedRect(H5Rect recta, H5Rect rectb){
		float[] boundary_a = new float[]{recta.getPos().px, recta.getPos().px + recta.getWidth(), recta.getPos().py + recta.getHeight(), recta.getPos().py};
		float[] boundary_b = new float[]{rectb.getPos().px, rectb.getPos().px + rectb.getWidth(), rectb.getPos().py + rectb.getHeight(), rectb.getPos().py};
		float[] boundary = new float[4];

		boundary[0] = (boundary_a[0] < boundary_b[0])? boundary_a[0] : boundary_b[0];
		boundary[1] = (boundary_a[1] > boundary_b[1])? boundary_a[1] : boundary_b[1];
		boundary[2] = (boundary_a[2] > boundary_b[2])? boundary_a[2] : boundary_b[2];
		boundary[3] = (boundary_a[3] < boundary_b[3])? boundary_a[3] : boundary_b[3];
		
		return new H5Rect(boundary[0], boundary[3], boundary[1] - boundary[0],boundary[2] - boundary[3]);
	}
	
}
