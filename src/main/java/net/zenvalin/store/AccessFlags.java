/*
 * Holds four boolean permissions and converts them to and from a four-character code: r, w, l and
 * M in that order, with '_' for a cleared flag. A null flags object describes as "____".
 */
package net.zenvalin.store;

public class AccessFlags {
  public boolean read;
  public boolean write;
  public boolean lock;
  public boolean modify;

  public AccessFlags() {
    reset();
  }

  public static String describe(AccessFlags flags) {
    if (null == flags) return "____";

    return String.format("%1$c%2$c%3$c%4$c",
        flags.read ? 'r' : '_',
        flags.write ? 'w' : '_',
        flags.lock ? 'l' : '_',
        flags.modify ? 'M' : '_');
  }

  /**
   * Only sets flags and never clears them, so call reset first for an exact parse. Unknown
   * characters are skipped and case matters: "rW" sets read only.
   */
  public static void parseFlags(String flags, AccessFlags to) {
    for (int i = 0; i < flags.length(); ++i) {
      char c = flags.charAt(i);
      if ('r' == c) to.read = true;
      else if ('w' == c) to.write = true;
      else if ('l' == c) to.lock = true;
      else if ('M' == c) to.modify = true;
    }
  }

  public void reset() {
    read = false;
    write = false;
    lock = false;
    modify = false;
  }
}
