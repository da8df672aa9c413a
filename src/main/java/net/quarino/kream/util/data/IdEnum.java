/*
 * Contract for types that expose an integer identifier through getId.
 */
package net.quarino.kream.util.data;

public interface IdEnum {
	
	public int getId();
}
