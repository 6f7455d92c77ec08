/*
 * Polls an HLS playlist URL until it lists enough media segments, then reports a ValueResponse
 * whose code means success, timeout, failure, invalid input or cancellation. run fetches the text
 * repeatedly within an overall time budget and counts #EXTINF tags. It sleeps a second after
 * fetches that found no tags. The finally block passes the result to handleResponse on every path,
 * including early returns and exceptions.
 */
package net.zenvalin.android.clnt.command;

import app.net.util.NetUtil;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.HttpClient;

public class M3u8ValidateTask extends CancellableRequest {
    private String url = null;
    private int timeoutMillis = 20000;

    public M3u8ValidateTask(String m3u8Url, int ioTimeoutMillis) {
        url = TextUtil.nonNullOrDefault(m3u8Url, "", true);
        // Budgets below 1000 ms are raised to 1000 ms; for example, 300 becomes 1000.
        timeoutMillis = Math.max(ioTimeoutMillis, 1000);
    }

    @Override
    protected void run() {
        ValueResponse result = new ValueResponse();
        // The result starts as a failure, so an exception leaves the failure code in place.
        result.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
        try {
            // Only URLs ending in m3u8, in any letter case, are polled; an empty URL is rejected
            // as invalid input.
            if (null == url || url.isEmpty() || !url.toLowerCase().endsWith("m3u8")) {
                result.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
                return;
            }

            int minSegLines = 2;

            long startTime = NetUtil.currentMillis();
            long curTime = 0;
            HttpClient cli = new HttpClient(url, "UTF-8", "UTF-8");
            while (!isCancelled2()) {
                curTime = NetUtil.currentMillis();
                // Each fetch gets 7000 as its first argument and, as its second, the remaining
                // budget capped at 30000 ms. Example: a 20000 ms budget with 5000 ms spent gives
                // min(30000, 15000) = 15000.
                String text = cli.requestString(7000, Math.min(30000, timeoutMillis - (int) NetUtil.unsignedDiff(startTime, curTime)));
                curTime = NetUtil.currentMillis();
                // The budget is checked after each fetch, before the text is examined.
                if (timeoutMillis < NetUtil.unsignedDiff(startTime, curTime)) {
                    result.setResCode(ResultCode.MRET_ERR_TIMEOUT.getCode());
                    return;
                }

                String idx = "#EXTINF";
                int textlen = 0;
                if (!text.isEmpty()) {
                    int segCount = 0;
                    int pos = 0;
                    textlen = text.length();
                    // Counting stops at 3 tags, and pos steps past each hit so the same tag is not
                    // counted twice.
                    while (segCount < 3 && pos < textlen) {
                        pos = text.indexOf(idx, pos);
                        if (pos < 0) {
                            break;
                        }
                        ++segCount;
                        ++pos;
                    }
                    // Two tags are enough to report success.
                    if (segCount >= minSegLines) {
                        result.setResCode(ResultCode.MRET_SUCCESS.getCode());
                        return;
                    }
                    // a single segment: poll again right away
                    if (segCount > 0) {
                        continue;
                    }
                } else {
                    // An empty body counts as a failure only when the client reports one;
                    // otherwise the fetch is retried after the sleep.
                    if (cli.isFailed()) {
                        result.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                        return;
                    }
                }

                if (isCancelled2()) {
                    result.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }

            // This line is reached only when the loop ends because the task was cancelled.
            result.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            handleResponse(result);
        }
    }
}
