/*
 * An empty final class with no fields or methods.
 */
package net.zenvalin.android.clnt;

public final class PlaceholderHolder {
}
