package com.garribex.ariane.plugin.api;

/**
 * Values that can be carried as text by a data server's command property.
 */
public enum DataServerCommands {
    LOAD,
    DONE,
    SAVE
}
