/*
 * Extends Plugin without declaring any members of its own.
 */
package com.garribex.ariane.plugin.api;

public interface DataToolPlugin extends Plugin {
}
