package com.obdaro.mlndata.channels.data;

/**
 * Keeps whether push is enabled for the install.
 */
public interface PushStateRepo {

    boolean isPushEnabled();

    /**
     * PushManager calls this only with a changed value, then registers.
     */
    void setPushEnabled(boolean enabled);
}
