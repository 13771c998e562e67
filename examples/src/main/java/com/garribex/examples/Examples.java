package com.garribex.examples;

import com.garribex.ariane.cavelib.CaveFile;
import com.garribex.cavelib.api.StationInterface;
import com.garribex.cuda.CUDASolvers;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * Runs the two examples: the CSV export plugin on a TML survey, then the CUDA solvers' start.
 */
public class Examples {

    /**
     * The host's part of an export: load the survey, compute it and hand it to the plugin.
     */
    static boolean exportCsv(String tmlFile, OutputStream out) throws Exception {
        CaveFile cave = new CaveFile();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(tmlFile))) {
            zip.getNextEntry();
            cave.loadTMLFile(zip);
        }
        cave.buildDisplayData(false);
        List<StationInterface> stations = new ArrayList<>(cave.getListStation());
        return new CsvExportPlugin().export(cave, stations, out);
    }

    public static void main(String[] args) throws Exception {
        exportCsv(args[0], System.out);
        System.out.println("CUDA solvers in use: " + CUDASolvers.initialize());
    }
}
