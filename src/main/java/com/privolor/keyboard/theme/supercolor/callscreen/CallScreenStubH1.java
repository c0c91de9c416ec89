/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

public abstract class CallScreenStubH1 {
}
