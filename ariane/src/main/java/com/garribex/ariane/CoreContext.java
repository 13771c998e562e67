package com.garribex.ariane;

import com.garribex.ariane.cavelib.CaveFile;
import com.garribex.ariane.controller.MapController;

/**
 * Objects shared by the controllers of the main window; set up by the program's start.
 */
public final class CoreContext {
    private static final CoreContext instance = new CoreContext();   // the one shared context
    public CaveFile mainCaveFile;           // cave survey shown in the main window
    public MapController mapController;     // map pane that draws mainCaveFile

    private CoreContext() {
    }

    public static CoreContext getInstance() {
        return instance;
    }
}
