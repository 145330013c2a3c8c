package com.obdaro.android.mln.articles.paywall;

/**
 * Asks the paywall for an item a reader is about to see, and shows the paywall prompt when the meter
 * denies it.
 */
public interface PaywallChecker {

    /**
     * The id is the item the reader is about to see, and the prompt shows only on denial.
     */
    void checkPaywall(String id);
}
