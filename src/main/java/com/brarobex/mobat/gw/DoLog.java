package com.brarobex.mobat.gw;

/**
 * A compile-time constant, so callers inline it and must be recompiled after a change.
 */
public class DoLog {
    // This variable controls whether we should print on console or not
    public static final boolean LOG = true;
}
