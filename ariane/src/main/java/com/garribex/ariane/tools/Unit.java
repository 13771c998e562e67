package com.garribex.ariane.tools;

/**
 * A measurement unit paired by its display name and symbol.
 */
public final class Unit {
    
    private String symbol;
    private String name;
    
    public Unit(String name, String symbol) {
        this.symbol = symbol;
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * @param sign the symbol to set
     */
    public void setSymbol(String sign) {
        this.symbol = sign;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
}
