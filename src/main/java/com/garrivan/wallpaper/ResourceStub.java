/*
 * Declares an empty public final class with no members.
 */
package com.garrivan.wallpaper;

public final class ResourceStub {
}
