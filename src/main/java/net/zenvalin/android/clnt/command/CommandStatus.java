package net.zenvalin.android.clnt.command;

import app.archive.ResultCode;

public class CommandStatus
{
    public int sequenceNumber;
    public short resultCode;

	public CommandStatus( int avlbSN, ResultCode code )
	{
		sequenceNumber = 0;
		resultCode = (short) ResultCode.MRET_PENDING.getCode();

		sequenceNumber = avlbSN;
		resultCode = (short) ( ( code != null ) ? code.getCode() : ResultCode.MRET_PENDING.getCode() );
	}
}
