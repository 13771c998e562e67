package com.garribex.ariane.tools;

import javafx.util.converter.IntegerStringConverter;

/**
 * Integer converter of Utils; JavaFX's own converter does the work.
 */
final class b_2 extends IntegerStringConverter {
}
