/*
 * Keeps per-folder access records in a share database and decides whether a request may read a
 * path. Each record key is the directory form of a path, a newline and a cache id. The store
 * methods write or update records that carry one of the static flag presets and an expiry number.
 * checkPermission first vets the waiting-send record for the cache id, then walks from the
 * requested folder towards the root until a record decides. getInstance hands out one static
 * instance, and each operation opens its own store and closes it in a finally block.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.store.AccessFlags;
import net.zenvalin.store.PathCache;
import net.zenvalin.store.RecordInfo;
import net.zenvalin.store.ShareRecord;
import net.zenvalin.store.TaskStatus;

import java.io.File;
import java.util.Set;

public class FileCacheManager extends PathCache
{
    /**
     * Presets read by checkPermission: lock admits requests for a cache path, read grants access,
     * and modify also lets that access pass on a mobile network. This one sets all three.
     */
    static AccessFlags wifiOnlyPolicy = new AccessFlags();
    static { wifiOnlyPolicy.reset(); wifiOnlyPolicy.lock = true; wifiOnlyPolicy.read = true; wifiOnlyPolicy.modify = true; }

    /**
     * Has lock and read but not modify, so a mobile request whose nearest record carries it gets
     * MRET_ERR_PERMISSION_FOR_MOBILE.
     */
    static AccessFlags anyNetworkPolicy = new AccessFlags();
    static { anyNetworkPolicy.reset(); anyNetworkPolicy.lock = true; anyNetworkPolicy.read = true; }

    /**
     * Has lock and modify but not read, so only a request for a cache path is admitted.
     */
    static AccessFlags readPolicy = new AccessFlags();
    static { readPolicy.reset(); readPolicy.lock = true; readPolicy.modify = true; }

    /**
     * Has lock only, which also admits only requests for a cache path.
     */
    static AccessFlags writePolicy = new AccessFlags();
    static { writePolicy.reset(); writePolicy.lock = true; }

    /**
     * Neither reset nor set here, so it keeps whatever AccessFlags starts with.
     */
    static AccessFlags thirdPartyPolicy = new AccessFlags();

    private static FileCacheManager instance = new FileCacheManager();
    private File cacheDir = new File("");
    private Object lock = new Object();

    /** Set by the file service to stop a long cache walk; cleared before each request. */
    private volatile boolean cancelled = false;

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public static FileCacheManager getInstance()
    {
        return instance;
    }

    // record the path and its owner in the share list
    public ResultCode saveToCache(String path, String ownerId, int cacheId)
    {
        ResultCode result = ResultCode.MRET_SUCCESS;

        if (path == null) return ResultCode.MRET_ERR_INVALID_PARM;

        // If toDirPath yields "/docs/" and cacheId is 7, the key is "/docs/\n7". Every method here
        // builds keys this way, so writes, lookups and removals all address the same records.
        String lookupKey = toDirPath(path) + '\n' + cacheId;

        ownerId  = TextUtil.nonNullOrDefault(ownerId, "", false);

        net.zenvalin.store.ShareInfoDb store = null;
        try {
            store = openSendFileStore();
            result = store.open();
            if (ResultCode.MRET_SUCCESS != result)
                return result;

            // The key and owner go to deleteShare, and its result becomes the method's result.
            result = store.deleteShare(lookupKey, ownerId);
        }
        catch (Exception e)
        {
            // Any exception becomes MRET_ERR_FAIL, and the store is still closed in finally.
            e.printStackTrace();
            result = ResultCode.MRET_ERR_FAIL;
        }
        finally
        {
            if (store != null) store.close();
        }

        return result;
    }

    /**
     * Check for read access to file or forced access to cached private folders
     */
    public ResultCode checkPermission(String desiredPath, String pathOwner, int cacheId, int alternateId, boolean isMobile, boolean cachePath) {

        ResultCode result = ResultCode.MRET_SUCCESS;

        desiredPath = TextUtil.nonNullOrDefault(desiredPath, "", false);
        pathOwner = TextUtil.nonNullOrDefault(pathOwner, "", false);

        String filePath = toDirPath(desiredPath);

        // A cacheId of zero skips the waiting-send checks and goes straight to the folder walk.
        if (cacheId != 0)
        {
            RecordInfo key = new RecordInfo();

            // If the waiting-send record can't be read, the checks below are skipped. An enabled
            // record ends the request with MRET_ERR_TRANSFER_STOPPED.
            if (ResultCode.MRET_SUCCESS == WaitSendDbManager.getInstance().read(cacheId, "", key))
            {
                String actor = AppPrefs.getInstance().getNotifier().getAccountName();

                if (key.enabled) {
                    return ResultCode.MRET_ERR_TRANSFER_STOPPED;
                }

                // check the download limit of the record stored for this owner
                if (alternateId != 0 && key.level > 0)
                {
                    RecordInfo record = new RecordInfo();

                    if (record != null && ResultCode.MRET_SUCCESS == WaitSendDbManager.getInstance().read(cacheId, pathOwner, record)) {

                        if (!record.matches(alternateId)) {
                            return ResultCode.MRET_ERR_OVER_DOWNLOAD_LIMIT;
                        }
                    }
                }

                // permissionState is shared instance state, so it is reset and filled while
                // holding its own lock. The returns inside the block release that lock.
                synchronized (permissionState)
                {
                    permissionState.flags.reset();

                    // stored permissions are only checked for records of another account
                    if (!key.description.equals(actor)) {

                        if (ResultCode.MRET_SUCCESS != lookupEntry(desiredPath, key.description, permissionState, true))
                        {
                            return ResultCode.MRET_ERR_FAIL;
                        }

                        // Access is denied unless read is set, or unless the request is for a
                        // cache path and lock is set.
                        if ((!cachePath || !permissionState.flags.lock) && !permissionState.flags.read) {
                            return ResultCode.MRET_ERR_PERMISSION;
                        }
                    }
                }
            }
        }

        net.zenvalin.store.ShareInfoDb store = openSendFileStore();
        result = store.open();

        if (ResultCode.MRET_SUCCESS == result)
        {
            try
            {
                boolean allowed = false;
                ShareRecord entry = new ShareRecord();
                entry.setDescription(pathOwner);

                // walk up the folders until an entry grants or denies access
                result = ResultCode.MRET_ERR_PERMISSION;

                // The walk goes up one folder at a time. For example, "/a/b/" is followed by "/a/"
                // and then "/", and the walk stops after "/".
                for (; !filePath.isEmpty();)
                {
                    entry.setFilePath(filePath + '\n' + cacheId);

                    if (ResultCode.MRET_SUCCESS == store.findRecord(entry))
                    {
                        // An expired record does not stop the walk. The result becomes
                        // MRET_ERR_EXPIRED and the parents are still searched, so a valid record
                        // higher up can still grant access.
                        if (!PathCache.isExpired(entry.getNumber()))
                        {
                            // transferState is shared by concurrent calls on the single instance,
                            // so it is read and tested only while holding its lock.
                            synchronized (transferState) {

                                transferState.reset();

                                entry.readKey(transferState);

                                // allow download if in private cache folder
                                if (cachePath && transferState.lock) {
                                    allowed = true;
                                    result = ResultCode.MRET_SUCCESS;
                                    break;
                                }

                                // read access granted
                                if (transferState.read) {

                                    // check for mobile policy
                                    if (isMobile && !transferState.modify)
                                    {
                                        result = ResultCode.MRET_ERR_PERMISSION_FOR_MOBILE;
                                        break;
                                    }

                                    allowed = true;
                                    result = ResultCode.MRET_SUCCESS;
                                    break;
                                }

                                // the entry grants no access
                                result = ResultCode.MRET_ERR_PERMISSION;
                                // The nearest unexpired record decides the outcome. A record
                                // without read ends the walk with a denial, even if a parent
                                // record would grant access.
                                break;
                            }
                        }
                        else
                        {
                            // report expired entry
                            result = ResultCode.MRET_ERR_EXPIRED;
                        }
                    }

                    int cutoff = filePath.lastIndexOf('/');

                    if (cutoff >= 0) {

                        // A trailing slash is skipped to find the parent. A path with no earlier
                        // slash, or "/" itself, ends the walk. A path without a trailing slash,
                        // such as "/a/b", is cut to "/a/" next.
                        if (cutoff == filePath.length() - 1) {

                            if (cutoff <= 0) {
                                break;
                            }

                            cutoff = filePath.lastIndexOf('/', cutoff - 1);

                            if (cutoff < 0) {
                                // stop if root path was last accessed
                                break;
                            }
                        }

                        filePath = filePath.substring(0, cutoff + 1);
                    }
                    else
                    {
                        break;
                    }
                }

                // If no record granted access, the last result is returned: MRET_ERR_PERMISSION
                // when no record was found, or else the last denial or expiry. An exception in the
                // walk is swallowed and the same result is returned.
                if (allowed) {
                    return ResultCode.MRET_SUCCESS;
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                store.close();
            }
        }

        return result;
    }

    /**
     * Scratch flags into which each record found in the walk reads its key.
     */
    AccessFlags transferState = new AccessFlags();

    /**
     * Store record for single path in database
     */
    public ResultCode storeWithExpiry(String path, String owner, int cacheId, boolean isPublic, long expiryTime)
    {
        ResultCode result = ResultCode.MRET_SUCCESS;

        if (path == null) return ResultCode.MRET_ERR_INVALID_PARM;

        String filePath = toDirPath(path);
        String lookupKey = filePath + '\n' + cacheId;

        owner = TextUtil.nonNullOrDefault(owner, "", false);

        net.zenvalin.store.ShareInfoDb store = null;
        try {
            store = openSendFileStore();
            ShareRecord entry = new ShareRecord();

            result = ResultCode.MRET_SUCCESS;
            if (ResultCode.MRET_SUCCESS != (result  = store.open())) {
                return result;
            }

            result = ResultCode.MRET_SUCCESS;

            // set or override file entry
            entry.setFilePath(lookupKey);
            entry.setDescription(owner);
            // With isPublic set, the record gets the preset that passes the mobile check;
            // otherwise it is readable but refused on a mobile network.
            entry.setKey(isPublic ? wifiOnlyPolicy : anyNetworkPolicy);
            // The expiry is stored as the record number that checkPermission later passes to
            // PathCache.isExpired.
            entry.setNumber(expiryTime);

            // A failed update is retried as an add. The add's result is not checked, and the
            // method reports success.
            if (ResultCode.MRET_SUCCESS != store.updateRecord(entry)) {
                store.addRecord(entry);
            }

            result = ResultCode.MRET_SUCCESS;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = ResultCode.MRET_ERR_FAIL;
        }
        finally
        {
            if (store != null) store.close();
        }

        return result;
    }

    /**
     * Store records for a path and its sub paths; on failure they are added to the share list instead
     */
    public ResultCode storeAll(String path, Set subPaths, boolean readPolicy, String owner, int cacheId, boolean forceCache, long expiryTime)
    {
        // Without sub paths, this hands off to storeWithExpiry with forceCache as isPublic, and
        // readPolicy has no effect.
        if (subPaths == null) return storeWithExpiry(path, owner, cacheId, forceCache, expiryTime);

        ResultCode result = ResultCode.MRET_SUCCESS;

        if (path == null) return ResultCode.MRET_ERR_INVALID_PARM;

        String filePath = toDirPath(path);

        owner = TextUtil.nonNullOrDefault(owner, "", false);

        net.zenvalin.store.ShareInfoDb store = null;
        try {
            store = openSendFileStore();
            ShareRecord entry = new ShareRecord();

            result = ResultCode.MRET_SUCCESS;
            if (ResultCode.MRET_SUCCESS != (result  = store.open())) {
                return result;
            }

            result = ResultCode.MRET_SUCCESS;

            // set or override file entry
            String lookupKey = filePath + '\n' + cacheId;

            entry.setFilePath(lookupKey);
            entry.setDescription(owner);

            // With readPolicy, the folder itself gets a preset without read, so it is admitted
            // only as a cache path. Otherwise it gets a readable preset.
            if (readPolicy) {
                entry.setKey(forceCache ? FileCacheManager.readPolicy : FileCacheManager.writePolicy);
            }
            else {
                entry.setKey(forceCache ? FileCacheManager.wifiOnlyPolicy : FileCacheManager.anyNetworkPolicy);
            }

            entry.setNumber(expiryTime);

            if (ResultCode.MRET_SUCCESS != (result = store.updateRecord(entry))) {
                result = store.addRecord(entry);
            }

            // if failed to store for this folder then add it to the share list and abort
            if (ResultCode.MRET_SUCCESS != result) {
                store.deleteShare(lookupKey, owner);
                return result;
            }

            // store an entry for each sub path
            for (String sub : (Set<String>) subPaths) {

                // Sub entries reuse the entry object, so they keep the owner and expiry set above.
                // A non-String element fails the cast, and the catch turns that into
                // MRET_ERR_FAIL.
                if (sub == null || sub.isEmpty()) continue;

                filePath = toDirPath(TextUtil.joinPath(path, sub));
                entry.setFilePath(filePath + '\n' + cacheId);

                // The roles swap for sub paths: with readPolicy they get readable presets,
                // otherwise thirdPartyPolicy.
                if (readPolicy) {
                    entry.setKey(forceCache ? FileCacheManager.wifiOnlyPolicy : FileCacheManager.anyNetworkPolicy);
                } else {
                    entry.setKey(FileCacheManager.thirdPartyPolicy);
                }

                if (ResultCode.MRET_SUCCESS != (result = store.updateRecord(entry))) {
                    result = store.addRecord(entry);
                }

                if (result != ResultCode.MRET_SUCCESS)
                {
                    // The first sub path that fails to store ends the loop. Then the folder key
                    // and every sub path key are passed to deleteShare.
                    break;
                }
            }

            // if not stored in database then add all to share list
            if (result != ResultCode.MRET_SUCCESS) {

                store.deleteShare(lookupKey, owner);

                for (String sub : (Set<String>) subPaths) {

                    if (sub == null || sub.isEmpty()) continue;

                    String subPath = toDirPath(TextUtil.joinPath(path, sub));
                    store.deleteShare(subPath + '\n' + cacheId, owner);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = ResultCode.MRET_ERR_FAIL;
        }
        finally
        {
            if (store != null) store.close();
        }

        return result;
    }

    @Override
    public ResultCode load(boolean reload)
    {
        // openStore records the user id each time it runs. A different current user therefore
        // forces a full reload rather than reusing what was loaded for the previous one.
        if (lastSessionKey == null || !lastSessionKey.equals(AppPrefs.getInstance().getUserId())) reload = true;

        return super.load(reload);
    }

    public Object getLock()
    {
        return lock;
    }

    public boolean setCacheDir(File dir)
    {
        // A null or non-directory argument leaves the current directory unchanged.
        if (dir == null || !dir.isDirectory()) return false;

        cacheDir = dir;

        return true;
    }

    private String lastSessionKey = "";
    /**
     * Scratch flags filled by lookupEntry in checkPermission. Access to them is guarded by
     * synchronizing on this object.
     */
    TaskStatus permissionState = new TaskStatus();

    @Override
    protected net.zenvalin.store.ShareInfoDb openStore()
    {
        lastSessionKey = AppPrefs.getInstance().getUserId();
        return new ShareInfoDb(cacheDir);
    }

    /**
     * The share-record methods here use this store. openStore, the PathCache hook, opens a
     * different database class over the same directory.
     */
    protected net.zenvalin.store.ShareInfoDb openSendFileStore()
    {
        return new SendFileShareInfoDb(cacheDir);
    }
}
