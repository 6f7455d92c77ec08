/*
 * Wraps a list of DeviceInfo objects under the shared result fields. toJson nests each device's
 * own JSON object inside the LIST array.
 */
package net.zenvalin.response;

import app.archive.TextUtil;
import java.util.ArrayList;
import java.util.List;

public abstract class DeviceListResponse extends BaseResponse {

    /**
     * This is a raw list, and toJson casts every element to DeviceInfo. Anything else placed here
     * throws ClassCastException when the response is serialised.
     */
    protected ArrayList devices = new ArrayList();

    @Override
    public String toJson()
    {
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
        b.append("\"RESCODE\":").append(String.valueOf(resCode)).append(", ");
        b.append("\"JOBID\":").append(String.valueOf(jobId)).append(", ");
        b.append("\"LIST\":[");
        for(int i = 0; i < devices.size(); i++) {
            if (i > 0) b.append(", ");
            DeviceInfo di = (DeviceInfo)devices.get(i);
            b.append(di.toJson());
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
    public void setResult(String result) {
        super.setResult(result);
    }

    @Override
    public void setJobId(int jobId) {
        super.setJobId(jobId);
    }

    @Override
    public int getResCode() {
        return super.getResCode();
    }

    @Override
    public int getJobId() {
        return super.getJobId();
    }

    /**
     * Returns the field itself rather than a copy, so devices added to or removed from the
     * returned list change later toJson output.
     */
    public List getDevices() {
        return devices;
    }

}
