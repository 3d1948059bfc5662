/*
 * Declares an empty, non-extendable class with no members; unused-code warnings are suppressed.
 */
package com.dravorio.find.differences;

@SuppressWarnings({"unused"})
public final class Placeholder {
}
