/*
 * Builds a logged-in peer transfer channel from the settings in ConnectionContext, or returns null
 * when a checked step fails. If a session password is already cached, the server round trips are
 * skipped. Otherwise a server channel fetches an access key, logs in, queries the target device
 * and caches the decrypted session key, media name and priority. Next the peer channel is created
 * and configured, then goes through a cross-key connect, an optional open-connection request and a
 * media-mode login. The server channel is released in finally on every exit, while the peer
 * channel passes to the caller.
 */
package net.zenvalin.android.client.common;

import android.text.TextUtils;
import app.net.util.NetUtil;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.Bandwidth;
import net.zenvalin.android.clnt.command.CheckFreeDataCommand;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.DeviceQueryRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.OpenConnCommand;
import net.zenvalin.android.response.FileInfoResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;

/**
 * A PTP connection and login is prepared and returned in the session factory.
 */
class PtpCommPreparer implements SessionFactory {
    final ConnectionContext config;

    PtpCommPreparer(ConnectionContext context) {
        config = context;
    }

    @Override
    public FileTransferChannel createSession(int times) {
        // Set when times is 64 or more, so times doubles as the channel priority. For example,
        // times 70 sets priority 70, while times 10 leaves the priority unchanged.
        boolean reversed2to3 = false;
        FileTransferChannel bC = null;
        TransferChannel bS = null;
        ResultCode ret = ResultCode.MRET_SUCCESS;
        FileInfoResponse info = new FileInfoResponse();
        String pass = null;
        String mediaName = "";
        int priority = -1;
        // Channel time-to-live for media: 70000 ms, that is 70 seconds.
        final int BC_TTL_FOR_MEDIA = 70000;   /* milli seconds */

        if (times >= 64) {
            reversed2to3 = true;
        }

        IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  1. preparePTPComm : " + NetUtil.currentMillis());

        try {
            // Requires all four identifiers to be non-empty and a session state to be present.
            // Otherwise no work is done and the method falls through to return the still-null
            // channel.
            if (config.userId != null && !TextUtils.isEmpty(config.userId)
                    && config.serverId != null && !TextUtils.isEmpty(config.serverId)
                    && config.serialNo != null && !TextUtils.isEmpty(config.serialNo)
                    && config.deviceKey != null && !TextUtils.isEmpty(config.deviceKey)
                    && config.sessionState != null) {

                // The cached session supplies the decrypted key, media name and priority from an
                // earlier call, so no server channel is opened here.
                if (config.cachedSession != null && config.password != null) {
                    pass = config.cachedSession.getPassword();
                    mediaName = config.cachedSession.getMediaName();
                    priority = config.cachedSession.getPriority();
                    IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  2. preparePTPComm : " + NetUtil.currentMillis());
                } else {
                    if (config.targetId == null || TextUtils.isEmpty(config.targetId)
                            || config.serverHost == null) {
                        return null;
                    }
                    if (TextUtils.isEmpty(config.serverHost)) {
                        return null;
                    }

                    // Server channel for the setup requests. The finally block releases it however
                    // the method exits.
                    bS = new TransferChannel();
                    bS.setRemoteAddress(config.serverHost, config.serverPort);

                    // 指定サーバに接続できるかどうか
                    SeedRequest devListcomm = null;
                    devListcomm = new SeedRequest(bS);
                    devListcomm.setCancelChecker(config.cancelChecker);
                    devListcomm.execute();
                    ValueResponse resp = (ValueResponse) devListcomm.getResponse();

                    if (ResultCode.MRET_SUCCESS.getCode() != resp.getResCode()) {
                        // デバイス読み込み失敗...
                        return null;
                    }

                    // アクセスキー
                    String access = resp.getValue();
                    // A missing access key becomes an empty string before it is passed to the
                    // login.
                    access = TextUtil.nonNullOrDefault(access, "", false);
                    // finished to read access key.

                    LoginCommand loginCommand = null;
                    // Without a stored password, the server sends an encrypted key. It is
                    // decrypted with the preference password and hex-decoded into config.password,
                    // which the later requests reuse.
                    if (config.password == null || TextUtils.isEmpty(config.password)) {
                        EncKeyRequest loginRequest = new EncKeyRequest(bS, config.userId);
                        loginRequest.setCancelChecker(config.cancelChecker);
                        loginRequest.execute();

                        if (ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse) loginRequest.getResponse()).getResCode()) {
                            // ログイン失敗...
                            return null;
                        }

                        PasswordKeyResponse keyResp = (PasswordKeyResponse) loginRequest.getResponse();

                        if (ResultCode.MRET_SUCCESS.getCode() == keyResp.getResCode()) {
                            config.password = TextUtil.cryptTextWithKey(keyResp.getEncryptedKey(), AppPrefs.getInstance().getPassword(), false);
                            config.password = new String(TextUtil.fromHexString(config.password));
                        }
                    }

                    loginCommand = new LoginCommand(bS, config.userId, config.serverId, config.password,
                            null, access);
                    loginCommand.setCancelChecker(config.cancelChecker);
                    loginCommand.execute();
                    if (ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse) loginCommand.getResponse()).getResCode()) {
                        // ログイン失敗...
                        return null;
                    }
                    bS.setAutoClose(true);

