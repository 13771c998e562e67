/*
 * Plugin subtype declaring a file type name, an extension, and a boolean export over a survey, a
 * station list and an output stream.
 */
package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.api.StationInterface;

import java.io.OutputStream;
import java.util.List;

public interface ExportPlugin extends Plugin {
    String getFileTypeName();
    String getFileExtension();
    boolean export(CaveSurveyInterface s, List<StationInterface> stationList, OutputStream out);
}
