/*
 * Holds a fixed row-by-col grid of floats. Static multiply, subtract and add each build a new
 * matrix, or return null when the shapes don't fit, so callers must check the result.
 */
package com.elrebex.common;

public class H5Matrix {
	
	private float[][] rawDat;
	private int row, col;

     public H5Matrix(int row,  int col){
    	 this.row = row;
    	 this.col = col;
    	 rawDat = new float[row][col];
     }
     public float[][] getRawData(){
    	 return rawDat;
     }
     public float getData(int row, int col){
    	 // rawDat is always set by the constructor, so the NaN branch is not reached through the
    	 // shown code; out-of-range indexes throw ArrayIndexOutOfBoundsException.
    	 return rawDat != null ? rawDat[row][col] : Float.NaN;
     }
     public int row(){
    	 return row;
     }
     public int col(){
    	 return col;
     }
     
     /**
      * Requires mata.col == matb.row; for example a 2x3 times a 3x4 gives a 2x4 whose cells each
      * sum three products.
      */
     public static H5Matrix matrixMul(H5Matrix mata, H5Matrix matb){
    	H5Matrix retMatrix = null;
    	if(mata.col == matb.row
    		&& mata.getRawData() != null && matb.getRawData() != null){
    		
    		retMatrix = new H5Matrix(mata.row, matb.col);
    		for(int i=0; i<mata.row; i++){
    			for(int j=0; j<matb.col; j++){
    				for(int k=0; k<mata.col; k++){
    					// The += relies on Java zero-filling the new float array, so each cell
    					// starts at 0 before its products are added.
    					retMatrix.getRawData()[i][j] += mata.getRawData()[i][k]*matb.getRawData()[k][j];
    				}
    			}
    		}
    	 }
    	 
    	 return retMatrix;
     }
     
     /**
      * Both operands must have identical row and col counts; the difference is taken cell by cell
      * as mata minus matb.
      */
     public static H5Matrix matrixSub(H5Matrix mata, H5Matrix matb){
       	H5Matrix retMatrix = null;
       	
    	if(mata.col == matb.col && mata.row == matb.row
    		&& mata.getRawData() != null && matb.getRawData() != null){
    		
    		retMatrix = new H5Matrix(mata.row, mata.col);
    		for(int i=0; i<retMatrix.row; i++){
    			for(int j=0; j<retMatrix.col; j++){
    				retMatrix.getRawData()[i][j] = mata.getRawData()[i][j]-matb.getRawData()[i][j];
    			}
    		}
    	}
    	return retMatrix;
     }
     
     public static H5Matrix matriAdd(H5Matrix mata, H5Matrix matb){
       	H5Matrix retMatrix = null;
       	
    	if(mata.col == matb.col && mata.row == matb.row
    		&& mata.getRawData() != null && matb.getRawData() != null){
    		
    		retMatrix = new H5Matrix(mata.row, mata.col);
    		for(int i=0; i<retMatrix.row; i++){
    			for(int j=0; j<retMatrix.col; j++){
    				retMatrix.getRawData()[i][j] = mata.getRawData()[i][j]+matb.getRawData()[i][j];
    			}
    		}
    	}
    	return retMatrix;
     }
}
