package app.net;

/**
 * Out value of a Session call: accept() stores its error code here (0 success, -2 timeout,
 * -1 when the session is not registered).
 */
public class Counter {
   public int count;

   public Counter() {
      count = 0;
   }
}
