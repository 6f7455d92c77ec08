package net.zenvalin.android.clnt.command;

/**
 * Selects the "name" or "id" line of a searchuser request.
 */
public enum SearchType {
    NAME,
    ID
}
