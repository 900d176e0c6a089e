/*
 * Stand-in for the cloud OCR SDK's recognised line, without position (see com.baidu.ocr.sdk.OCR).
 */
package com.baidu.ocr.sdk.model;

public class WordSimple {
    private final String words;

    public WordSimple(String words) {
        this.words = words;
    }

    public String getWords() {
        return words;
    }
}
