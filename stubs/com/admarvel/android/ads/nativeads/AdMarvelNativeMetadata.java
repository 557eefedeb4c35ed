/*
 * Plain stand-in for the AdMarvel SDK's native metadata entry: a type and a value.
 */
package com.admarvel.android.ads.nativeads;

public class AdMarvelNativeMetadata {
    private String type;
    private String value;

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
