/*
 * Describes one user through six strings: userId, userName, permission, emailAddr, picUrl and
 * picDate. toJson renders only these six strings and leaves out the RESULT, RESCODE and JOBID keys
 * that the class inherits. UserListResponse embeds these objects in its LIST array.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class UserInfo
    extends BaseResponse
{

    protected String userId = "";
    protected String userName = "";
    protected String permission = "";
    protected String emailAddr = "";
    protected String picUrl = "";
    protected String picDate = "";

    @Override
    public String toJson() {
        StringBuilder b = new StringBuilder();
        b.append("{");
        // All six values are quoted and escaped, in the fixed order USERID, USERNAME, PERMISSION,
        // EMAILADDR, PICURL, PICDATE.
        b.append("\"USERID\":\"").append(TextUtil.escapeJsonString(userId)).append("\", ");
        b.append("\"USERNAME\":\"").append(TextUtil.escapeJsonString(userName)).append("\", ");
        b.append("\"PERMISSION\":\"").append(TextUtil.escapeJsonString(permission)).append("\", ");
        b.append("\"EMAILADDR\":\"").append(TextUtil.escapeJsonString(emailAddr)).append("\", ");
        b.append("\"PICURL\":\"").append(TextUtil.escapeJsonString(picUrl)).append("\", ");
        b.append("\"PICDATE\":\"").append(TextUtil.escapeJsonString(picDate)).append("\"");
        b.append("}");
        return b.toString();
    }

    public void setUserId(String value) {
        // These three setters pass true as the third argument of TextUtil.nonNullOrDefault, unlike
        // the BaseResponse setters, which pass false. emailAddr, picUrl and picDate have no
        // setters in this class.
        userId = TextUtil.nonNullOrDefault(value, "", true);
    }

    public void setUserName(String value) {
        userName = TextUtil.nonNullOrDefault(value, "", true);
    }

    public String getUserId() {
        return userId;
    }

    public void setPermission(String value) {
        permission = TextUtil.nonNullOrDefault(value, "", true);
    }

    public String getUserName() {
        return userName;
    }

    public String getPermission() {
        return permission;
    }

    public String getEmailAddr() {
        return emailAddr;
    }

    public String getPicUrl() {
        return picUrl;
    }

}
