/*
 * Declares an empty class with no fields or methods.
 */
package com.talnovik.introze.jutil;

public class JByUBuilder
{
}
