/*
 * One-way latch: false when built, and setFlag only ever turns it true.
 */
package net.zenvalin.android.clnt.transfer;

class FlagHolder {
    private boolean flag;

    FlagHolder() {
        flag = false;
    }

    boolean getFlag() {
        return flag;
    }

    void setFlag() {
        flag = true;
    }
}
