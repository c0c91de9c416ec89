/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.privolor.keyboard.theme.supercolor.reward;

public abstract class AbstractBaseQ
{
}
