package net.zenvalin.android.clnt.transfer;

public class TransferTask3 extends TransferTask2 {
}
