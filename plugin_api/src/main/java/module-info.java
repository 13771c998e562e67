/**
 * Exports the plugin API package, requiring the cave library API and JavaFX graphics.
 */
module com.garribex.ariane.plugin.api {
    requires com.garribex.cavelib.api;
    requires javafx.graphics;

    exports com.garribex.ariane.plugin.api;
}
