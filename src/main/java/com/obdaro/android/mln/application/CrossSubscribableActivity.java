package com.obdaro.android.mln.application;

/**
 * A screen that expires with the session and can be reached from other screens' offers, such as
 * the paywall login.
 */
public abstract class CrossSubscribableActivity extends ExpirableActivity {
}
