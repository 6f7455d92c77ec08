package net.zenvalin.android.clnt.transfer;

public class TransferTask extends TransferTask2 {
}
