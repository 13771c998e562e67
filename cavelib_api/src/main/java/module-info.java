/**
 * Types through which plugins see a cave survey and its stations.
 */
module com.garribex.cavelib.api {
    exports com.garribex.cavelib.api;
}
