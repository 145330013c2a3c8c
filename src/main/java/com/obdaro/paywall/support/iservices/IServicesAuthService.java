/*
 * Authenticates against a remote web service over OkHttp and keeps the logged-in user in a
 * file-backed UserStore serialized with Utils.gson(). authorize builds a login URL from
 * ConfigData, adds the parameters from getUserCredValue and parses the XML reply into a User. On
 * success it stamps that user with the clock's time and stores it. At construction, a stored user
 * still within the configured login duration is checked again on the re-authentication path and
 * logged out if the check fails. getAuthorizedUser then reads from the store, which applies the
 * same duration rule.
 */
package com.obdaro.paywall.support.iservices;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.time.Clock;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class IServicesAuthService implements BasicAuthenticationService {

    /**
     * Both paths are appended to configData.getUrl() plus getCgiScript(), and that concatenation
     * must parse as an absolute URL.
     */
    private static final String AUTH_PATH="custservice/web/xmlauthlogin.xml";
    private static final String REAUTH_PATH="custservice/web/authtrack.xml";

    private ConfigData configData;
    private UserStore userStore;
    private Clock clock;
    OkHttpClient network;

    public IServicesAuthService(ConfigData configData, File userLocation, Clock clock, OkHttpClient network) {
        this.configData = configData;
        // Creating the store reads the user file right away.
        userStore = new ISASUserStore(userLocation);
        this.clock = clock;
        this.network = network;
        Optional<PaywallUser> actuser = userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
        // The cast holds because ISASUserStore always deserializes to User. The network check runs
        // synchronously inside this constructor.
        if (actuser.isPresent() && !isActiveUserValidNetwork((User) actuser.get())) {
            logout();
        }
    }


    @Override
    public AuthenticationService.ProcessType getType() {
        return AuthenticationService.ProcessType.BASIC;
    }

    @Override
    public PaywallAuthorization authorize(final String username, final String password) {
        PaywallAuthData authData;
        User user = null;
        try {

            Map<String, String> cred = getUserCredValue(username, password, configData.getPrivateKey(),
                    configData.getHashMethod());

            // If the base URL does not parse, HttpUrl.parse returns null and newBuilder throws.
            // The catch below turns that into an ERROR result.
            HttpUrl.Builder builder = HttpUrl.parse(configData.getUrl() + configData.getCgiScript()).newBuilder()
                    .addPathSegments(AUTH_PATH)
                    .addQueryParameter("AuthControlID", configData.getAuthControlId());
            for (String key : cred.keySet()) {
                builder.addQueryParameter(key, cred.get(key));
            }
            // The value is the literal "true" or "false".
            builder.addEncodedQueryParameter("ErrorInfo", String.valueOf(configData.isErrorInfo()));
            Request request = new Request.Builder()
                    .url(builder.build())
                    .addHeader("Accept", "application/xml")
                    .build();
            Response response = network.newCall(request).execute();
            // A reply at 400 or above is not parsed, so user stays null and the result is
            // UNAUTHORIZED with message "USER NOT FOUND".
            if (response.code() < 400) {
                user = User.readUserFromXMLStream(response.body().byteStream());
            }
            if(user != null && user.isAuthorized()) {
                // The login time is set before storing, so the saved JSON carries it and later
                // expiry checks count from this login.
                user.setAuthData(AuthData.createAuthAt(clock.timestamp()));
                userStore.setActiveUser(user);
                authData = PaywallAuthData.newBuilder()
                        .message("OK")
                        .userOptional(Optional.<PaywallUser>of(user))
                        .status(PaywallAuthorization.Status.AUTHORIZED)
                        .build();
            } else{
                // A reply that parses to an unauthorized user gives UNAUTHORIZED with that user's
                // error message and no user attached.
                authData = PaywallAuthData.newBuilder()
                        .message((user==null)?"USER NOT FOUND":user.getErrorMessage())
                        .status(PaywallAuthorization.Status.UNAUTHORIZED)
                        .build();

            }
        } catch (Exception e) {
            // Any exception (bad URL, network failure, parse error) becomes ERROR with message
            // "SERVICE ERROR".
            e.printStackTrace();
            authData=PaywallAuthData.newBuilder()
                    .message("SERVICE ERROR")
                    .status(PaywallAuthorization.Status.ERROR)
                    .build();
        }
        return authData;
    }

    /**
     * Always includes Email. Null or empty method sends the plain password; MD5 and SHA-1 send its
     * lowercase hex hash plus an Encoding field. The -CR variants add a Seed, and method names
     * match ignoring case. A method that matches none of these leaves out Password and Encoding. A
     * null email or password throws NullPointerException, which authorize reports as ERROR.
     */
    static Map<String, String> getUserCredValue(String email, String pwd, String privateKey, String method) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("Email", email);
        if (Strings.isNullOrEmpty(method)) {
            builder.put("Password", pwd);
        } else if ("MD5".equalsIgnoreCase(method)) {
            builder.put("Password", Hashing.md5().newHasher().putString(pwd, Charsets.UTF_8).hash().toString())
                    .put("Encoding", "MD5");
        } else if ("SHA-1".equalsIgnoreCase(method)) {
            builder.put("Password", Hashing.sha1().newHasher().putString(pwd, Charsets.UTF_8).hash().toString()).
                    put("Encoding", "SHA-1");
        } else if ("MD5-CR".equalsIgnoreCase(method)) {
            HashFunction hash = Hashing.md5();
            String pwd1 = hash.newHasher().putString(pwd, Charsets.UTF_8).hash().toString();
            // The seed is System.currentTimeMillis rather than the injected clock, so it differs
            // per call. pwd2 is md5hex(md5hex(pwd) + seed + privateKey); a null privateKey adds no
            // bytes.
            String seed = Long.toString(System.currentTimeMillis());
            String pwd2 = hash.newHasher().putString(pwd1, Charsets.UTF_8).putString(seed, Charsets.UTF_8).putString(MoreObjects.firstNonNull(privateKey, ""), Charsets.UTF_8).hash().toString();
            builder.put("Password", pwd2).put("Encoding", "MD5-CR").put("Seed", seed);
        } else if ("SHA-1-CR".equalsIgnoreCase(method)) {

            // This follows the same challenge-response steps as the MD5-CR branch, using SHA-1.
            HashFunction hash = Hashing.sha1();
            String pwd1 = hash.newHasher().putString(pwd, Charsets.UTF_8).hash().toString();
            String seed = Long.toString(System.currentTimeMillis());
            String pwd2 = hash.newHasher().putString(pwd1, Charsets.UTF_8).putString(seed, Charsets.UTF_8).putString(MoreObjects.firstNonNull(privateKey, ""), Charsets.UTF_8).hash().toString();
            builder.put("Password", pwd2).put("Encoding", "SHA-1-CR").put("Seed", seed);
        }
        return builder.build();
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        // This can delete the stored user as a side effect once its login has expired.
        return userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
    }

    /**
     * Checks the services web api to see if the passed User is still valid.
     * Returns true if still valid. False otherwise.
     * @param user The user credentials to validate.
     * @return True if valid. False otherwise.
     */
    boolean isActiveUserValidNetwork(User user) {
        String occupantId = user.getOccupantId();

        HttpUrl url = HttpUrl.parse(configData.getUrl() + configData.getCgiScript()).newBuilder()
                .addPathSegments(REAUTH_PATH)
                .addEncodedQueryParameter("AuthControlID", configData.getAuthControlId())
                .addEncodedQueryParameter("OccupantID", occupantId)
                .addEncodedQueryParameter("ErrorInfo", String.valueOf(configData.isErrorInfo()))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/xml")
                .build();
        boolean valid = false;
        try {
            Response response = network.newCall(request).execute();
            // Only an exact 200 status whose body User.validUserAuth accepts counts as valid.
            // Other 2xx or 3xx codes give false.
            if(response.code() == 200 && User.validUserAuth(response.body().byteStream())) {
                valid = true;
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return valid;
    }


    @Override
    public void logout() {
        // Clears the memory and file copies only; nothing is sent to the service.
        userStore.removeUser();
    }

    /**
     * The converters read and write the User type, so whatever the file holds loads back as a
     * User. The cast in the constructor relies on this.
     */
    private class ISASUserStore extends UserStore{

        private ISASUserStore(File storage) {
            super(storage);
        }

        @Override
        public String converUserToJson(PaywallUser user) {
            return Utils.gson().toJson(user, User.class);
        }

        @Override
        public PaywallUser converUserFromJson(String json) {
            return  Utils.gson().fromJson(json, User.class);
        }
    }


}
