package com.mirabex.tunekast3.utils.calculations;

import com.google.inject.Singleton;

/**
 * Screen size calculations; created once at start.
 */
@Singleton
public class UiCalculations {
}
