/*
 * Declares an empty public class with no fields or methods.
 */
package com.elrebex.common;

public class H5CommonConfig {
}
