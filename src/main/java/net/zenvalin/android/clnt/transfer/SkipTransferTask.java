/*
 * Task whose transfer attempt always reports false and whose run step does nothing.
 */
package net.zenvalin.android.clnt.transfer;

class SkipTransferTask extends AbstractTransferTask {

        @Override
        protected boolean tryTransfer() { return false; }

        @Override
        protected void runTask(SessionProvider owner) {
        }

        public SkipTransferTask(TransferHost hostRef2) { super(hostRef2); }
    }
