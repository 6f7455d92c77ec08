package net.zenvalin.android.client.common;

import java.io.Serializable;

/**
 * Generic serializable entry for persisting items and info needed
 */
public class StoredEntry implements Serializable {

  /**
   * No serialVersionUID is declared, so changing fields alters the serialized class identity.
   */
  public String name = "";
  public String description = "";

  public long timestamp = -1;

  public boolean enabled = false;
  public boolean selected = false;
}
