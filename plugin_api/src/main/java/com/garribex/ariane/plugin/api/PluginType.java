/*
 * Plain enum of five constants; the comma after DATASERVER is allowed by Java syntax.
 */
package com.garribex.ariane.plugin.api;

public enum PluginType {
    EXPORT,
    IMPORT,
    TRANSLATE,
    DATATOOL,
    DATASERVER,
}
