package net.zenvalin.android.clnt.transfer;

public class TransferJob extends TransferTask2 {
}
