package com.garribex.ariane.controller;

// SKELETON: completed by the start work
public final class MapController {
    public void displayAnnotation() { }
}
