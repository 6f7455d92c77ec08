/*
 * Three repeat modes the player can be set to and report.
 */
package net.zenvalin.android.client.common;

/**
 * Playback repeat modes.
 */
public enum RepeatMode {
    MODE_REPEATONE,
    
    MODE_REPEATALL,
    
    MODE_PLAYALL
}
