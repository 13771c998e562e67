package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.api.CaveSurveyInterface;

import java.io.InputStream;

public interface ImportPlugin extends Plugin {
    String getFileTypeName(); // Name of the file type (for example: "DXF")
    String getFileExtension(); // Name of the file extension (for example: "dxf")
    /**
     * Reads the stream into the given survey and returns whether the import succeeded.
     */
    boolean importFile(CaveSurveyInterface s, InputStream in);
}
