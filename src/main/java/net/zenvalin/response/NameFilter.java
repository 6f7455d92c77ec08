/*
 * Abstract serializable base whose subclasses decide whether a given name is accepted.
 */
package net.zenvalin.response;

import java.io.Serializable;

public abstract class NameFilter implements Serializable {
	public NameFilter() {
	}

	public abstract boolean accepts(String name);
}
