package com.mirabex.tunekast3.auto;

import java.io.Serializable;

/**
 * The car's media menu, stored as a serialized object.
 */
public class MediaMenuItem implements Serializable {
    private static final long serialVersionUID = 1L;
}
