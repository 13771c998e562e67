package com.garribex.ariane.plugin.api;

/**
 * Values that can be carried as text by a data server's command property.
 * 
 * This enum contains the commands for the "Data Servers".
 * 
 * We have three commands: a command to load data, one that tells the work is done, and a command
 * to save data.
 */
public enum DataServerCommands {
    /**
     * Reordering these constants changes their ordinal() values and their compareTo order.
     */
    LOAD,
    DONE,
    SAVE
}
