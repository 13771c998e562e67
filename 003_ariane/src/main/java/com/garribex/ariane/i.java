package com.garribex.ariane;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.stage.Stage;

// SKELETON: completed by the start work
public final class i extends Application {
    private static i instance;
    public Parent h_2;
    public static i a() { return instance; }
    @Override
    public void start(Stage stage) { instance = this; }
    public static void main(String[] args) { launch(args); }
}
