package net.zenvalin.store;

/**
 * Dummy structure used for no parameters holder if necessary.
 * 
 * */
public class EmptyHolder {
}
