/*
 * Returns a list of long ids with the shared result fields; addId skips null arguments, and
 * getIdList exposes the list itself.
 */
package net.zenvalin.response;

import app.archive.TextUtil;
import java.util.ArrayList;
import java.util.List;

public abstract class IdListResponse extends BaseResponse {

    protected List idList = new ArrayList();

    @Override
    public String toJson()
    {
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
        b.append("\"RESCODE\":").append(String.valueOf(resCode)).append(", ");
        b.append("\"JOBID\":").append(String.valueOf(jobId)).append(", ");
        b.append("\"LIST\":[");
        for(int i = 0; i < idList.size(); i++) {
            if (i > 0) b.append(", ");
            // Each id is written inside quotes, so ids 12 and 34 give "LIST":["12", "34"]. A null
            // added directly through the list returned by getIdList would print as "null".
            b.append('"').append(String.valueOf(idList.get(i))).append('"');
        }
        b.append("]");
        b.append("}");
        return b.toString();
    }

    public void addId(Long id) {
        if (id == null) return;
        idList.add(id);
    }

    public List getIdList() {
        return idList;
    }

}
