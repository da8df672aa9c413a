/*
 * Declares an empty public class with no fields or methods beyond the defaults.
 */
package com.elrebex.communication;

public class H5SocketClientGroup {}
