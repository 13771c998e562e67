package com.garribex.ariane.plugin.api;

/**
 * This enum contains the commands for the "Data Servers".
 * 
 * We have two commands, a command to load data, and a command to save data.
 */
public enum DataServerCommands {
	/**
	 * Reordering these constants changes their ordinal() values and their compareTo order.
	 */
	LOAD, SAVE;
}
