/*
 * Builds a "buypeanut" request from a product id, a title and description pair, a quantity and
 * billing ids, and expects a BalanceResponse back. The channel given to the constructor is held
 * and shared. openConnection creates a channel from host and timeout only when none is held, and
 * otherwise acquires the held one. releaseConnection releases the channel and drops the reference
 * only when it is the held one. setBillingIds must run before buildRequest, or the store and id
 * lines stay "-".
 */
package net.zenvalin.android.clnt.command;

public class BuyPeanutCommand extends CommandTask {
  private net.zenvalin.http.TransferChannel connection = null;
  private int quantity = 0;
  private String productId = "";
  private String title = "";
  private String description = "";
  private String host = "";
  /**
   * store, priceId and orderId start as "-", so the request keeps all seven lines even when no
   * billing ids were set.
   */
  private String store = "-";
  private String priceId = "-";
  private String orderId = "-";
  private int timeout = 0;

  public BuyPeanutCommand(net.zenvalin.http.TransferChannel mconnection,
      int quantity,
      String productId,
      String title,
      String description) {
    this.quantity = quantity;
    this.productId = app.archive.TextUtil.nonNullOrDefault(productId, "", false);
    this.title = app.archive.TextUtil.nonNullOrDefault(title, "", false);
    this.description = app.archive.TextUtil.nonNullOrDefault(description, "", false);
    connection = mconnection;
  }

  @Override
  public String buildRequest() {
    StringBuffer sb = new StringBuffer();
    sb.append("buypeanut").append('\n'); //$NON-NLS-1$
    sb.append(app.archive.TextUtil.escapeControlChars(productId)).append("\n");
    // Title and description go together through cryptTextWithKey and fill one line, while the
    // other text fields go through escapeControlChars.
    sb.append(app.archive.TextUtil.cryptTextWithKey(title, description, true)).append("\n");
    sb.append(String.valueOf(quantity)).append("\n");
    sb.append(app.archive.TextUtil.escapeControlChars(store)).append("\n");
    sb.append(app.archive.TextUtil.escapeControlChars(priceId)).append("\n");
    // The last field has no trailing newline. The lines are: command, product id, title line,
    // quantity, store, price id, order id.
    sb.append(app.archive.TextUtil.escapeControlChars(orderId));
    return sb.toString();
  }

  public void setBillingIds(String priceId, String orderId) {
    // Setting billing ids always fixes the store to "playstore". A null price or order id falls
    // back to "-" through nonNullOrDefault.
    store = "playstore";
    this.priceId = app.archive.TextUtil.nonNullOrDefault(priceId, "-", false);
    this.orderId = app.archive.TextUtil.nonNullOrDefault(orderId, "-", false);

  }

  @Override protected void releaseConnection(net.zenvalin.http.TransferChannel newconnection) {
    // Only the held channel is nulled after release, so the next openConnection builds a fresh
    // one; any other channel is just released.
    if (connection == newconnection) {
      connection.release();
      connection = null;
    }
    else {
      newconnection.release();
    }
  }

  @Override protected net.zenvalin.http.TransferChannel openConnection() {
    if (connection == null) {
      connection = new net.zenvalin.http.TransferChannel();
      connection.setRemoteAddress(host, timeout);
    }
    else {
      connection.acquire();
    }
    return connection;
  }

  @Override
  protected net.zenvalin.response.BaseResponse createResponse() {
    return new net.zenvalin.android.response.BalanceResponse();
  }
}
