/*
 * Single-method predicate: accept tells whether the given File passes.
 */
package net.zenvalin.android.client.common;

import java.io.File;

//--------------------------------------------------------------------------------
public interface FileAcceptor {
    boolean accept(File file);
}
