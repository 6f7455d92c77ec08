/*
 * Implements SecurityChecker by refusing a path that is an existing directory cached by an
 * attached IPTPFileSvrService. It refuses only for file-server requests with a count of at most 1.
 * onAccess removes the path's owner record from FileOwnerInfoDatabaseManager.
 */
package net.zenvalin.android.client.common;

import java.io.File;
import net.zenvalin.store.BooleanHolder;
import net.zenvalin.store.OwnerInfo;
import net.zenvalin.store.ResultHolder;
import app.archive.ResultCode;

public class SharedDirSecurityChecker implements SecurityChecker
{
    OwnerInfo config = FileOwnerInfoDatabaseManager.getInstance().newInfo();
    BooleanHolder sharedDirList = new BooleanHolder();
    IPTPFileSvrService sharedDirChecker = null;

    public SharedDirSecurityChecker ()
    {
        super();
    }

    @Override
    public SecurityResult checkSecurity (String path, boolean byFilesvr, int count, ResultHolder result)
    {
        // result must not be null, since it is written outside the try. Success is preset, so a
        // null or empty path, a path that passes, or a caught exception all report SEC_OK with
        // MRET_SUCCESS.
        result.result = ResultCode.MRET_SUCCESS;
        SecurityResult codeval = SecurityResult.SEC_OK;
        try
        {
            if (null != path && 0 != path.compareTo(""))
            {
                // The conditions short-circuit, so the file system and the cache are consulted
                // only when a checker is attached and count is at most 1.
                if (1 >= count && byFilesvr && null != this.sharedDirChecker
                        && (new File(path).isDirectory()) && this.sharedDirChecker.isCached(path))
                {
                    codeval = SecurityResult.SEC_FAILCONTINUE;
                    result.result = ResultCode.MRET_ERR_SHARED_DIR;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return codeval;
    }

    @Override
    public void onAccess (String path)
    {
        if (null != path && 0 != path.compareTo(""))
        {
            FileOwnerInfoDatabaseManager.getInstance().removeOwner(path);
        }
    }

    public void setSharedDirChecker (IPTPFileSvrService val)
    {
        this.sharedDirChecker = val;
    }

}
