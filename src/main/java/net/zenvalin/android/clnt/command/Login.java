/*
 * Builds and sends the login command and returns an AppStatusResponse. The user can authenticate
 * with a raw auth string or with a password hash encrypted under a salt. In seed mode, run() first
 * asks a separate seed connection, through SeedRequest, for a seed address and folds it into the
 * encrypted credential. If no seed address is obtained, a communication error is reported instead
 * of logging in. The command also declares fixed media codecs and the protocol version, plus
 * optional bandwidth, run-user and wait-id lines.
 */
package net.zenvalin.android.clnt.command;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class Login extends SocketCommand {
    private String username = "";
    private String runUser = "";
    /**
     * Salt and hash feed cryptTextWithKey or cryptString when rawAuth is empty.
     */
    private String salt = "";
    private String passwordHash = "";
    private String rawAuth = "";
    private String extraParams = "";
    private Bandwidth bandwidth = null;
    private boolean superUser = false;
    private boolean seedMode = false;
    private TransferChannel seedConnection = null;
    /**
     * Filled from the seed reply; while null in seed mode, run() reports a communication error.
     */
    private String seedAddress = null;
    /**
     * A waitId of 0 leaves the waitid line out of the command.
     */
    private int waitId = 0;
    private long waitTimestamp = 0;

    /**
     * This constructor enables the salted-hash path and, when seedMode is true, the seed lookup in
     * run().
     */
    public Login(FileTransferChannel connection,  String username, String salt, String passwordHash, String extraParams, boolean seedMode, TransferChannel seedConnection) {
        super(connection);
        this.seedConnection = seedConnection;
        this.username = TextUtil.nonNullOrDefault(username, "", false);
        this.salt = TextUtil.nonNullOrDefault(salt, "", false);
        this.passwordHash = TextUtil.nonNullOrDefault(passwordHash, "", false);
        this.extraParams = TextUtil.nonNullOrDefault(extraParams, "", false);
        this.seedMode = seedMode;
        if(this.seedMode) {
            this.seedConnection = seedConnection;
        }
    }

    /**
     * A non-empty rawAuth is sent verbatim and takes precedence over any hash encryption in
     * buildCommand().
     */
    public Login(FileTransferChannel connection, String username, String rawAuth, String extraParams) {
        super(connection);
        this.username = TextUtil.nonNullOrDefault(username, "", false);
        this.rawAuth = TextUtil.nonNullOrDefault(rawAuth, "", false);
        this.extraParams = TextUtil.nonNullOrDefault(extraParams, "", false);
    }

    @Override
    public String buildCommand() {
        final StringBuffer sb = new StringBuffer();
        sb.append("login").append("\n");
        // The second line is the escaped username followed by "\tsu" for a super user, or a bare
        // tab otherwise.
        sb.append(TextUtil.escapeControlChars(this.username)).append(this.superUser ? "\tsu" : "\t").append("\n");
        if (!this.rawAuth.isEmpty()) {
            sb.append(this.rawAuth);
        } else if(this.seedMode) {
            // In seed mode the hash is encrypted with the salt and the seed address, or "-" when
            // none was obtained.
            sb.append(TextUtil.cryptString(this.passwordHash, this.salt, TextUtil.nonNullOrDefault(this.seedAddress, "-", false), true));
        } else {
            sb.append(TextUtil.cryptTextWithKey(this.passwordHash, this.salt, true));
        }

        if (null != this.extraParams && (!this.extraParams.isEmpty())) {
            sb.append("\n").append(this.extraParams);
        }
        // Codec, container and protocol-version lines are always sent, in this order.
        sb.append("\nvcodec\th264");
        sb.append("\nacodec\taac");
        sb.append("\ncontainer\tmp4");
        sb.append("\nprotover\t").append(3);
        if (null != this.bandwidth) {
            sb.append("\nbandwidth\t").append(this.bandwidth.label);
        }
        if(null != this.runUser && (!this.runUser.isEmpty())) {
            sb.append("\nruser\t").append(this.runUser);
        }
        // The wait line is written as "waitid\t<id>:<timestamp>", for example "waitid\t7:1500".
        if (0 != this.waitId) {
            sb.append("\nwaitid\t").append(String.valueOf(waitId)).append(":").append(String.valueOf(this.waitTimestamp));
        }
        return sb.toString();
    }

    public void setWait(int waitId, long ts) {
        this.waitId = waitId;
        this.waitTimestamp = ts;
    }

    public void setBandwidth(Bandwidth bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setSuperUser(boolean superUser) {
        this.superUser = superUser;
    }

    /**
     * A login without a named user logs in as the device's owner ("su"), as setSuperUser does.
     */
    public void setAnonymous(boolean anonymous) {
        setSuperUser(anonymous);
    }

    /**
     * Media sessions exchange encrypted replies, as setVerifyReply does.
     */
    public void setMediaMode(boolean mediaMode) {
        setVerifyReply(mediaMode);
    }

    @Override
    protected void run() {
        try  {
            TransferChannel tmsocket = null;
            if(this.seedMode) {
                try {
                     // A caller-supplied seed connection is acquired for reuse; otherwise a
                     // temporary TransferChannel aimed at the host and port from AppPrefs is
                     // created and tracked in tmsocket.
                     if (null != this.seedConnection) {
                        this.seedConnection.acquire();
                        tmsocket = null;
                    } else {
                        this.seedConnection = tmsocket = new TransferChannel();
                        this.seedConnection.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(),
                                AppPrefs.getInstance().getAcenterPort());
                    }
                    if (null != this.seedConnection) {
                        // The seed request shares this Login's cancel state through cancelCheck,
                        // so cancelling the login also cancels the seed lookup.
                        CancellableRequest cr = new SeedRequest(this.seedConnection, this.username, true);
                        cr.setCancelChecker(this.cancelCheck);
                        cr.sendRequest();
                        ValueResponse vr = (ValueResponse)cr.getResponse();
                        // seedAddress is set only on a success reply; a null value becomes an
                        // empty string, which still counts as obtained.
                        if (ResultCode.MRET_SUCCESS.getCode() == vr.getResCode()) {
                            this.seedAddress = TextUtil.nonNullOrDefault(vr.getStrValue(), "", false);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (null != this.seedConnection) {
                        this.seedConnection.release();
                        // only null the connection if its a temporarily instance
                        if (tmsocket == this.seedConnection) {
                            this.seedConnection = null;
                        }
                    }
                }
            }
            // Any exception during seeding was swallowed above, so failure shows up here as a
            // still-null seedAddress.
            if (this.seedMode && null ==this.seedAddress) {
                BaseResponse response = createResponse();
                IoUtils.reportMessage(">>>>fail to seed....");
                response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                this.handleResponse(response);
            } else {
                super.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected BaseResponse createResponse() {
        return new AppStatusResponse();
    }

    /**
     * Initialised with the object, before any constructor body runs, so it is ready whenever run()
     * starts a seed request.
     */
    CancelCallback cancelCheck = new OwnerCancelCheck(this);

}
