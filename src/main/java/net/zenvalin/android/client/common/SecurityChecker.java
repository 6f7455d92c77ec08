package net.zenvalin.android.client.common;

import net.zenvalin.store.ResultHolder;

//================================================================================
public interface SecurityChecker {

    //--------------------------------------------------------------------------------
    public SecurityResult checkSecurity(String resourcePath, boolean allowPasswordRequest, int timeoutSeconds, ResultHolder result);

    //--------------------------------------------------------------------------------
    public void onAccess(String resourcePath);

} //SecurityChecker
