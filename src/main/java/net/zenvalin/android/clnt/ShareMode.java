/*
 * The two share modes; setShareMode in the application turns null into NORMAL.
 */
package net.zenvalin.android.clnt;

public enum ShareMode {
    NORMAL, NEARSEND
}
