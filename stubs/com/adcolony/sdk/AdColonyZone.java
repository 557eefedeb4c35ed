/*
 * Plain stand-in for the AdColony SDK's ad zone, passed when a request is not filled.
 */
package com.adcolony.sdk;

public class AdColonyZone {
}
