/*
 * Declares the Navigator class, which has no fields or methods.
 */
package com.hl.sketchtalk.components;

public class Navigator {
}
