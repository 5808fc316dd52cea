/*
 * Keeps named objects in one HashMap. set replaces any object already stored under that name, get
 * returns null for an unknown name, and remove of an unknown name does nothing.
 */
package com.mellelia.jackpot;

import java.util.HashMap;
import java.util.Map;

/**
 * InstanceHolder backed by a name → object map.
 */
public class InstanceHolderImpl implements InstanceHolder {
    private final Map<String, Object> mInstances = new HashMap<>();

    public InstanceHolderImpl() {
    }

    @Override
    public void set(String name, Object instance) {
        mInstances.put(name, instance);
    }

    @Override
    public Object get(String name) {
        return mInstances.get(name);
    }

    @Override
    public void remove(String name) {
        mInstances.remove(name);
    }
}
