/*
 * Declares an empty public class with no members of its own.
 */
package com.ralrazo.openpoint;

public class ElementFormatParms
{

}
