package com.welriren.imagenesconfrasestiernas.views.login;

/**
 * One row of the other login options sheet: an id the selection handler checks, an icon, a label
 * and the color of the icon's background.
 */
public class LoginOption {
    /**
     * The selection handler tells rows apart by this id, so two options sharing an id would be
     * handled alike.
     */
    private int id;
    private int iconRes;
    private String label;
    private int color;

    public LoginOption(int id, int iconRes, String label, int color) {
        this.id = id;
        this.iconRes = iconRes;
        this.label = label;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }
}
