package com.garribex.ariane.tools;

import javafx.util.converter.DoubleStringConverter;

/**
 * Double converter of Utils; JavaFX's own converter does the work.
 */
final class c_2 extends DoubleStringConverter {
}
