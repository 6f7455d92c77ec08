/*
 * Holds the single logged-in session, built from the login and the encryptor text left in the
 * holder, only when authenticate returns MRET_SUCCESS; a failed login returns its code and keeps
 * any earlier session.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import net.zenvalin.store.StringHolder;

public class LoginSession extends LongComparisons {
    static LoginSession instance = null;
    private LoginSession(String login,String encryptor) {
        super(login, encryptor);
    }

    public static ResultCode login(String login) {
        ResultCode code =ResultCode.MRET_SUCCESS;
        StringHolder encryptor = new StringHolder();
        code = authenticate( login, encryptor );
        if( ResultCode.MRET_SUCCESS == code ) instance = new LoginSession(login,encryptor.text);
        return code;
    }

    public static LoginSession getInstance() {
        return instance;
    }

}
