/*
 * Mutable list of Unit entries with a lookup from a unit's name to its symbol.
 */
package com.garribex.ariane.tools;

import java.util.ArrayList;

public final class Units {
    
    private ArrayList<Unit> items = new ArrayList<>();
            
    /**
     * @return the units
     */
    public ArrayList<Unit> getItems() {
        return items;
    }
    
    /**
     * @param units the units to set
     */
    public void setItems(ArrayList<Unit> units) {
        this.items = units;
    }
    
    /**
     * Scans the whole list, so when names repeat the last match wins. Returns "" when no name
     * matches.
     */
    public String symbolFromName(String name){
        String result ="";
        for(Unit u:getItems()){
            if (name.equals(u.getName())) {
                result=u.getSymbol();
            }
        }
        return result;
    }
    
}
