package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * The traffic editor's data, stored under "TrafficEditorData".
 */
public class TrafficMaster implements Serializable {
    private static final long serialVersionUID = 1L;
}
