package com.torlelin.imagestudio.model;

import java.io.File;

public class StudioModel {
    private static String productName = "the application";

    /**
     * Takes the product's name from the name of its folder.
     */
    public static void initProductDir(String productDir) {
        productName = new File(productDir).getName();
    }

    public static String getProductName() {
        return productName;
    }
}
