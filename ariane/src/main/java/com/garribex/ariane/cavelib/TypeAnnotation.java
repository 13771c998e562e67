package com.garribex.ariane.cavelib;

/**
 * LINKEDTOTWOSTATION are bounded between two stations.
 * LINKEDTOONESTATION attached to a station only
 * LINKEDTOSECTION attached to a Section
 */
public enum TypeAnnotation {
    /**
     * Where an annotation is anchored.
     */
    LINKEDTOONESTATION,
    LINKEDTOTWOSTATION,
    LINKEDTOSECTION,
    DENSITYGRAPH
}
