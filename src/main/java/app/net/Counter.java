package app.net;

/**
 * Out value of a Session call: accept() stores its error code here (0 success, -2 timeout,
 * -11 already exists, other negatives failure).
 */
public class Counter {
   public int count;

   public Counter() {
      count = 0;
   }
}