                    String key = "";
                    DeviceQueryRequest deviceQueryCommunication = new DeviceQueryRequest(bS, config.userId, config.targetId);
                    deviceQueryCommunication.setCancelChecker(config.cancelChecker);
                    deviceQueryCommunication.execute();
                    if (ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse) deviceQueryCommunication.getResponse()).getResCode()) {
                        return null;
                    }
                    PasswordKeyResponse response = (PasswordKeyResponse) deviceQueryCommunication.getResponse();
                    key = response.getEncryptedKey();

                    // 暗号化されたキーを複号
                    key = TextUtil.cryptTextWithKey(key, config.password, false);
                    String pw = new String(TextUtil.fromHexString(key));
                    key = response.getMediaName();
                    priority = response.getPriority();

                    // Caching these values lets later calls take the short path above, as long as
                    // config.password stays set.
                    config.cachedSession = new CachedSession(pw, key, priority);

                    pass    = pw;
                    mediaName = key;

                    IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  3. preparePTPComm : " + NetUtil.currentMillis());
                }

                ResultHolder holder = new ResultHolder();
                // The creation result code comes back through the holder rather than as an
                // exception.
                bC = FileTransferChannel.create(config.localId,
                        config.remoteId,
                        config.serialNo,
                        null, holder);
                ret = holder.returnCode;

                if (ResultCode.MRET_SUCCESS != ret) {
                    return null;
                }

                // On the cached-session path no server channel exists yet, so one is opened for
                // the free-data check.
                if (bS == null) {
                    bS = new TransferChannel();
                    bS.setRemoteAddress(config.serverHost, config.serverPort);
                }

                CheckFreeDataCommand comm = new CheckFreeDataCommand(bS,
                        10000000L,
                        config.userId,
                        config.serverId,
                        config.password
                );
                comm.setCancelChecker(config.cancelChecker);
                comm.execute();
                int result = ((BaseResponse) comm.getResponse()).getResCode();

                IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  4. preparePTPComm : " + NetUtil.currentMillis());

                // A failed free-data check turns relaying off for this channel, and success allows
                // it.
                if (ResultCode.MRET_SUCCESS.getCode() != result) {
                    bC.setNoRelay(true);
                } else {
                    bC.setNoRelay(false);
                }

                bC.setPreferUdp(true);
                bC.setNetworkProvider(MediaUtils.getSettings());
                bC.setTtl(BC_TTL_FOR_MEDIA);
                bC.setSendWindow((short) 512);
                if (reversed2to3) {
                    bC.setPriority((short) times);
                    reversed2to3 = false;
                }

                DeviceInfo deviceInfo = SourceRegistry.getInstance().findItem(config.userId, config.serialNo);
                // The session password from either path becomes the channel's session key.
                bC.setSessionKey(pass);

                TransferChannel base = bS;
                if (deviceInfo != null && !deviceInfo.isPushSupport()) {
                    // a device without push support is connected without the server channel
                    base = null;
                }

                CrossKeyConnect crossComm = new CrossKeyConnect(bC,
                        base,
                        mediaName,
                        priority);
                crossComm.setCancelChecker(config.cancelChecker);
                crossComm.execute();

                if (reversed2to3) {
                    bC.setPriority((short) times);
                }

                IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  5. preparePTPComm : " + NetUtil.currentMillis());
                // A failed cross-key connect releases the peer channel before returning null. The
                // server channel is still released in finally.
                if (ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse) crossComm.getResponse()).getResCode()) {
                    bC.release();
                    return null;
                }

                // When the channel requires it, an open-connection request carrying the channel's
                // remote address is sent over the server channel. Its result is not checked.
                boolean bRet = bC.isOpenRequired();
                if (bRet) {
                    if (bS == null) {
                        bS = new TransferChannel();
                        bS.setRemoteAddress(config.serverHost, config.serverPort);
                    }

                    OpenConnCommand openConnComm = new OpenConnCommand(bS, bC.getRemoteAddress(), 0L,
                            config.userId,
                            config.serverId,
                            config.password
                    );
                    openConnComm.setCancelChecker(config.cancelChecker);
                    openConnComm.execute();
                }

                Login communication = null;

                // With a target id, the boolean argument is true only when the target differs from
                // the user. With no target, it is true and the login is also marked super user.
                if (config.targetId != null && !config.targetId.isEmpty()) {
                    communication = new Login(bC, config.userId, config.password,
                            config.serverId,
                            null,
                            !config.userId.equals(config.targetId),
                            bS);
                } else {
                    communication = new Login(bC, config.userId, config.password,
                            config.serverId,
                            null,
                            true,
                            bS);

                    ((Login) communication).setSuperUser(true);
                }

                ((Login) communication).setMediaMode(true);
                ((Login) communication).setBandwidth(Bandwidth.MEDIUM);
                communication.setCancelChecker(config.cancelChecker);
                communication.execute();

                IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  6. preparePTPComm : " + NetUtil.currentMillis());

                if (ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse) communication.getResponse()).getResCode()) {
                    bC.release();
                    return null;
                }

                if (bC != null) {
                    bC.setNetworkProvider(MediaUtils.getSettings());
                }
            }
            //パラメーター不足でPTPComm取得NG
        } catch (Exception e) {
            // Any exception during setup releases a peer channel already created and yields null.
            e.printStackTrace();
            if (bC != null) {
                bC.release();
            }
            return null;
        } finally {
            if (bS != null) {
                bS.release();
            }
        }

        return bC;
    }
}
