package com.garribex.ariane.cavelib;

import java.util.zip.ZipInputStream;

import javafx.concurrent.Task;

/**
 * Task that imports the TML file held by the cave's inStream: a zip archive whose first entry is
 * the survey.
 */
final class ImportTMLFileTask extends Task<Void> {

    private final CaveFile cave;    // cave the file is loaded into

    ImportTMLFileTask(CaveFile cave) {
        this.cave = cave;
    }

    @Override
    protected Void call() throws Exception {
        try (ZipInputStream zip = new ZipInputStream(cave.inStream)) {
            zip.getNextEntry();
            cave.loadTMLFile(zip);
        }
        return null;
    }
}
