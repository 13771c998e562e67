package com.garribex.ariane.cavelib;

import java.util.ArrayList;

/**
 * IndiceSet Class
 * Class to create Indice for face in delaunay
 *
 */
public class IndiceSet {
    public final ArrayList<Integer> indices= new ArrayList<>();

    /**
     * Changes this set in place and returns it for chaining, e.g. {1,2} shifted by 3 becomes
     * {4,5}.
     */
    public IndiceSet shifted(int offset) {
        for (int i=0;i<indices.size();i++) {
            indices.set(i,indices.get(i)+offset);
        }
        return this;
    }
}
