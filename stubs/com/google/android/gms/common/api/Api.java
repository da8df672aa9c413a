/* Stand-in for Google sign-in (not rebuilt): a service a client asks for. */
package com.google.android.gms.common.api;

public class Api {
}
