/*
 * Holds the app's settings and session state in one process-wide object, loads and saves them
 * through several named SharedPreferences files, and builds the paths of the app's temp, cache,
 * message, share and per-user data files. init should run first with a Context. Most methods that
 * touch preferences or files read the stored context and return -1, false, null or an empty value
 * when it is missing. loadPersonalInfo fills the fields from "PERSONALINFO" and savePersonalInfo
 * writes them back, passing the password, encryption key and lock key through
 * TextUtil.cryptTextWithKey in opposite directions. Counters, displayed message ids and the cache
 * value map live in memory, and the cache map can be serialized to a file; unchecked-message and
 * repeated-logout counts persist in their own preference files, each guarded by its own lock.
 */
package net.zenvalin.android.client.common;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.common.LanguageOption;

/**
 * This class stores settings in the SharedPreferences.
 */
public class AppPrefs
{
    /**
     * Built eagerly when the class loads, and the constructor is private, so getInstance returns
     * this one object every time.
     */
    static AppPrefs instance = new AppPrefs();
    public static AppPrefs getInstance() { return instance; }

    /**
     * Set only by init, and only when init gets a non-null context; it stays null until then,
     * which the many context checks below rely on.
     */
    Context context = null;
    private boolean loggedIn = false;
    private String userId = "";
    private String extraText = "";
    private String password = "";
    private String nickName = "";
    private String groupName = "";
    private String encryptionKey = "";
    private String brokerAddress = "";
    private int brokerPort = 0;
    /**
     * Seven matches the default loadPersonalInfo uses when "TASKEXPIRATIONDAYS" is absent.
     */
    private int taskExpirationDays = 7;
    private boolean useMobileNetwork = false;
    private boolean remoteUseMobileNetwork = false;
    private boolean firstRun = true;
    private boolean showHiddenFile = false;
    private boolean fileServerForShare = true;
    private String ignoreUrgentMsgId = "";
    private String userSalt = "";
    private String altAddress = "";
    private String mainServerName = "";
    private String expViewMode = "";
    /**
     * Zero here, but loadPersonalInfo stores -1 when the preference is absent; shouldCheckLock
     * treats any negative value as 0.
     */
    private int lockCheckSeconds = 0;
    /**
     * Index into languageOptions; getLocale and getLocaleIndex range-check it, because it can come
     * straight from stored preferences.
     */
    private int localeIndex = 0;
    private String lockKey = "";

    /**
     * Display labels only. getEncodingNames hands out this array itself, so a caller that writes
     * into it changes it for every other caller.
     */
    static final String[] encodingNames = new String[]{
            "Unicode(UTF-8)", "Korean(EUC-KR)", "ANSI(ASCII)", "Unicode(UTF-16LE)", "Unicode(UTF-16BE)",
            "Simplified Chinese(GBK)", "Western Europe(ISO-8859-1)", "Western languages(Windows)", "Japanese(EUC-JP)", "Japanese(Shift_JIS)",
            "Japanese(ISO-2022-JP)", "Traditional Chinese(BIG5)", "Cyrillic(Windows-1251)", "Cp866(Russian DOS)", "ISO-8859-2",
            "ISO-8859-3", "ISO-8859-4", "Cyrillic Alphabet(ISO-8859-5)", "Arabic(ISO-8859-6)", "Greek(ISO-8859-7)",
            "Hebrew(ISO-8859-8)", "ISO-8859-9", "ISO-8859-10", "Thai(ISO-8859-11)", "ISO-8859-13",
            "ISO-8859-14", "ISO-8859-15", "ISO-8859-16"
    };
    /**
     * String keys mapped to String values through putCacheValue. loadValueMap can replace the
     * whole table with one read from disk.
     */
    private Hashtable savedValues = new Hashtable();
    /**
     * Maps a counter name to a Counter. Every access locks this table, so lookup, creation and
     * increment happen as one step.
     */
    private Hashtable counters = new Hashtable();
    /**
     * Ids of messages already shown; synchronized because it is touched from more than one place,
     * and carried across activity restarts through a Bundle.
     */
    private Set dispMsgIds = Collections.synchronizedSet(new HashSet());

    /**
     * Becomes true only inside loadPersonalInfo, and only when a context is present.
     */
    private boolean initialized = false;
    /**
     * Created with a reference to this object during field initialization; init starts it and
     * setPassword forwards each new password to it.
     */
    private Notifier notifier = new Notifier(this);

    private boolean sessionActive = false;
    /**
     * Stamped by setSessionActive. resetActivity sets it to -1, which shouldCheckLock reads as no
     * recorded activity.
     */
    private long lastActivityTime = 0L;
    /**
     * When true, the next shouldCheckLock call reports that a lock check is due regardless of
     * elapsed time; each call consumes the flag.
     */
    private boolean pendingCheck = false;
    private boolean debugFlag = false;
    private boolean pushEnabled = true;

    /** lock time options */
    private final LockTimeOption[] lockTimeOptions = new LockTimeOption[]
    {
            new LockTimeOption("immediately", 0), new LockTimeOption("15 secs", 15),
            new LockTimeOption("30 secs", 30), new LockTimeOption("1 min", 60),
            new LockTimeOption("2 mins", 60 * 2), new LockTimeOption("5 mins", 60 * 5),
            new LockTimeOption("10 mins", 60 * 10)
    };

    /**
     * The first option has a null locale, meaning the system language. Each code equals its array
     * position, which setLocale relies on because it stores the code as localeIndex.
     * loadResourceOptions replaces the labels.
     */
    private final LanguageOption[] languageOptions = new LanguageOption[]
    {
            new LanguageOption("Use System Language", null, 0),
            new LanguageOption("English", Locale.US, 1),
            new LanguageOption("한국어", Locale.KOREA, 2)
    };

    /** private constructor to avoid instantiation */
    private AppPrefs()
    {
    }

    /** returns user name file */
    private File getUserNameFile()
    {
        // The file inside the app-private "db" directory that saveValueMap, loadValueMap and
        // clearValueMap use for the serialized cache map. It needs a stored context.
        File dbDir = context.getDir("db", Context.MODE_PRIVATE);
        return new File(dbDir, "usernametbl");
    }

    /** returns list limit */
    public int getListLimit()
    {
        return 2000;
    }

    public int getItemLimit()
    {
        return 100;
    }

    /** returns the number of entries in one page of a list */
    public int getPageSize()
    {
        // Twenty entries would not fit a page; the page size is tied to the item limit, currently
        // 100.
        return getItemLimit();
    }

