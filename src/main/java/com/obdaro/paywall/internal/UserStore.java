/*
 * Holds at most one logged-in user in memory and mirrors it to a single file, using JSON produced
 * by the two abstract converters. The constructor loads the file, setActiveUser writes it, and
 * removeUser clears both copies. getActiveUser drops a user whose login has expired.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public abstract class UserStore  {

    private File storage;
    private PaywallUser activeUser;

    protected UserStore(File storage) {
        this.storage = Preconditions.checkNotNull(storage);
        // This calls the subclass's converUserFromJson during construction, before the subclass's
        // own constructor body has run.
        activeUser = readUser();
    }

    public void setActiveUser(PaywallUser user) {
        activeUser = Preconditions.checkNotNull(user);
        // The in-memory user is replaced even if the write fails, because storeUser only prints
        // the IOException.
        storeUser();
    }

    public Optional<PaywallUser> getActiveUser(Clock clock, int loginValidDurationDays) {

        if(activeUser!=null) {
            AuthData authData = activeUser.getAuthData();
            // A negative duration turns expiry off. Otherwise a user with no AuthData, or with
            // AuthData not valid for that many days at the clock's time, is erased from both
            // memory and disk.
            if (loginValidDurationDays>=0 && (authData == null || !authData.isValidNow(clock, loginValidDurationDays))) {
                removeUser();
            }
        }
        return Optional.fromNullable(activeUser);
    }

    private void storeUser() {
        try {
            FileUtils.writeStringToFile(storage, converUserToJson(activeUser));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private PaywallUser readUser() {
        PaywallUser user = null;
        try {
            // If the file is missing or unreadable, the user stays null and the store starts
            // empty.
            user = converUserFromJson(FileUtils.readFileToString(storage));
        } catch (IOException ignored) {}

        return user;
    }

    public void removeUser() {
        activeUser = null;
        // Failures to delete are suppressed, but the in-memory user is cleared either way.
        FileUtils.deleteQuietly(storage);
    }

    public abstract String converUserToJson(PaywallUser user);
    public abstract PaywallUser converUserFromJson(String json);

}
