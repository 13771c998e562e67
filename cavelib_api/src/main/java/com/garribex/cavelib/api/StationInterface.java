package com.garribex.cavelib.api;

/**
 * One computed station of a survey, as plugins receive it.
 */
public interface StationInterface {
}
