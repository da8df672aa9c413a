/*
 * Declares an empty class with no fields or methods.
 */
package com.hl.sketchtalk.dialogs;

public class MenuDialogBuilder
{
}
