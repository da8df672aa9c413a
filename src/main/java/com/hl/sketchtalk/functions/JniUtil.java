/*
 * Declares an empty public class with no fields or methods.
 */
package com.hl.sketchtalk.functions;

public class JniUtil {
}
