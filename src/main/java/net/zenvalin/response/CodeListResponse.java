/*
 * Reports a list of numeric codes alongside the shared RESULT, RESCODE and JOBID fields. The codes
 * list is untyped: toJson prints whatever String.valueOf gives for each element, while getCode
 * expects Integer elements and maps them through ResultCode.fromCode.
 */
package net.zenvalin.response;

import app.archive.ResultCode;
import app.archive.TextUtil;
import java.util.ArrayList;

public abstract class CodeListResponse
    extends BaseResponse
{

    protected ArrayList codes = new ArrayList();

    @Override
    public String toJson()
    {
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
        b.append("\"RESCODE\":").append(String.valueOf(resCode)).append(", ");
        b.append("\"JOBID\":").append(String.valueOf(jobId)).append(", ");
        b.append("\"LIST\":[");
        // Elements are written unquoted, so a list holding 4 and 9 gives "LIST":[4, 9], and an
        // empty list gives "LIST":[].
        for(int i = 0; i < codes.size(); i++) {
            if (i > 0) b.append(", ");
            b.append(String.valueOf(codes.get(i)));
        }
        b.append("]");
        b.append("}");
        return b.toString();
    }

    @Override
    public String getResult() {
        return result;
    }

    @Override
    public void setResCode(int resCode) {
        super.setResCode(resCode);
    }

    @Override
    public void setJobId(int jobId) {
        super.setJobId(jobId);
    }

    @Override
    public void setResult(String result) {
        super.setResult(result);
    }

    @Override
    public int getResCode() {
        return super.getResCode();
    }

    public ResultCode getCode(int idx) {
        // An index outside 0..size-1 returns null without calling ResultCode. A non-Integer
        // element at a valid index makes the cast throw ClassCastException.
        if (idx < 0 || idx >= codes.size()) return null;
        int i = ((Integer)(codes.get(idx))).intValue();
        return ResultCode.fromCode(i);
    }

    @Override
    public int getJobId() {
        return super.getJobId();
    }

}
