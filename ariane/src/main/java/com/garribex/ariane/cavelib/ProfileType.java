/*
 * Four profile kinds, declared as constants with no fields or methods.
 */
package com.garribex.ariane.cavelib;

public enum ProfileType {

    VERTICAL,
    HORIZONTAL,
    PERPENDICULAR,
    BISECTION;
}
