package app.net;

/**
 * Asked by a Session before it uses its link: false holds the session back (e.g. on a network the
 * owner does not want to use).
 */
public interface Ready {
   boolean isReady();
}
