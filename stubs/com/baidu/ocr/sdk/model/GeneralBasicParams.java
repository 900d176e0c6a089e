/*
 * Stand-in for the cloud OCR SDK's recognition request (see com.baidu.ocr.sdk.OCR).
 */
package com.baidu.ocr.sdk.model;

import java.io.File;

/**
 * Stores the image file, language type and direction flag for later reading.
 */
public class GeneralBasicParams {
    private boolean detectDirection;
    private File imageFile;
    private String languageType;

    public void setDetectDirection(boolean detectDirection) {
        this.detectDirection = detectDirection;
    }

    public boolean isDetectDirection() {
        return detectDirection;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setLanguageType(String languageType) {
        this.languageType = languageType;
    }

    public String getLanguageType() {
        return languageType;
    }
}
