package net.zenvalin.android.clnt.transfer;

public class TransferTask4 extends TransferTask2 {
}
