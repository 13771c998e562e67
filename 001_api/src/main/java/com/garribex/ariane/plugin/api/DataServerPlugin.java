package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.api.CaveSurveyInterface;

import java.io.File;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.image.Image;

/**
 * Interface for data server plugins that Ariane uses.
 */
public interface DataServerPlugin extends Plugin{
    /**
     * Returns the survey file held by the plugin.
     * @return A <code>File</code> object pointing to the survey data
     */
    File getSurveyFile();
    /**
     * Passes the survey file to the plugin.
     * @param f A <code>File</code> object pointing to the survey data
     */
    void setSurveyFile(File f);

    /**
     * Commands travel as strings here, so the values of DataServerCommands are matched by their
     * names.
     * @return The plugin's command property
     */
    StringProperty getCommandProperty();

    /**
     * Returns the survey held by the plugin.
     * @return The survey data of the plugin
     */
    CaveSurveyInterface getSurvey();
    /**
     * Sets the survey data for the plugin.
     * @param s The survey data
     */
    void setSurvey(CaveSurveyInterface s);

    /**
     * Tells the plugin to show its UI.
     */
    void showUI();

    Node getUINode();

    /**
     * Returns an icon that represents this plugin.
     * @return The image used for the plugin
     */
    Image getIcon();
}
