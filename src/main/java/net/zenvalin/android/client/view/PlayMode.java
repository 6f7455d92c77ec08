/*
 * Ways a play request is applied: at once, as a new list, or added.
 */
package net.zenvalin.android.client.view;

public enum PlayMode { PLAY_ATONCE, PLAY_NEWLIST, PLAY_ADDLIST };
