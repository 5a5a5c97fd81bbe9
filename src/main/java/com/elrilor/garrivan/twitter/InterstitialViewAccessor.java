/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.elrilor.garrivan.twitter;

class InterstitialViewAccessor {}
