/*
 * Client-side Binder proxy for IPTPFileSvrService. Each method writes the interface token and then
 * its arguments into a Parcel, and calls transact on the remote IBinder with its own fixed
 * transaction code. readException rethrows any exception the service wrote into the reply before
 * the result is read. The codes and the order of writes and reads are the contract with the
 * receiving side, so each must match it exactly. Every call here is synchronous (flags 0) and
 * recycles both parcels in finally, even when transact or readException throws.
 */
package net.zenvalin.android.client.common;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

//--------------------------------------------------------------------------------
class FileServiceProxy implements IPTPFileSvrService {

    //--------------------------------------------------------------------------------
    private IBinder remote;

    //--------------------------------------------------------------------------------
    FileServiceProxy(IBinder remote) {
        // The binder given here is what asBinder returns and what every method transacts on.
        this.remote = remote;
    }

    //--------------------------------------------------------------------------------
    @Override
    public IBinder asBinder() {
        // Exposes the wrapped binder, so this proxy can be passed wherever the interface's binder
        // is needed.
        return remote;
    }

    //--------------------------------------------------------------------------------
    @Override
    public boolean isConnected() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            // Every method writes the same descriptor string first, ahead of any argument.
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            // Code 2 takes no arguments. The reply holds one int, and any nonzero value means
            // true.
            remote.transact(2, _data, _reply, 0);
            // The reply starts with the exception header, so it must be consumed before the result
            // int is read.
            _reply.readException();
            return (0 != _reply.readInt());
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    //--------------------------------------------------------------------------------
    @Override
    public boolean isCached(String key) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            _data.writeString(key);
            // Code 10 sends the key string and reads back an int as a boolean, using the same
            // nonzero rule as isConnected.
            remote.transact(10, _data, _reply, 0);
            _reply.readException();
            _result = 0 != _reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void clear() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            // Code 1 returns nothing, but readException still runs so that an error raised by the
            // service reaches the caller.
            remote.transact(1, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    //--------------------------------------------------------------------------------
    @Override
    public Bundle getStats() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Bundle _result;
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            // Code 4 takes no arguments.
            remote.transact(4, _data, _reply, 0);
            _reply.readException();
            // The reply carries a presence flag before the Bundle. A flag of 0 yields null;
            // otherwise the Bundle follows and Bundle.CREATOR rebuilds it from the same parcel.
            _result = 0 != _reply.readInt() ? Bundle.CREATOR.createFromParcel(_reply) : null;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    //--------------------------------------------------------------------------------
    @Override
    public String getPlaybackUrl(String path, int hours, int refreshMinutes) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        String _result;
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            _data.writeString(path);
            // hours and refreshMinutes follow path as two ints, in parameter order.
            _data.writeInt(hours);
            _data.writeInt(refreshMinutes);
            // Code 5 replies with a single string, which the caller receives as is.
            remote.transact(5, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readString();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void checkFiles(String[] paths, boolean[] exist) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            // The paths array is written whole, including its length, so the receiver reads it
            // with the matching string-array read.
            _data.writeStringArray(paths);
            // exist acts as an out-parameter: only its length is sent, or -1 for null, and the
            // receiver sizes its answer from that.
            if (null == exist) {
                _data.writeInt(-1);
            }
            else {
                _data.writeInt(exist.length);
            }
            remote.transact(3, _data, _reply, 0);
            _reply.readException();
            // readBooleanArray fills the caller's array in place. The reply must carry exactly
            // exist.length values, or it throws a RuntimeException.
            _reply.readBooleanArray(exist);
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    //--------------------------------------------------------------------------------
    @Override
    public int registerFile(String key, String fileName, boolean allowWrite, boolean enableRead, boolean enableUpload, boolean enablePlayback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            _data.writeString(key);
            _data.writeString(fileName);
            // The four flags go out as ints 1 or 0, in parameter order after the two strings.
            _data.writeInt(allowWrite ? 1 : 0);
            _data.writeInt(enableRead ? 1 : 0);
            _data.writeInt(enableUpload ? 1 : 0);
            _data.writeInt(enablePlayback ? 1 : 0);
            // Code 7 replies with an int, which is returned unchanged.
            remote.transact(7, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    //--------------------------------------------------------------------------------
    @Override
    public int checkFile(String key) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            _data.writeString(key);
            // Code 6 sends only the key and returns the reply int unchanged.
            remote.transact(6, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    //--------------------------------------------------------------------------------
    @Override
    public Bundle getFileInfo(String key, boolean enableLoad, String options) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Bundle _result;
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            _data.writeString(key);
            // The flag goes out as an int 1 or 0 between the key and options strings.
            _data.writeInt(enableLoad ? 1 : 0);
            _data.writeString(options);
            remote.transact(9, _data, _reply, 0);
            _reply.readException();
            // Uses the same presence-flag Bundle encoding as getStats, so the result is null when
            // the flag is 0.
            _result = 0 != _reply.readInt() ? Bundle.CREATOR.createFromParcel(_reply) : null;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void setProperty(String name, String value) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            _data.writeString(name);
            _data.writeString(value);
            // Code 8 sends name and then value, and has no result beyond the exception check.
            remote.transact(8, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    //--------------------------------------------------------------------------------
    @Override
    public String lookupFile(String path, String expiration) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        String _result;
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            _data.writeString(path);
            _data.writeString(expiration);
            // Code 11 sends path and then expiration, and returns the single reply string.
            remote.transact(11, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readString();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    //--------------------------------------------------------------------------------
    @Override
    public String getLocalPath(String key) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        String _result;
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            _data.writeString(key);
            // Code 12 sends the key and returns the reply string.
            remote.transact(12, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readString();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    //--------------------------------------------------------------------------------
    @Override
    public String getFileUrl(String key) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        String _result;
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            _data.writeString(key);
            // Code 13 uses the same one-string-in, one-string-out pattern as getLocalPath.
            remote.transact(13, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readString();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    //--------------------------------------------------------------------------------
    @Override
    public String buildPath(String accountId, String folderId, String objectId, String fileName) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        String _result;
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            // The four ids go out as strings in parameter order, which the receiver must read in
            // the same order.
            _data.writeString(accountId);
            _data.writeString(folderId);
            _data.writeString(objectId);
            _data.writeString(fileName);
            // Code 14 returns the reply string.
            remote.transact(14, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readString();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void clearCache() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            // Code 15 has no arguments and no result.
            remote.transact(15, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    //--------------------------------------------------------------------------------
    @Override
    public void stopServer() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            // Code 16 has no arguments and no result.
            remote.transact(16, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    //--------------------------------------------------------------------------------
    @Override
    public void removeFile(String key) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            _data.writeString(key);
            // Code 17 sends only the key.
            remote.transact(17, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    //--------------------------------------------------------------------------------
    @Override
    public void startServer() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("net.zenvalin.android.clnt.common.IPTPFileSvrService");
            // Code 18 has no arguments and no result.
            remote.transact(18, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

} //FileServiceProxy
