/*
 * Returns the three integers start, length and totalCount together with a list of UserInfo
 * objects, each serialised by its own toJson inside LIST. Users come in through addUser, which
 * drops null. They are read back by index with getUser or as the whole list through getUsers.
 */
package net.zenvalin.response;

import app.archive.TextUtil;
import java.util.ArrayList;
import java.util.List;

public abstract class UserListResponse
    extends BaseResponse
{

    /**
     * These three values are set independently of users.size(); nothing here checks that length
     * matches the number of entries added.
     */
    protected int start = 0;
    protected int length = 0;
    protected int totalCount = 0;
    protected ArrayList users = new ArrayList();

    @Override
    public String toJson() {
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
        b.append("\"RESCODE\":").append(String.valueOf(resCode)).append(", ");
        b.append("\"JOBID\":").append(String.valueOf(jobId)).append(", ");
        // start, length and totalCount are bare numbers. With two users, the output ends
        // "LIST":[{...}, {...}]}.
        b.append("\"START\":").append(start).append(", ");
        b.append("\"LENGTH\":").append(length).append(", ");
        b.append("\"TOTALCNT\":").append(totalCount).append(", ");
        b.append("\"LIST\":[");
        for(int i = 0; i < users.size(); i++) {
            if (i > 0) b.append(", ");
            // Each element is cast to UserInfo, so an object of another type in the list fails
            // with ClassCastException.
            UserInfo ui = (UserInfo)users.get(i);
            b.append(ui.toJson());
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

    public void addUser(UserInfo user) {
        if (user != null) users.add(user);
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

    public void setStart(int start) {
        this.start = start;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public UserInfo getUser(int idx) {
        // Out-of-range indexes, negative ones included, return null instead of throwing.
        if (idx < 0 || idx >= users.size()) return null;
        return (UserInfo)(users.get(idx));
    }

    @Override
    public int getJobId() {
        return super.getJobId();
    }

    public List getUsers() {
        return users;
    }

}
