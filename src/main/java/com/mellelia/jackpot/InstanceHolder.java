package com.mellelia.jackpot;

/**
 * Holds objects under a name, e.g. one PermissionRequest per activity.
 */
public interface InstanceHolder {
    void set(String name, Object instance);

    Object get(String name);

    void remove(String name);
}
