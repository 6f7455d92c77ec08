/*
 * Lock screen modes that decide how a completed passcode entry is handled.
 */
package net.zenvalin.android.client.view;

enum LockState
{

    LOCKOFF,
    LOCKON,
    LOCKCHK,
    LOCKKEYMOD,
    LOCKTIMEMOD,
    LOCKKEYMODCHK,
    LOCKTIMEMODCHK,
    LOCKONCONFIRM,
    LOCKKEYMODCONFIRM
}
