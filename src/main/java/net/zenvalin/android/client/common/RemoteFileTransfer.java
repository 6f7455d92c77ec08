/*
 * Connects a TransferChannel, retrying while an attempt reports a timeout or would-block, then
 * runs a DeviceAuthCommand with the stored remote path and local name. It keeps the reply's text
 * and integer value for the getters. The finally block closes the connection whenever sts is not
 * success, which covers the early returns from the loop because sts then still holds the failed
 * connect status. On success the connection stays open for the caller, and only then do message
 * and resultCode change.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.DeviceAuthCommand;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;

/**
 * Runs a {@link DeviceAuthCommand} over a connection and keeps the reply's message and code.
 */
public class RemoteFileTransfer {

  String remotePath = "";

  String localName = "";

  String message = "";

  int resultCode = 0;

  public RemoteFileTransfer(String remotePath, String localName) {
    super();
    this.remotePath = TextUtil.nonNullOrDefault(remotePath, "", false);
    this.localName = TextUtil.nonNullOrDefault(localName, "", true);
  }

  public ResultCode execute(TransferChannel connection, int timeoutMs, CancelCallback cancelChecker) {
    ResultCode sts = ResultCode.MRET_SUCCESS;

    // Zero or negative selects the default of 10000, compared against elapsed
    // NetUtil.currentMillis time.
    if (timeoutMs <= 0) {
      timeoutMs = 10000;
    }

    if (null == connection) {
      return ResultCode.MRET_ERR_INVALID_PARM;
    }
    try {
      long startTime = NetUtil.currentMillis();
      // retry connecting until it succeeds, fails hard, is canceled or times out
      do {
        sts = connection.connect(3000);
        if (ResultCode.MRET_SUCCESS == sts) {
          break;
        } else if ((ResultCode.MRET_ERR_TIMEOUT == sts) //
              || (ResultCode.MRET_ERR_WOULDBLOCK == sts)) {
          if (null != cancelChecker) {
            if (cancelChecker.isCancelled3()) {
              return ResultCode.MRET_ERR_CANCELED;
            }
          }
          // Elapsed time is checked only after a retryable failure. With 10000, the run ends once
          // a check sees more than 10000, so the total may exceed the limit by one attempt.
          if (timeoutMs < NetUtil.unsignedDiff(startTime, NetUtil.currentMillis())) {
            return ResultCode.MRET_ERR_TIMEOUT;
          }
          continue;
        } else {
          return sts;
        }
      } while (true);

      ValueResponse rsp;
      CancellableRequest taskCmd = new DeviceAuthCommand(connection, remotePath, localName);
      taskCmd.setCancelChecker(cancelChecker);
      taskCmd.execute();
      rsp = (ValueResponse) taskCmd.getResponse();

      sts = ResultCode.fromCode(rsp.getStatusCode());
      if (ResultCode.MRET_SUCCESS == sts) {
        message = TextUtil.nonNullOrDefault(rsp.getValue(), "", true);
        resultCode = rsp.getIntValue();
      }
      return sts;
    } finally {
      if (ResultCode.MRET_SUCCESS != sts) {
        connection.closeAll();
      }
    }
  }

  public String getMessage() {
    return message;
  }

  public int getResultCode() {
    return resultCode;
  }

}
