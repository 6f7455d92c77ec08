/*
 * Carries one playlist's ID, path, sequence text and modified text; PageStore.load fills it from a
 * stored record, and PageStore.save writes it back and re-keys the lookup entry by sequence and
 * path.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

/**
 * Represents the binding information for a PlayList.
 */
public class PageInfo {
  final PageStore owner;
  int id;
  String path;
  String sequence;
  String modified;

  public PageInfo(PageStore owner) {
    this.owner = owner;
    this.id = 0;
    this.path = "";
    this.sequence = "";
    this.modified = "";
  }

  public int getId() {
    return id;
  }

  /**
   * Zero or negative IDs are ignored, so an unset info keeps ID 0, which save rejects and load
   * refuses.
   */
  public void setId(int id) {
    if (id > 0)
      this.id = id;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = TextUtil.nonNullOrDefault(path, "", true);
  }

  public String getSequence() {
    return sequence;
  }

  public void setSequence(String name) {
    sequence = TextUtil.nonNullOrDefault(name, "", true);
  }

  public String getModified() {
    return modified;
  }

  public void setModified(String modified) {
    this.modified = TextUtil.nonNullOrDefault(modified, "", true);
  }
}
