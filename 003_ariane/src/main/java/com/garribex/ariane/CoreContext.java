package com.garribex.ariane;

import com.garribex.ariane.cavelib.CaveFile;
import com.garribex.ariane.controller.MapController;

// SKELETON: completed by the start work
public final class CoreContext {
    private static final CoreContext instance = new CoreContext();
    public CaveFile mainCaveFile;
    public MapController mapController;
    public static CoreContext getInstance() { return instance; }
}
