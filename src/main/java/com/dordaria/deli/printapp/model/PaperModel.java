package com.dordaria.deli.printapp.model;

/**
 * A custom paper kept as JSON under "CustomizePaper"; width and height in millimetres.
 */
public class PaperModel {
    private String name;
    private int width;
    private int height;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
