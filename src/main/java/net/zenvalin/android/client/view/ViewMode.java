/*
 * The two display modes, list or grid, that ViewModeSelectedListener applies to the explorer
 * activity.
 */
package net.zenvalin.android.client.view;

enum ViewMode {MODE_LIST,MODE_GRID};
