package net.zenvalin.android.clnt.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.archive.ResultCode;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A request aborted before it runs ends at its first cancel check: the reply hook hands the
 * listener a MRET_ERR_CANCELED reply, which getResult then returns.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTaskCancelTest {

    @Test
    public void abortedRequestRepliesCancelled() {
        TransferChannel channel = new TransferChannel();
        channel.setRemoteAddress("127.0.0.1", 9);
        SeedRequest request = new SeedRequest(channel);
        final NameFilter[] seen = new NameFilter[1];
        request.setListener(new ResultListener() {
            @Override
            public ResultCode onResult(NameFilter filter) {
                seen[0] = filter;
                return ResultCode.MRET_SUCCESS;
            }
        });

        request.abort();
        request.execute();

        assertSame(seen[0], request.getResult());
        assertEquals(ResultCode.MRET_ERR_CANCELED.getCode(), ((BaseResponse) request.getResult()).getResCode());
    }
}
