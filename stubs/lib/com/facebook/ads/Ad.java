/*
 * Stand-in for Facebook Audience Network 4.x (com.facebook.ads), which no registry serves at that
 * version (the served 5.x/6.x load their implementation from a bundled DEX at run time).
 */
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
