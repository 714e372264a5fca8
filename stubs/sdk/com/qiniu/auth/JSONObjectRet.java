// Stand-in for the cloud-storage upload SDK's completion handler.
package com.qiniu.auth;

import org.json.JSONObject;

public abstract class JSONObjectRet {
    public abstract void onSuccess(JSONObject response);

    public abstract void onFailure(Exception ex);

    public void onProcess(long current, long total) {
    }
}
