/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.talvario.drivewell.widgets;

final class PlaceholderHolder
{
}
