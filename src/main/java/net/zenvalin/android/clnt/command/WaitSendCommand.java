package net.zenvalin.android.clnt.command;

import android.content.Context;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.response.FileWaitResponse;

import java.util.Iterator;
import java.util.Set;

public class WaitSendCommand extends BinderTask {
    private Set files = null;
    private String content = "";
    private String singleFile = "";
    private Set fileSet = null;
    private boolean negativeMode = true;
    private boolean skipHidden = false;
    private boolean permMobile = false;
    private int waitTime = 0;
    private int deviceCount = 1;

    public WaitSendCommand(
			Context context,
			Set recvFiles,
            String filePath,
            String cmd
			)
    {
		super( context );
        this.files = recvFiles;
        if ( cmd != null ) {
            this.singleFile = cmd;
            this.negativeMode = false;
        }
        this.content = TextUtil.nonNullOrDefault( filePath, "", true );
    }

    @Override
    protected void onService(IPTPFileSvrService svr) {
        FileWaitResponse rsp = new FileWaitResponse();

        try {
            if (svr == null) {
                rsp.setResult("fail to bind to file server");
                rsp.setResCode( ResultCode.MRET_ERR_FAIL.getCode() );
			} else if ( !rsp.accepts( svr.lookupFile( buildRequest(), AppPrefs.getInstance().getUserId() ) ) ) {
				rsp.setResult( "Invalid Result Msg" );
				rsp.setResCode( ResultCode.MRET_ERR_FAIL.getCode() );
			}
		} catch ( Exception e ) {
			rsp.setResult("Fail");
			rsp.setResCode( ResultCode.MRET_ERR_FAIL.getCode() );
		} finally {
			handleResponse( rsp );
		}
	}

	public String buildRequest() {
		StringBuffer sbuf = new StringBuffer();

		sbuf.append( "waitsend" );

		if (files != null) {
			for ( Iterator iter = files.iterator(); iter.hasNext();) {
				sbuf.append('\n').append( TextUtil.escapeControlChars ( (String) iter.next() ) );
			}
		}
		sbuf.append("\nlist\tend\n")
			.append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars( TextUtil.toUnixSeparators( content ) ), "\t") );

		if ( fileSet != null ) {
			sbuf.append('\n').append(negativeMode ? "negative" : "positive")
					.append("\twaittime:").append(String.valueOf(waitTime));

			if ( skipHidden ) {
				sbuf.append(";skiphidden");
			}

			if ( permMobile ) {
				sbuf.append(";permmobile");
			}

			sbuf.append(";allowdevcnt:").append( String.valueOf( deviceCount ) );

			for ( Iterator iter = fileSet.iterator(); iter.hasNext(); ) {
				sbuf.append('\n').append(TextUtil.escapeControlChars( (String) iter.next() ) );
			}
		} else if ( singleFile != null && !singleFile.isEmpty() ) {
			sbuf.append('\n').append("positive").append("\twaittime:").append(String.valueOf(waitTime));

			if ( skipHidden ) {
				sbuf.append(";skiphidden");
			}

			if ( permMobile ) {
				sbuf.append(";permmobile");
			}

			sbuf.append(";allowdevcnt:").append( String.valueOf( deviceCount ) );
			sbuf.append('\n').append( TextUtil.escapeControlChars( singleFile ) );
		}

		return sbuf.toString();
	}


    public void setNegativeDevices(boolean negative)
    {
        if (negative)
            this.deviceCount = -1;
        else
            this.deviceCount = 1;
    }

	public void setFileList(boolean negative, Set fileSet) {
		this.fileSet = fileSet;
		this.negativeMode = negative;
	}

	public void setPermMobile(boolean allow) {
		this.permMobile = allow;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

}
