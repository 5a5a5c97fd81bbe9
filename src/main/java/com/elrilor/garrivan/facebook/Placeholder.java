/*
 * Declares an empty package-private class with no members.
 */
package com.elrilor.garrivan.facebook;

class Placeholder
{

}
