/*
 * Server side of the file-server Binder interface. A concrete subclass supplies the
 * IPTPFileSvrService methods, and onTransact decodes each numbered call from a Parcel, invokes the
 * matching method and writes the reply. asInterface gives clients either the local object or a
 * FileServiceProxy around a remote binder. The descriptor string, the call codes and the order of
 * values in each Parcel must match what the proxy writes; otherwise enforceInterface rejects the
 * call or the arguments are read wrongly.
 */
package net.zenvalin.android.client.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PTPFileSvrStub extends Binder implements IPTPFileSvrService {
    /**
     * Registering the descriptor lets queryLocalInterface return this object to callers in the
     * same process.
     */
    public PTPFileSvrStub() {
        attachInterface(this, "net.zenvalin.android.clnt.common.IPTPFileSvrService");
    }

    /**
     * A null binder gives null. A same-process binder gives the object itself, so its calls skip
     * parceling. Any other binder is wrapped in FileServiceProxy.
     */
    public static IPTPFileSvrService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface iIn = iBinder.queryLocalInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
        return (iIn == null || !(iIn instanceof IPTPFileSvrService)) ? new FileServiceProxy(iBinder) : (IPTPFileSvrService) iIn;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                clear();
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                boolean connected = isConnected();
                reply.writeNoException();
                reply.writeInt(connected ? 1 : 0);
                return true;
            case 3:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                String[] paths = data.createStringArray();
                // Only the length of the results array travels; a negative length becomes null,
                // and the array filled by checkFiles is written back.
                int resultCount = data.readInt();
                boolean[] results = resultCount < 0 ? null : new boolean[resultCount];
                checkFiles(paths, results);
                reply.writeNoException();
                reply.writeBooleanArray(results);
                return true;
            case 4:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                Bundle bundleStats = getStats();
                reply.writeNoException();
                // A 1 or 0 precedes the Bundle so a null result can be told from an empty one;
                // flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                if (bundleStats != null) {
                    reply.writeInt(1);
                    bundleStats.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 5:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                // Java evaluates arguments left to right, so the token, nVM and nChain are read in
                // that order.
                String playbackUrl = getPlaybackUrl(data.readString(), data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeString(playbackUrl);
                return true;
            case 6:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                int fileStatus = checkFile(data.readString());
                reply.writeNoException();
                reply.writeInt(fileStatus);
                return true;
            case 7:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                String sToken = data.readString();
                String sSourcePath = data.readString();
                // Booleans travel as ints, where any nonzero value means true, and they are read
                // in parameter order.
                boolean isAudioOnly = data.readInt() != 0;
                boolean skipCodecCheck = data.readInt() != 0;
                boolean isVideo = data.readInt() != 0;
                boolean isTemp = data.readInt() != 0;
                String sFileName = sSourcePath;
                int mediaType = registerFile(sToken, sFileName, isAudioOnly, skipCodecCheck, isVideo, isTemp);
                reply.writeNoException();
                reply.writeInt(mediaType);
                return true;
            case 8:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                setProperty(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case 9:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                // The refresh flag arrives as an int between the URL and the sub-marker, matching
                // the parameter order.
                Bundle fileInfo = getFileInfo(data.readString(), data.readInt() != 0, data.readString());
                reply.writeNoException();
                if (fileInfo != null) {
                    reply.writeInt(1);
                    fileInfo.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 10:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                boolean cached = isCached(data.readString());
                reply.writeNoException();
                reply.writeInt(cached ? 1 : 0);
                return true;
            case 11:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                String fileId = lookupFile(data.readString(), data.readString());
                reply.writeNoException();
                reply.writeString(fileId);
                return true;
            case 12:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                String szLocalPath = getLocalPath(data.readString());
                reply.writeNoException();
                reply.writeString(szLocalPath);
                return true;
            case 13:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                String szFileUrl = getFileUrl(data.readString());
                reply.writeNoException();
                reply.writeString(szFileUrl);
                return true;
            case 14:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                // The four strings are read as token, server id, file path and file name, in that
                // order.
                String sServerUrl = buildPath(data.readString(), data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeString(sServerUrl);
                return true;
            case 15:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                clearCache();
                reply.writeNoException();
                return true;
            case 16:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                stopServer();
                reply.writeNoException();
                return true;
            case 17:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                removeFile(data.readString());
                reply.writeNoException();
                return true;
            case 18:
                data.enforceInterface("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                startServer();
                reply.writeNoException();
                return true;
            // This code is IBinder.INTERFACE_TRANSACTION; it replies with the descriptor and,
            // unlike the numbered calls, does not check the interface token.
            case 1598968902:
                reply.writeString("net.zenvalin.android.clnt.common.IPTPFileSvrService");
                return true;
            default:
                // Codes not listed here are passed to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
