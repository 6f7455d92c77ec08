/*
 * Runs a file search on the server in phases over one connection. A "start" command returns a job
 * id, repeated "continue" commands poll that job every 500 ms, and a "stop" command ends it when
 * the request is cancelled. Success replies are forwarded to the handler, pending replies are only
 * logged, and any other code is forwarded and ends the loop. Connection failures become
 * communication-error responses. The connection gets a 70-second TTL and is released in every path
 * once it is open.
 */
package net.zenvalin.android.clnt.command;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

public class FileSearch extends SocketCommand {
    /**
     * Selects which command buildCommand() writes; run() moves it from START to CONTINUE and, on
     * cancel, to STOP.
     */
    private SearchPhase phase = SearchPhase.START;
    /**
     * Job id from the first reply, sent back with every continue and stop command.
     */
    private int searchCursor = 0;
    private int maxResults;
    private String fileName;
    private String directory;

    public FileSearch(FileTransferChannel connection,  int maxResults, String fileName, String directory) {
        super(connection);
        this.maxResults = maxResults;
        this.fileName = TextUtil.nonNullOrDefault(fileName, "", true);
        this.directory = TextUtil.nonNullOrDefault(directory, "", true);
        super.setVerifyReply(true);
    }

    @Override
    protected ResultCode handleResponse(NameFilter nameFilter) {
        ResultCode resCode = ResultCode.MRET_SUCCESS;
        ResultListener l = this.listener;
        this.listener = null;
        resCode = super.handleResponse(nameFilter);
        this.listener = l;
        return resCode;
    }

    @Override
    public String buildCommand() {
        final StringBuffer sb = new StringBuffer();
        // The start command has five lines: "searchfile", "start\t0", the file name with Unix
        // separators and escaped control characters (a tab if empty), maxResults, and the escaped
        // directory.
        if(SearchPhase.START == this.phase) {
            sb.append("searchfile").append("\n")
                    .append("start").append("\t").append("0")
                    .append("\n")
                    .append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(this.fileName)), "\t"))
                    .append("\n").append(String.valueOf(this.maxResults)).append("\n")
                    .append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(this.directory), ""));
        } else if(SearchPhase.CONTINUE == this.phase) {
            // The continue and stop commands carry only the phase word and searchCursor after a
            // tab.
            sb.append("searchfile").append("\n")
                    .append("continue").append("\t").append(String.valueOf(searchCursor));
        } else if(SearchPhase.STOP == this.phase) {
            sb.append("searchfile").append("\n")
                    .append("stop").append("\t").append(String.valueOf(searchCursor));
        }
        return sb.toString();
    }

    @Override
    protected void run() {
        ResultHolder rh = new ResultHolder();
        // The phase is reset to START so every run begins a new job, even if an earlier run ended
        // in STOP.
        this.phase = SearchPhase.START;
        FileTransferChannel socket = this.openConnection(rh);
        if(ResultCode.MRET_SUCCESS != rh.returnCode) {
            final DirectoryListResponse rsp = (DirectoryListResponse)this.createResponse();
            rsp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
            super.handleResponse(rsp);
        } else {
            try {
                if(null == socket) {
                    final DirectoryListResponse rsp = (DirectoryListResponse)this.createResponse();
                    rsp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                    super.handleResponse(rsp);
                    return;
                }
                // Each pass performs one exchange with the current phase's command; the reply is
                // then read with getResponse().
                while (true) {
                    super.run();
                    this.socket = socket;
                    DirectoryListResponse response = (DirectoryListResponse)super.getResponse();
                    // Only the first reply's job id is kept; later replies do not change
                    // searchCursor.
                    if(this.phase == SearchPhase.START) {
                        this.searchCursor = response.getJobId();
                    }
                    if (ResultCode.MRET_SUCCESS.getCode() == response.getResCode()) {
                        response.setResCode(ResultCode.MRET_SUCCESS.getCode());
                        super.handleResponse(response);
                    } else if (ResultCode.MRET_PENDING.getCode() == response.getResCode()) {
                        IoUtils.reportMessage(">>>> Search File pendding");
                    } else {
                        super.handleResponse(response);
                        return; // no continue processing on error.....
                    }
                    // On cancel the loop sends the stop command at once, skipping the sleep.
                    // resetCancel() clears the flag so the stop pass is not cancelled again; the
                    // reply to stop then ends the loop.
                    if(this.isCancelled2()) {
                        // send the stop request right away
                        this.phase = SearchPhase.STOP;
                        this.resetCancel();
                        continue;
                    } else if(SearchPhase.START == this.phase) {
                        this.phase = SearchPhase.CONTINUE;
                    } else if(SearchPhase.STOP == this.phase) {
                        return; // stop processing on stop.....
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                final DirectoryListResponse rsp = (DirectoryListResponse)this.createResponse();
                rsp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                super.handleResponse(rsp);
            } finally {
                // The TTL is set before release so the connection can be kept for 70 seconds after
                // this search.
                if(null != socket) socket.setTtl(70*1000);
                this.releaseConnection(socket);
            }
        }
    }

    @Override
    protected BaseResponse createResponse() {
        return new DirectoryListResponse();
    }

}
