package com.garribex.ariane.cavelib;

import java.util.zip.ZipInputStream;

import javafx.concurrent.Task;

/**
 * Task that imports the TML file held by the cave's inStream: a zip archive whose first entry is
 * the survey.
 */
final class e_2 extends Task<Void> {

    private final CaveFile a;   // cave the file is loaded into

    e_2(CaveFile cave) {
        a = cave;
    }

    @Override
    protected Void call() throws Exception {
        try (ZipInputStream zip = new ZipInputStream(a.inStream)) {
            zip.getNextEntry();
            a.loadTMLFile(zip);
        }
        return null;
    }
}
