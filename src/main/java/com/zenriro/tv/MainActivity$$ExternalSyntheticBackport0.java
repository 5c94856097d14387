/*
 * Declares an empty public final class with no members.
 */
package com.zenriro.tv;

public final class MainActivity$$ExternalSyntheticBackport0 {}
