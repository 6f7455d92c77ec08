package net.zenvalin.android.clnt.transfer;

public class ExtractTaskAction extends TransferTask2 {
}
