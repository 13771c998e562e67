package com.garribex.cavelib.api;

/**
 * A cave survey as plugins receive it.
 */
public interface CaveSurveyInterface {
}
