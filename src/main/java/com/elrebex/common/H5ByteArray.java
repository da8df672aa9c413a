/*
 * Collects bytes in a growable Vector and hands them out as a direct ByteBuffer. addData and
 * removeData change the list and raise a dirty flag. getByteBuffer returns the stored buffer only
 * when one exists and that flag is clear. Otherwise it copies every element into a newly allocated
 * direct buffer.
 */
package com.elrebex.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

public class H5ByteArray {
	private Vector<Byte> bytes; 
	private ByteBuffer pointBufferByte;
	private boolean isByteBufferDirty;
	
	public H5ByteArray(){
		bytes = new Vector<Byte>();
		isByteBufferDirty = true;
	}
	
	public H5ByteArray(Vector<Byte> bytes){
		this.bytes = bytes;
		isByteBufferDirty = true;
	}
	
	public H5ByteArray(byte[] bytes){
		this.bytes = new Vector<Byte>();
		for(int i=0; i<bytes.length; i++){
			this.bytes.add(bytes[i]);
		}
	}
	
	public void addData(byte dat){
		bytes.add(dat);
		isByteBufferDirty = true;
	}
	
	public void removeData(int index){
		bytes.remove(index);
		isByteBufferDirty = true;
	}
	
	public ByteBuffer getByteBuffer() {
		ByteBuffer ret = null;
		if(pointBufferByte != null && !isByteBufferDirty)  {
			ret = pointBufferByte;
		
		} else {
			byte[] indicesData = new byte[bytes.size()];
			for (int i = 0; i < bytes.size(); i++) {
				indicesData[i] = bytes.get(i).byteValue();
			}
			pointBufferByte = ByteBuffer.allocateDirect(indicesData.length);
			// After put the position sits at the end, so it is rewound to zero for readers; the
			// cast binds the call to Buffer.position.
			pointBufferByte.put(indicesData);
			((Buffer) pointBufferByte).position(0);
			ret = pointBufferByte;
		}
		return ret;
	}
	
	public int getLength() {
		return bytes.size();
	}
	
}