    /** returns the age in ms after which a cached ID3 tag file is deleted (7 days) */
    public static long getTagFileMaxAge()
    {
        // 7 days × 24 h × 60 min × 60 s × 1000 ms = 604,800,000 ms.
        return 7L * 24 * 60 * 60 * 1000;
    }

    /** returns the temp directory of the app's context (see getTmpDir) */
    public File getPrimaryTempDir()
    {
        return getTmpDir(context);
    }

    /** returns the shared temp directory on external storage (see getTmpDir) */
    public File getSecondaryTempDir()
    {
        // A null context selects the shared external storage branch of getTmpDir instead of the
        // app's cache directory.
        return getTmpDir((Context) null);
    }

    /** returns the "filecache" directory inside the temp directory, created when missing */
    public File getFileCacheDir(Context context)
    {
        // Builds on getTmpDir, so with unmounted storage this becomes the relative path
        // "unmounted/filecache". The result of mkdirs is not checked.
        File cacheDir = new File(getTmpDir(context), "filecache");
        if (!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public static int getBatchSize()
    {
        return 100;
    }

    public static int getProtocolVersion()
    {
        return 1;
    }

    public static int getAppId()
    {
        return 42971;
    }

    public static String getAppName()
    {
        return "zenvalin";
    }

    /**
     * 20 × 60 × 1000 = 1,200,000 ms, that is 20 minutes.
     */
    public static int getSessionTimeoutMs()
    {
        return 20 * 60 * 1000;
    }

    public static int getMaxFileSize()
    {
        // 20 × 1024 × 1024 = 20,971,520 bytes.
        return 20 * 1024 * 1024;
    }

    public static String getAdUnitId()
    {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    public static boolean isFeatureEnabled()
    {
        return true;
    }

    public static boolean isDebugMode()
    {
        return false;
    }

    public static int getClientType()
    {
        return 2;
    }


    public boolean isSupported() { return true; }

    public static String getDefaultAppName()
    {
        return "zenvalin";
    }

    /** The user id an install holds before any login (the stored "ID" default): no account. */
    public static String getDefaultUserId()
    {
        return "";
    }

    /** The login id an install holds before any login: no account. */
    public static String getDefaultLoginId()
    {
        return getDefaultUserId();
    }

    public static boolean isFeatureAllowed()
    {
        return isFeatureEnabled();
    }

    /** returns unique device id*/
    public static String getDeviceId(Context context, String loginName)
    {
        // Returns the id cached in the "DEVID" preferences for this login. Otherwise it builds one
        // from the telephony device id, when READ_PHONE_STATE is granted, or else from ANDROID_ID.
        // Each base id goes through shiftDigits and gets the login name and a source tag appended,
        // and the result is cached. It returns an empty string when the context is null or neither
        // source yields a value.
        String deviceId = "";
        if (context != null)
        {
            // The login name goes through TextUtil.nonNullOrDefault with an empty default before
            // isEmpty is called on it below.
            loginName = TextUtil.nonNullOrDefault(loginName, "", true);

            // Each login caches its own id. For example, login "kim" uses key "ID_kim", and an
            // empty login uses plain "ID".
            String prefKey = loginName.isEmpty()
                    ? "ID" : ("ID_" + loginName);
            SharedPreferences sp = context.getSharedPreferences(
                    "DEVID", Context.MODE_PRIVATE);
            if (sp != null)
            {
                deviceId = sp.getString(prefKey, "");
            }
            if (deviceId.isEmpty())
            {
                PackageManager pm = context.getPackageManager();
                // This only checks whether the permission is already granted; without the
                // permission the telephony path is skipped and ANDROID_ID is used.
                boolean hasPhonePermission = (PackageManager.PERMISSION_GRANTED ==
                        pm.checkPermission(Manifest.permission.READ_PHONE_STATE,
                                context.getPackageName()));
                if (hasPhonePermission)
                {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(
                            Context.TELEPHONY_SERVICE);
                    String basePhoneDevId = tm.getDeviceId();
                    if ((basePhoneDevId != null) && (!basePhoneDevId.isEmpty()))
                    {
                        basePhoneDevId = shiftDigits(basePhoneDevId);
                        // Example: telephony id "123" becomes "135" after shiftDigits, so login
                        // "kim" gets "135_kim_ANDROIDPHONE".
                        deviceId = basePhoneDevId + "_" + TextUtil.nonNullOrDefault(
                                loginName, "", true) + "_ANDROIDPHONE";
                    }
                }
                // Reached when the permission is missing or the telephony id was null or empty.
                if (deviceId.isEmpty())
                {
                    // shiftDigits turns a null ANDROID_ID into an empty string, which the check
                    // below rejects.
                    String baseAndroidId = shiftDigits(Settings.Secure.getString(
                            context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    if ((baseAndroidId != null) && (!baseAndroidId.isEmpty()))
                    {
                        deviceId = baseAndroidId + "_" + TextUtil.nonNullOrDefault(
                                loginName, "", true) + "_ANDROIDID";
                    }
                }
                // Only a non-empty id is cached, so a failed lookup is tried again on the next
                // call.
                if (!(deviceId.isEmpty()))
                {
                    // The preferences are fetched again in case the first lookup returned null.
                    if (sp == null)
                    {
                        sp = context.getSharedPreferences(
                                "DEVID", Context.MODE_PRIVATE);
                    }
                    if (sp != null)
                    {
                        try
                        {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString(prefKey, deviceId);
                            // If commit fails or throws, the id is still returned, but the next
                            // call builds it again.
                            editor.commit();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return deviceId;
    }

    public static final String[] getEncodingNames()
    {
        return encodingNames;
    }

    public String getTagString()
    {
        return "y@ek@ve@d";
    }

    public File getDbDirectory()
    {
        // The directory is named after the current user id, or "db" when there is no user id. Each
        // user therefore gets a separate app-private directory for the numbered files built below.
        // With no user, this is the same "db" directory that holds the cache map file.
        String text = AppPrefs.getInstance().getUserId();
        File dbDir = context.getDir(TextUtil.defaultIfEmpty(text, "db"),
                Context.MODE_PRIVATE);
        return dbDir;
    }


    /**
     * Always returns the same fixed name; the context is not used.
     */
    public static String getDeviceName(Context context)
    {
        return "My Phone";
    }

    public static String getDeviceType(Context context)
    {
        return "phone";
    }

    private static SharedPreferences getGcmPrefs(Context context)
    {
        // Holds the push registration id and the app version it was stored under; see
        // getRegistrationId.
        return context.getSharedPreferences("GCMINFO",
                Context.MODE_PRIVATE);
    }

    /**
     * Adds its position (mod 10) to each decimal digit. When the sum passes 9, it writes "1"
     * followed by the digit sum minus 9, so the output can be longer than the input. Other
     * characters pass unchanged, and null gives an empty string. Example: "1289" → '1'+0="1",
     * '2'+1="3", '8'+2=10→"11", '9'+3=12→"13", giving "131113".
     */
    public static String shiftDigits(String origText)
    {
        if (origText != null)
        {
            int len = origText.length();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < len; i++)
            {
                char ch = origText.charAt(i);
                if ('0' <= ch && ch <= '9')
                {
                    // This is char arithmetic. At position 12, for instance, the digit is raised
                    // by 2.
                    ch += (i % 10);
                    if (ch > '9')
                    {
                        // ('9' - '0') is 9, so a raw char 10 steps past '0' becomes '1' after the
                        // leading "1", and 18 steps becomes '9'.
                        buf.append('1').append((char)(ch - ('9' - '0')));
                    }
                    else
                    {
                        buf.append(ch);
                    }
                }
                else
                {
                    buf.append(ch);
                }
            }
            return buf.toString();
        }
        return "";
    }

    public boolean isRemoteUseMobileNetwork() { return remoteUseMobileNetwork; }

    public boolean isFirstRun() { return firstRun; }

    /** Old-protocol mode; nothing turns it on yet, so it reads false. */
    private boolean legacyMode = false;

    public boolean isLegacyMode() { return legacyMode; }

    public boolean isShowHiddenFile() { return showHiddenFile; }

    /** False once the server reports that this device does not support push; kept in memory only. */
    public boolean isPushEnabled() { return pushEnabled; }

    public void setPushEnabled(boolean pushEnabled) { this.pushEnabled = pushEnabled; }

    public String getUserSalt() { return userSalt; }

    public String getAltAddress() { return altAddress; }

    public String getMainServerName() { return mainServerName; }

    public String getNickName() { return nickName; }

    public String getGroupName() { return groupName; }

    public String getBrokerAddress() { return brokerAddress; }

    public int getBrokerPort() { return brokerPort; }

    /**
     * The account server defaults to server.example:9900. The system properties
     * "zenvalin.acenter.host" and "zenvalin.acenter.port" point it elsewhere (a test server on
     * this machine).
     */
    public String getAcenterHost() { return System.getProperty("zenvalin.acenter.host", "server.example"); }

    /**
     * Integer.getInteger falls back to 9900 when the property is missing or is not a valid
     * integer.
     */
    public int getAcenterPort() { return Integer.getInteger("zenvalin.acenter.port", 9900); }

    public String getEncryptionKey() { return encryptionKey; }

    public LockTimeOption[] getLockTimeOptions() { return lockTimeOptions; }

    public int getLockCheckSeconds() { return lockCheckSeconds; }

    public Locale getLocale()
    {
        // An out-of-range stored index gives null, the same result as the system-language option.
        if (localeIndex >= 0 && localeIndex < languageOptions.length)
        {
            return languageOptions[localeIndex].locale;
        }
        return null;
    }

    public int getLocaleIndex()
    {
        // An out-of-range stored index is reported as 0, the system-language option.
        if (localeIndex >= 0 && localeIndex < languageOptions.length)
        {
            return localeIndex;
        }
        return 0;
    }

    public String getLockKey() { return lockKey; }

    public LanguageOption[] getLanguageOptions() { return languageOptions; }

    /** returns compression dir name */
    public String getCompressionDirName()
    {
        // This is a name relative to the external storage root, which getCompressionDirectory
        // resolves.
        return getAppName() + "/compression";
    }

    /** returns share dir name */
    public String getShareDirName()
    {
        return getAppName() + "/share";
    }

    /** returns compression directory */
    public File getCompressionDirectory()
    {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED))
        {
            // no fallback directory is used when the media is not mounted
            new File("unmounted");
        }

        // The path is built from the external storage root whatever the state check found. The
        // result of mkdirs is not checked, so callers can get a path that could not be created.
        File compressionDir = new File(Environment.getExternalStorageDirectory(), getCompressionDirName());
        compressionDir.mkdirs();
        return compressionDir;
    }

    /** returns share directory */
    public File getShareDirectory()
    {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED))
        {
            // no fallback directory is used when the media is not mounted
            new File("unmounted");
        }

        // As with the compression directory, this path is built and returned whether or not mkdirs
        // succeeds.
        File shareDir = new File(Environment.getExternalStorageDirectory(), getShareDirName());
        shareDir.mkdirs();
        return shareDir;
    }


    /** returns buffer size in bytes */
    public int getBufferSize()
    {
        // 64 × 1024 = 65,536 bytes.
        return 64 * 1024;
    }

    /**
     * Files larger than this many bytes ask before they are fetched over the mobile network
     * (the buffer size, see getBufferSize).
     */
    public int getMobileSizeLimit()
    {
        return getBufferSize();
    }

    /** returns bandwidth mode */
    public BandwidthMode getBandwidthMode()
    {
        return BandwidthMode.BESTBANDWIDTH;
    }

    /**
     * Counts repeated logouts that carry the same text. It returns -1 without a context and 0 for
     * null, empty or app-name text, which is not stored. Matching text increments the stored
     * count; different text resets it to 0 and stores the new text. Example: after "A" is stored
     * with 0, two calls with "A" return 1 and 2, and a call with "B" returns 0.
     */
    public int recordLogout(String extraText)
    {
        int cnt = 0;
        if (context == null)
        {
            return -1;
        }
        else if ((extraText == null || extraText.isEmpty() ||
                extraText.equals(AppPrefs.getAppName())))
        {
            return 0;
        }
        // Shares logoutLock with getLogoutCount and setLogoutCount, so the read-modify-write of
        // the count does not interleave within this process.
        synchronized (logoutLock)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "LOGOUT", Context.MODE_PRIVATE);
            String oldExtraText = prefs.getString("LOGOUTID", "");
            cnt = prefs.getInt("LOGOUTCNT", 0);
            try
            {
                if (oldExtraText.equals(extraText))
                {
                    cnt++;
                }
                else
                {
                    cnt = 0;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("LOGOUTID", extraText);
                editor.putInt("LOGOUTCNT", cnt);
                // If commit fails or throws, the computed count is still returned although it was
                // not stored.
                editor.commit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return cnt;
    }


    /**
     * A null name becomes "tmpfile". The file is not created, and the directory has the same three
     * cases as getTmpDir. If that directory is null, File(File, String) yields just the bare
     * relative name.
     */
    public File getTempFile(Context context, String tempName)
    {
        if (tempName == null)
        {
            tempName = "tmpfile";
        }
        File tempDir = getTmpDir(context);
        File tempFile = new File(tempDir, tempName);
        return tempFile;
    }

    /**
     * Reads the first line of the marker that writeSendFileNoti writes, or returns null when the
     * file cannot be opened or read. With needDelete set, the file is emptied and then deleted.
     */
    public String readSendFileNoti(Context context, boolean needDelete)
    {
        String output = null;
        TextFileReader reader = new TextFileReader();
        FileOutputStream fos = null;
        File file = getTempFile(context, "sendfilenoti_check_file");

        try
        {
            if (ResultCode.MRET_SUCCESS == reader.open(file))
            {
                output = reader.readLine();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            output = null;
        }
        finally
        {
            // The reader is closed before the file is truncated and deleted below.
            reader.close();
            if (needDelete)
            {
                try
                {
                    // Opening a FileOutputStream without append empties the file, so its content
                    // is gone even if delete below fails.
                    fos = new FileOutputStream(file);
                    fos.flush();
                }
                catch (Exception ex2)
                {
                }
                finally
                {
                    if (fos != null)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (Exception ex3)
                        {
                        }
                    }
                }
                file.delete();
            }
        }
        return output;
    }

    /**
     * The current set is replaced only when the bundle holds a non-empty array; an absent or empty
     * array leaves the set as it is.
     */
    public void restoreDispMsgIds(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            String[] dispMsgIds2 = savedInstanceState.getStringArray(
                    "DISPMSGIDS");
            if (dispMsgIds2 != null && dispMsgIds2.length > 0)
            {
                dispMsgIds.clear();
                for (String s : dispMsgIds2)
                {
                    dispMsgIds.add(s);
                }
            }
        }
    }

    public void saveDispMsgIds(Bundle outState)
    {
        if (outState != null)
        {
            // Stored under the same key restoreDispMsgIds reads back with getStringArray.
            outState.putSerializable("DISPMSGIDS",
                    (String[]) dispMsgIds.toArray(new String[0]));
        }
    }

    /**
     * Hashtable rejects null keys and values. A null key is therefore ignored, and a null value
     * removes the entry instead.
     */
    public void putCacheValue(String key, String value)
    {
        if (key != null)
        {
            if (value == null)
            {
                savedValues.remove(key);
            }
            else
            {
                savedValues.put(key, value);
            }
        }
    }

    /**
     * Matches by reference (==), not equals. Locale.US selects index 1, but a separately built
     * Locale equal to US does not match. A null or unmatched locale falls back to 0, the
     * system-language option.
     */
    public void setLocale(Locale locale)
    {
        int index = 0;
        for (LanguageOption opt : languageOptions)
        {
            if (opt != null)
            {
                if (locale == opt.locale)
                {
                    index = opt.code;
                }
            }
        }
        this.localeIndex = index;

    }

    /**
     * Overwrites the stored unchecked count under the same lock incrementUncheckedCount uses. It
     * returns the commit result, or false without a context or on an exception.
     */
    public boolean setUncheckedCount(int cnt)
    {
        boolean ret = false;
        if (context != null)
        {
            try
            {
                synchronized (uncheckedLock)
                {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "RECVMSG", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("UNCHECKEDCNT", cnt);
                    ret = editor.commit();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * A null context keeps any context stored earlier. Resource labels are reloaded and the
     * notifier's start is called on every init call. This does not load the stored settings;
     * loadPersonalInfo does that separately. The result is always true.
     */
    public boolean init(Context context)
    {
        if (context != null)
        {
            this.context = context;
        }

        loadResourceOptions();
        getNotifier().start();
        return true;
    }

    /**
     * Stored in "BASEACTIVITY" and read back by getLaunched. It returns the commit result, or
     * false without a context or on an exception.
     */
    public boolean setLaunched(boolean launched)
    {
        if (context != null)
        {
            try
            {
                SharedPreferences prefs = context.getSharedPreferences(
                        "BASEACTIVITY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("LAUNCHED", launched);
                return editor.commit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /** returns application version code */
    public int getAppVersionCode()
    {
        // Returns -1 without a context or when the package lookup fails. getRegistrationId
        // compares stored registrations against this value.
        int versionCode = -1;
        if (context != null)
        {
            try
            {
                Context appContext = context.getApplicationContext();
                PackageManager pm = appContext.getPackageManager();
                PackageInfo info = pm.getPackageInfo(appContext.getPackageName(),
                        0);
                versionCode = info.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }
        return versionCode;
    }

    /** returns default code value */
    public int getDefaultCode()
    {
        return 0;
    }

    public boolean isDebugFlag()
    {
        return debugFlag;
    }

    /**
     * Two separate monitors, so the unchecked-message count and the logout count never block each
     * other.
     */
    private Object uncheckedLock = new Object();
    private Object logoutLock = new Object();

    /**
     * A stored negative count is reset to 0 before incrementing, so any call with a context
     * returns at least 1. Example: a stored -3 gives 1, and a stored 4 gives 5. It returns -1
     * without a context.
     */
    public int incrementUncheckedCount()
    {
        int cnt = 0;
        if (context == null)
        {
            return -1;
        }

        synchronized (uncheckedLock)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "RECVMSG", Context.MODE_PRIVATE);
            cnt = prefs.getInt("UNCHECKEDCNT", 0);
            if (cnt < 0)
            {
                cnt = 0;
            }

            cnt++;

            try
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("UNCHECKEDCNT", cnt);
                editor.commit();
            }
            catch (Exception ex)
            {
                // If the write fails, the incremented value is still returned although the stored
                // count is unchanged.
                ex.printStackTrace();
            }
        }
        return cnt;
    }

    public int getUncheckedCount()
    {
        int cnt = 0;
        if (context == null)
        {
            // -1 marks a missing context, which keeps it apart from a true count of 0.
            return -1;
        }

        synchronized (uncheckedLock)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "RECVMSG", Context.MODE_PRIVATE);
            cnt = prefs.getInt("UNCHECKEDCNT", 0);
        }

        return cnt;
    }

    public int getLogoutCount()
    {
        int cnt = 0;
        if (context == null)
        {
            return -1;
        }

        synchronized (logoutLock)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "LOGOUT", Context.MODE_PRIVATE);
            cnt = prefs.getInt("LOGOUTCNT", 0);
        }
        return cnt;
    }

    public boolean setLogoutCount(int cnt)
    {
        boolean ret = false;
        if (context != null)
        {
            try
            {
                synchronized (logoutLock)
                {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "LOGOUT", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("LOGOUTCNT", cnt);
                    ret = editor.commit();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Reports whether the marker file made by createAppRunningFlag exists. With needDelete set,
     * the marker is removed but the call still returns true for this check.
     */
    public boolean checkAppRunning(Context context, boolean needDelete)
    {
        File flagFile = getTempFile(context, "zenvalin_app_running");
        try
        {
            if (flagFile.exists())
            {
                if (needDelete)
                {
                    flagFile.delete();
                }
                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * With storage mounted, a null context gives a folder on shared external storage, while a
     * context gives a folder under the app's internal files directory. Even that internal case
     * depends on external storage being mounted. Otherwise the relative path "unmounted" is
     * returned.
     */
    public File getRecvMsgDir(Context context)
    {
        String msgDirName = "zenvalin/msg";
        String state = Environment.getExternalStorageState();
        File extStorage = null;
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            // We can read and write the media
            if (context == null)
            {
                extStorage = Environment.getExternalStorageDirectory();
                extStorage = new File(extStorage, msgDirName);
            }
            else
            {
                extStorage = new File(context.getFilesDir(), msgDirName);
            }
            extStorage.mkdirs();
        }
        else
        {
            extStorage = new File("unmounted");
        }
        return extStorage;
    }

    /** The directory of the received messages (see getRecvMsgDir). */
    public File getMsgDir(Context context)
    {
        return getRecvMsgDir(context);
    }

    /**
     * Same three cases as getRecvMsgDir, but for the folder of sent messages.
     */
    public File getSendMsgDir(Context context)
    {
        String msgDirName = "zenvalin/sendmsg";
        String state = Environment.getExternalStorageState();
        File extStorage = null;
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            // We can read and write the media
            if (context == null)
            {
                extStorage = Environment.getExternalStorageDirectory();
                extStorage = new File(extStorage, msgDirName);
            }
            else
            {
                extStorage = new File(context.getFilesDir(), msgDirName);
            }
            extStorage.mkdirs();
        }
        else
        {
            extStorage = new File("unmounted");
        }
        return extStorage;
    }

    public Notifier getNotifier() { return notifier; }

    /**
     * A synchronized list of boxed ints; 20 is only the initial capacity.
     */
    private List pendingIds = Collections.synchronizedList(new ArrayList(20));

    public void addPendingId(int id)
    {
        pendingIds.add(id);
    }

    public void clearDispMsgIds()
    {
        dispMsgIds.clear();
    }

    /**
     * Creates the counter on first use. Null or empty names are ignored, so getCounter reports 0
     * for them.
     */
    public void incrementCounter(String name)
    {
        if (name != null && !name.isEmpty())
        {
            Counter holder = null;
            synchronized (counters)
            {
                holder = (Counter) counters.get(name);
                if (holder == null)
                {
                    holder = new Counter();
                    counters.put(name, holder);
                }
                holder.value++;
            }
        }
    }

    /**
     * Sets an existing counter back to 0 but keeps its entry; an unknown name creates nothing.
     */
    public void resetCounter(String name)
    {
        if (name != null && !name.isEmpty())
        {
            Counter holder = null;
            synchronized (counters)
            {
                holder = (Counter) counters.get(name);
                if (holder != null)
                {
                    holder.value = 0;
                }
            }
        }
    }

    /**
     * Writes the marker file that readSendFileNoti reads, passing the text through
     * nonNullOrDefault with "sendfile_noti" as the default. Errors are printed and the writer is
     * always closed.
     */
    public void writeSendFileNoti(Context context, String text)
    {
        TextFileWriter writer = new TextFileWriter();
        File file = getTempFile(context,
                "sendfilenoti_check_file");
        try
        {
            if (ResultCode.MRET_SUCCESS == writer.open(file, false))
            {
                writer.write(TextUtil.nonNullOrDefault(text, "sendfile_noti",
                        false));
                writer.flush();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * A null id falls back to userSalt, and an empty result is not added. With an empty userSalt,
     * a null id therefore adds nothing.
     */
    public void addDispMsgId(String msgId)
    {
        if (msgId == null)
        {
            msgId = userSalt;
        }
        if (msgId != null && !msgId.isEmpty())
        {
            dispMsgIds.add(msgId);
        }
    }

    public void setUseMobileNetwork(boolean useMobileNetwork)
    {
        this.useMobileNetwork = useMobileNetwork;
    }

    public int getCounter(String name)
    {
        int cnt = 0;
        if (name != null && !name.isEmpty())
        {
            Counter holder = null;
            synchronized (counters)
            {
                holder = (Counter) counters.get(name);
                if (holder != null)
                {
                    cnt = holder.value;
                }
            }
        }
        return cnt;
    }

    /**
     * With a context, this is the app's external cache directory. Without one, it is a
     * "zenvalin/tmp" folder on shared external storage. When storage is not mounted, it is the
     * relative path "unmounted". getTempFile and createTempPicFile inherit these three cases.
     */
    public File getTmpDir(Context context)
    {
        File tempDir = null;
        String state = Environment.getExternalStorageState();
        File extStorage = null;
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            if (context == null)
            {
                extStorage = Environment.getExternalStorageDirectory();
                tempDir = new File(extStorage, "zenvalin/tmp");
                if (!tempDir.exists())
                {
                    tempDir.mkdirs();
                }
            }
            else
            {
                // Unlike the shared-storage branch, no directory is created here, and
                // getExternalCacheDir can return null.
                tempDir = context.getExternalCacheDir();
            }
        }
        else
        {
            tempDir = new File("unmounted");
        }
        return tempDir;
    }

    public void setUserId(String userId2)
    {
        userId = TextUtil.nonNullOrDefault(userId2, "", false);
    }

    /**
     * The time is stamped whether the session starts or ends, so ending a session starts the idle
     * interval that shouldCheckLock measures.
     */
    public void setSessionActive(boolean active)
    {
        sessionActive = active;
        lastActivityTime = System.currentTimeMillis();
    }

    public void setTaskExpirationDays(int taskExpirationDays2)
    {
        taskExpirationDays = taskExpirationDays2;
    }

    public int getTaskExpirationDays()
    {
        return taskExpirationDays;
    }

    /**
     * The normalized password goes to the notifier too, keeping its copy in step with this field.
     */
    public void setPassword(String password2)
    {
        password = TextUtil.nonNullOrDefault(password2, "", false);
        getNotifier().updatePassword(password);
    }

    public void setRemoteUseMobileNetwork(boolean useMobileNetwork2)
    {
        remoteUseMobileNetwork = useMobileNetwork2;
    }

    public void setFirstRun(boolean firstRun2)
    {
        firstRun = firstRun2;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Uses the same null-to-userSalt fallback as addDispMsgId, so both methods agree on what a
     * null id means; an empty id is never reported as present.
     */
    public boolean containsDispMsgId(String msgId)
    {
        if (msgId == null)
        {
            msgId = userSalt;
        }

        if (msgId != null && !msgId.isEmpty())
        {
            return dispMsgIds.contains(msgId);
        }
        return false;
    }

    public void setNickName(String nickName2)
    {
        nickName = TextUtil.nonNullOrDefault(nickName2, "", false);
    }

    public void setGroupName(String groupName2)
    {
        groupName = TextUtil.nonNullOrDefault(groupName2, "", false);
    }

    public void setBrokerAddress(String brokerAddress2)
    {
        // Null or empty input is ignored and the previous address kept, so this setter cannot
        // clear the address.
        if ((brokerAddress2 != null) && (!TextUtils.isEmpty(brokerAddress2)))
        {
            brokerAddress = brokerAddress2;
        }
    }

    public void setBrokerPort(int brokerPort2)
    {
        // Zero or negative ports are ignored and the previous port kept.
        if (brokerPort2 > 0)
        {
            brokerPort = brokerPort2;
        }
    }

    public void setEncryptionKey(String encryptionKey2)
    {
        // Only null is ignored; an empty string is accepted and clears the key.
        if (encryptionKey2 != null)
        {
            encryptionKey = encryptionKey2;
        }
    }

    /**
     * The name is "tmp_pic_<current ms>.jpg" in the getTmpDir directory. The file itself is not
     * created, and two calls within the same millisecond return the same path.
     */
    public File createTempPicFile(Context context)
    {
        File file = null;
        try
        {
            String dateTimePart = String.valueOf(System.currentTimeMillis());
            String namePart = "tmp_pic_" + dateTimePart + ".jpg";
            File storagePath = getTmpDir(context);
            file = new File(storagePath, namePart);
            return file;
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public boolean isLoggedIn() { return loggedIn; }

    public void setAltAddress(String altAddress2)
    {
        altAddress = TextUtil.nonNullOrDefault(altAddress2, "", false);
    }

    public void setMainServerName(String mainServerName2)
    {
        mainServerName = TextUtil.nonNullOrDefault(mainServerName2, "", true);
    }

    public String getUserId() { return userId; }

    public String getCacheValue(String key)
    {
        // A null key returns null instead of letting Hashtable throw; an absent key also gives
        // null.
        return (key != null) ? (String) savedValues.get(key) : null;
    }

    public boolean isReady()
    {
        return true;
    }

    /**
     * Returns an empty string without a context, when nothing is stored, or when the stored app
     * version differs from the current one. For example, an id saved under version 12 is ignored
     * once the app reports 13.
     */
    public String getRegistrationId()
    {
        if (context == null)
        {
            return "";
        }
        SharedPreferences prefs = getGcmPrefs(context.getApplicationContext());
        if (prefs == null)
        {
            return "";
        }

        String regId;
        int appVersion;
        // String literals are interned, so this block and the one in saveRegistrationId
        // synchronize on the same object.
        synchronized ("registration_id")
        {
            regId = prefs.getString("registration_id", "");
            if (regId.isEmpty())
            {
                return "";
            }
            appVersion = prefs.getInt("appVersion", -1);
        }
        // a registration stored by another app version is not used
        if (appVersion != getAppVersionCode())
        {
            return "";
        }
        return regId;
    }

    /**
     * Stores the id together with the current app version code, which getRegistrationId later
     * checks. It returns MRET_ERR_INVALID_STATE without a context or preferences, and
     * MRET_ERR_FAIL when commit returns false or throws.
     */
    public ResultCode saveRegistrationId(String regId)
    {
        if (context == null)
        {
            return ResultCode.MRET_ERR_INVALID_STATE;
        }
        SharedPreferences prefs = getGcmPrefs(context.getApplicationContext());
        if (prefs == null)
        {
            return ResultCode.MRET_ERR_INVALID_STATE;
        }

        int appVersion = getAppVersionCode();
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            synchronized ("registration_id")
            {
                editor.putString("registration_id", regId);
                editor.putInt("appVersion", appVersion);
                try
                {
                    if (editor.commit())
                    {
                        return ResultCode.MRET_SUCCESS;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return ResultCode.MRET_ERR_FAIL;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * With a context, this is "userpic" under the external cache directory. Without one, it is
     * "zenvalin/userpic" on shared storage.
     */
    public File getUserPicDir(Context context)
    {
        File dir = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            if (context == null)
            {
                dir = Environment.getExternalStorageDirectory();
                dir = new File(dir, "zenvalin/userpic");
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
            }
            else
            {
                // If getExternalCacheDir returns null, File(File, String) yields the bare relative
                // path "userpic".
                dir = new File(context.getExternalCacheDir(), "userpic");
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
            }
        }
        else
        {
            dir = new File("unmounted");
        }
        return dir;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * With the time set to -1, shouldCheckLock returns false until a pending check is marked or
     * setSessionActive stamps a new time.
     */
    public void resetActivity()
    {
        lastActivityTime = -1;
        pendingCheck = false;
    }

    public void markPendingCheck()
    {
        pendingCheck = true;
    }

    public String getDeviceLabel()
    {
        // For example, user id "kim" gives "kim's <device model>"; an empty user id leaves just
        // "'s <device model>".
        return getUserId() + "'s " + Build.MODEL;
    }

    public void setLockCheckSeconds(int seconds)
    {
        lockCheckSeconds = seconds;
    }

    public boolean hasLockKey()
    {
        return (lockKey != null) && (!lockKey.isEmpty());
    }

    public boolean isUseMobileNetwork() { return useMobileNetwork; }

    public void setShowHiddenFile(boolean showHiddenFile2)
    {
        showHiddenFile = showHiddenFile2;
    }

    public void setIgnoreUrgentMsgId(String ignoreUrgentMsgId2)
    {
        // A null id falls back to userSalt.
        ignoreUrgentMsgId = TextUtil.nonNullOrDefault(ignoreUrgentMsgId2, userSalt, true);
    }

    public boolean isIgnoredUrgentMsgId(String msgId)
    {
        // A null msgId is compared as userSalt, which matches a stored id that was itself set from
        // null.
        return ignoreUrgentMsgId.equals(TextUtil.nonNullOrDefault(msgId, userSalt, false));
    }

    public void setLockKey(String lockKey2)
    {
        if (lockKey2 != null)
        {
            lockKey = lockKey2;
        }
    }

    /**
     * Returns true only when no session is active and a lock key is set, and either a check was
     * marked pending or more than lockCheckSeconds + 2 seconds have passed since the last
     * activity. The pending flag is cleared on every call, even when the result is false.
     */
    public boolean shouldCheckLock()
    {
        boolean pendingCheck2 = pendingCheck;
        int checkSeconds = lockCheckSeconds;
        if (checkSeconds < 0)
        {
            checkSeconds = 0;
        }

        pendingCheck = false;
        boolean result = false;
        if (!sessionActive && hasLockKey())
        {
            if (!pendingCheck2)
            {
                // -1 comes from resetActivity. A time still at its initial 0 is not caught here
                // and produces a very large diff below, so a check is due.
                if (lastActivityTime < 0)
                {
                    return false;
                }
                else
                {
                    long diff = System.currentTimeMillis() - lastActivityTime;
                    // Example: with lockCheckSeconds 30, the threshold is 32 s. Activity 31 s ago
                    // returns false, and 33 s ago (33000 > 32000 ms) returns true. A stored -1
                    // becomes 0, giving a 2 s threshold.
                    int thresholdSeconds = checkSeconds + 2;
                    if (diff <= thresholdSeconds * 1000)
                    {
                        return false;
                    }
                }
            }

            return true;
        }
        return result;
    }

    /**
     * A null name becomes "sharefile". The file is not created, but getShareDirectory makes the
     * directory.
     */
    public File createShareFile(String fileName)
    {
        if (fileName == null)
        {
            fileName = "sharefile";
        }
        StringBuffer finalName = new StringBuffer();
        finalName.append(fileName);
        File shareDir = getShareDirectory();
        File shareFile = new File(shareDir, finalName.toString());
        return shareFile;
    }

    public boolean isFileServerForShare()
    {
        return fileServerForShare;
    }

    /**
     * Files in the per-user directory from getDbDirectory are named by prefix and sequence number;
     * seq 3 gives "filterset_3". The methods below follow the same pattern with other prefixes.
     */
    public File getFilterSetFile(int seq)
    {
        StringBuffer fileName = new StringBuffer();
        fileName.append("filterset_").append(String.valueOf(seq));
        File file = new File(getDbDirectory(), fileName.toString());
        return file;
    }

    public File getFileListFile(int seq)
    {
        StringBuffer fileName = new StringBuffer();
        fileName.append("filelist_").append(String.valueOf(seq));
        File file = new File(getDbDirectory(), fileName.toString());
        return file;
    }

    /**
     * The prefix here is "chkdirmap_", unlike the method name.
     */
    public File getGcmDirFile(int seq)
    {
        StringBuffer fileName = new StringBuffer();
        fileName.append("chkdirmap_").append(String.valueOf(seq));
        File file = new File(getDbDirectory(), fileName.toString());
        return file;
    }

    public File getFilterSetForSendFile(int seq)
    {
        StringBuffer fileName = new StringBuffer();
        fileName.append("filtersetforsend_").append(String.valueOf(seq));
        File file = new File(getDbDirectory(), fileName.toString());
        return file;
    }

    public File getChkDirMapForRecvFile(int seq)
    {
        StringBuffer fileName = new StringBuffer();
        fileName.append("chkdirmapforrecv_").append(String.valueOf(seq));
        File file = new File(getDbDirectory(), fileName.toString());
        return file;
    }

    public File getChkDirMapForSendFile(int seq)
    {
        StringBuffer fileName = new StringBuffer();
        fileName.append("chkdirmapforsend_").append(String.valueOf(seq));
        File file = new File(getDbDirectory(), fileName.toString());
        return file;
    }

    public File getTmpFileListFile(int seq)
    {
        StringBuffer fileName = new StringBuffer();
        fileName.append("tmpflist_").append(String.valueOf(seq));
        File file = new File(getDbDirectory(), fileName.toString());
        return file;
    }

    public File getTmpFileListForSendFile(int seq)
    {
        StringBuffer fileName = new StringBuffer();
        fileName.append("tmpflistforsend_").append(String.valueOf(seq));
        File file = new File(getDbDirectory(), fileName.toString());
        return file;
    }

    public void setUserSalt(String userSalt2)
    {
        userSalt = TextUtil.nonNullOrDefault(userSalt2, "", true);
    }

    public void setFileServerForShare(boolean fileServerForShare2)
    {
        fileServerForShare = fileServerForShare2;
    }


    /**
     * Returns one of three results: true or false from the preferences, or null when there is no
     * context or reading throws.
     */
    public Boolean getLaunched()
    {
        if (context != null)
        {
            try
            {
                SharedPreferences prefs = context.getSharedPreferences(
                        "BASEACTIVITY", Context.MODE_PRIVATE);
                return prefs.getBoolean("LAUNCHED", false);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Overwrites the persisted fields from "PERSONALINFO" and reads expViewMode from "ETCINFO".
     * The password, encryption key and lock key are decoded with the same key strings
     * savePersonalInfo uses to encode them. nickName, groupName, userSalt, altAddress and
     * mainServerName are neither read here nor written by savePersonalInfo, so they last only for
     * the process. Without a context, it returns false and changes nothing.
     */
    public boolean loadPersonalInfo()
    {
        if (context != null)
        {
            initialized = true;
            SharedPreferences prefs = context.getSharedPreferences(
                    "PERSONALINFO", Context.MODE_PRIVATE);
            loggedIn = prefs.getBoolean("LOGIN", false);
            userId = prefs.getString("ID", "");
            password = prefs.getString("PW", "");
            password = TextUtil.cryptTextWithKey(password, "PASSWORD_KEY_PLACEHOLDER", false);
            taskExpirationDays = prefs.getInt("TASKEXPIRATIONDAYS", 7);
            useMobileNetwork = prefs.getBoolean("USEMOBILENETWORK", false);
            remoteUseMobileNetwork = prefs.getBoolean("REMOTEUSEMOBILENETWORK",
                    false);
            encryptionKey = prefs.getString("EKEY", "");
            encryptionKey = TextUtil.cryptTextWithKey(encryptionKey, "EKEY_KEY_PLACEHOLDER", false);
            brokerAddress = prefs.getString("BROKERADDR", "");
            brokerPort = prefs.getInt("BROKERPORT", 0);
            firstRun = prefs.getBoolean("FIRSTRUN", true);
            // The absent-value default is the current in-memory value, so an unsaved
            // setShowHiddenFile survives a load.
            showHiddenFile = prefs.getBoolean("SHOWHIDDENFILE", showHiddenFile);
            ignoreUrgentMsgId = prefs.getString("IGNOREURGENTMSGID", "");
            // -1 when absent; shouldCheckLock treats it as 0 seconds.
            lockCheckSeconds = prefs.getInt("LOCKCHKTIMEINSEC", -1);
            localeIndex = prefs.getInt("LOCALE", 0);
            lockKey = prefs.getString("LOCKKEY", "");
            lockKey = TextUtil.cryptTextWithKey(lockKey, "LOCKKEY_KEY_PLACEHOLDER", false);
            fileServerForShare = prefs.getBoolean("FILESVRFORSHARE", true);
            loadExpViewMode();
            return true;
        }
        return false;
    }

    public void createAppRunningFlag(Context context)
    {

        // The marker goes in the getTmpDir directory for this context, the same path
        // checkAppRunning tests.
        File flagFile = getTempFile(context, "zenvalin_app_running");
        try
        {
            // createNewFile does nothing when the marker already exists. If the directory is
            // missing, the exception is printed and no marker is made.
            flagFile.createNewFile();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }


    public void setExpViewMode(String expViewMode2)
    {
        expViewMode = (expViewMode2 != null) ? expViewMode2 : "";
    }

    /**
     * Replaces option labels by position with the localized resource arrays. A shorter array
     * leaves the remaining built-in labels, and extra entries are ignored. The option objects are
     * the ones the getters hand out, so callers see the new labels.
     */
    public void loadResourceOptions()
    {
        if (context != null)
        {
            Resources resources = context.getResources();

            String[] arr = resources.getStringArray(R.array.locktime);
            for (int i = 0; (i < lockTimeOptions.length) && (i < arr.length); i++)
            {
                lockTimeOptions[i].label = arr[i];
            }
            arr = resources.getStringArray(R.array.languages);
            for (int i = 0; (i < languageOptions.length) && (i < arr.length); i++)
            {
                languageOptions[i].label = arr[i];
            }
        }
    }


    public String getExpViewMode() { return expViewMode; }

    public boolean getExpdownRetained()
    {
        return false;
    }

    public void setLoggedIn(boolean value) { loggedIn = value; }

    /**
     * Writes the whole cache map with Java serialization to the file from getUserNameFile,
     * replacing its previous content. It returns false without a context or on any failure, and
     * the exception is dropped.
     */
    public boolean saveValueMap()
    {
        boolean success = false;
        ObjectOutputStream oos = null;
        if (context != null)
        {
            if (savedValues != null)
            {
                try
                {
                    oos = new ObjectOutputStream(
                            new FileOutputStream(getUserNameFile()));
                    oos.writeObject(savedValues);
                    success = true;
                }
                catch (Exception ex)
                {
                }
                finally
                {
                    if (oos != null)
                    {
                        try
                        {
                            oos.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * expViewMode lives in "ETCINFO", separate from the personal info preferences.
     */
    public boolean saveExpViewMode()
    {
        try
        {
            if (context != null)
            {
                SharedPreferences prefs = context.getSharedPreferences(
                        "ETCINFO", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("EXPVIEWMODE", expViewMode);
                return editor.commit();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the same fields loadPersonalInfo reads, encoding the three secrets. It then saves
     * expViewMode but ignores that result, returning only the PERSONALINFO commit result. Without
     * a context, the exception inside the try block ends in false.
     */
    public boolean savePersonalInfo()
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "PERSONALINFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("LOGIN", loggedIn);
            editor.putString("ID", userId);
            editor.putString("PW", TextUtil.cryptTextWithKey(password, "PASSWORD_KEY_PLACEHOLDER", true));
            editor.putInt("TASKEXPIRATIONDAYS", taskExpirationDays);
            editor.putBoolean("USEMOBILENETWORK", useMobileNetwork);
            editor.putBoolean("REMOTEUSEMOBILENETWORK", remoteUseMobileNetwork);
            editor.putString("EKEY", TextUtil.cryptTextWithKey(encryptionKey, "EKEY_KEY_PLACEHOLDER", true));
            editor.putString("BROKERADDR", brokerAddress);
            editor.putInt("BROKERPORT", brokerPort);
            editor.putBoolean("FIRSTRUN", firstRun);
            editor.putBoolean("SHOWHIDDENFILE", showHiddenFile);
            editor.putString("IGNOREURGENTMSGID", ignoreUrgentMsgId);
            editor.putInt("LOCKCHKTIMEINSEC", lockCheckSeconds);
            editor.putInt("LOCALE", localeIndex);
            editor.putString("LOCKKEY", TextUtil.cryptTextWithKey(lockKey, "LOCKKEY_KEY_PLACEHOLDER", true));
            editor.putBoolean("FILESVRFORSHARE", fileServerForShare);
            boolean ret = editor.commit();
            saveExpViewMode();
            return ret;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Saves only expViewMode; the personal info fields need savePersonalInfo.
     */
    public boolean saveSettings()
    {
        return saveExpViewMode();
    }

    /**
     * Names the file "<current ms>#<name>" in the compression directory, with "tmpfile" for a null
     * name. The file itself is not created.
     */
    public File createTimestampedFile(String origName)
    {
        StringBuffer sb = new StringBuffer();
        if (origName == null)
        {
            origName = "tmpfile";
        }
        sb.append(String.valueOf(System.currentTimeMillis())).append(
                "#").append(origName);

        File compressionDir = getCompressionDirectory();
        File compressedFile = new File(compressionDir, sb.toString());
        return compressedFile;
    }

    public boolean loadExpViewMode()
    {
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "ETCINFO", Context.MODE_PRIVATE);
            expViewMode = prefs.getString("EXPVIEWMODE", "");
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The cache map is replaced only after a successful read. A missing file, an unreadable file
     * or an object that is not a Hashtable keeps the current map and returns false.
     */
    public boolean loadValueMap()
    {
        boolean success = false;
        ObjectInputStream ois = null;
        File userNameFile = getUserNameFile();
        if (context != null && userNameFile.exists()
                && userNameFile.isFile())
        {
            try
            {
                ois = new ObjectInputStream(new FileInputStream(userNameFile));
                savedValues = (Hashtable) ois.readObject();
                success = true;
            }
            catch (Exception ex)
            {
            }
            finally
            {
                if (ois != null)
                {
                    try
                    {
                        ois.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        return success;

    }

    /**
     * The in-memory map is cleared even without a context, but the file is deleted only when a
     * context exists; errors are dropped.
     */
    public void clearValueMap()
    {
        try
        {
            if (savedValues != null)
            {
                savedValues.clear();
            }
            if (context != null)
            {
                File userNameFile = getUserNameFile();
                userNameFile.delete();
            }
        }
        catch (Exception ex)
        {

        }
    }

    public boolean isOfflineMode()
    {
        return false;
    }


    public void setDebugFlag(boolean debugFlag)
    {
        this.debugFlag = debugFlag;
    }


    public boolean isCompressionEnabled()
    {
        return false;
    }


}
