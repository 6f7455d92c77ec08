package net.zenvalin.android.client.common;

//================================================================================
public enum SecurityResult {

    //--------------------------------------------------------------------------------
    SEC_OK
    , SEC_FAILCONTINUE
    , SEC_FAILSTOP

} //SecurityResult
