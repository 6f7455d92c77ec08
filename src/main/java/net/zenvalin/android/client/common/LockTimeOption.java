package net.zenvalin.android.client.common;

/**
 * Lock time option: a display label together with the lock delay in seconds
 */
public class LockTimeOption {

    public String label = "";
    public int seconds = 0;

    //--------------------------------------------------------------------------------------------------------------
    public LockTimeOption(String label, int seconds) {
        this.label = (label != null ? label : "");
        this.seconds = seconds;
    }

    //--------------------------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        return (label != null ? label : "");
    }
}
