package com.mirabex.tunekast3.modules;

import com.google.inject.Singleton;

/**
 * Uploads the app's files through the uploader the config chose.
 */
@Singleton
public class FileUploader {
    private String uploaderType;

    public void setUploaderType(String uploaderType) {
        this.uploaderType = uploaderType;
    }
}
