package com.garribex.examples;

import com.garribex.ariane.cavelib.Station;
import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.api.StationInterface;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Example export plugin: one CSV row per station with its name, x, y and depth.
 */
public class CsvExportPlugin implements ExportPlugin {

    @Override
    public String getFileTypeName() {
        return "CSV";
    }

    @Override
    public String getFileExtension() {
        return "csv";
    }

    /**
     * The stations are the cave library's, whose positions buildDisplayData computed.
     */
    @Override
    public boolean export(CaveSurveyInterface s, List<StationInterface> stationList, OutputStream out) {
        PrintWriter writer = new PrintWriter(out, false, StandardCharsets.UTF_8);
        writer.println("name,x,y,depth");
        for (StationInterface element : stationList) {
            Station station = (Station) element;
            writer.println(station.name + "," + station.position.getX() + "," + station.position.getY() + "," + station.position.getZ());
        }
        writer.flush();
        return !writer.checkError();
    }
}
