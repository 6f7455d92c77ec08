/*
 * Declares the calls a client makes on the file-server service. Each call can fail with
 * RemoteException because it may cross a process boundary through Binder, and PTPFileSvrStub
 * decodes incoming transactions onto these methods.
 */
package net.zenvalin.android.client.common;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPTPFileSvrService extends IInterface {
    int checkFile(String path) throws RemoteException;

    /**
     * The caller supplies a results array of the needed size; the stub sends the filled array
     * back.
     */
    void checkFiles(String[] paths, boolean[] results) throws RemoteException;

    String buildPath(String token, String serverId, String filePath, String fileName) throws RemoteException;

    void clear() throws RemoteException;

    void clearCache() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isCached(String path) throws RemoteException;

    Bundle getStats() throws RemoteException;

    String getFileUrl(String ptpUrl) throws RemoteException;

    String getLocalPath(String ptpUrl) throws RemoteException;

    Bundle getFileInfo(String ptpUrl, boolean refresh, String subMarker) throws RemoteException;

    String getPlaybackUrl(String token, int nVM, int nChain) throws RemoteException;

    String lookupFile(String token, String filePath) throws RemoteException;

    void removeFile(String path) throws RemoteException;

    /**
     * The returned int is what the stub reports as the media type.
     */
    int registerFile(String token, String path, boolean isAudioOnly, boolean skipCodecCheck, boolean isVideo, boolean isTemp) throws RemoteException;

    void setProperty(String path, String value) throws RemoteException;

    void startServer() throws RemoteException;

    void stopServer() throws RemoteException;
}
