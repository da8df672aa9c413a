/* Stand-in for Google sign-in (not rebuilt): a permission a client asks for. */
package com.google.android.gms.common.api;

public class Scope {

	final String mName;

	public Scope(String name) {
		mName = name;
	}
}
