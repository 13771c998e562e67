package com.garribex.ariane.plugin.api;

/**
 * Base type of every plugin interface in this package.
 */
public interface Plugin {
}
