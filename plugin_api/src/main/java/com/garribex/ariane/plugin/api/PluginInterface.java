/*
 * Plain enum of four constants, with no fields or methods added.
 */
package com.garribex.ariane.plugin.api;

public enum PluginInterface {
    NONE,
    WINDOW,
    LEFT_TAB,
    UPPER_TAB
}
