/*
 * Fetches the apps tied to an email and password pair. It builds a JSON POST holding the
 * credentials and runs it through the given OkNetwork. It parses the reply body as a
 * LoginResponse, then emits each AppDescription in the reply one at a time. Any error along that
 * chain reaches subscribers as a single LoginFailedException, with the original error as its
 * cause.
 */
package com.obdaro.mlndata.applist;

import com.obdaro.mlndata.applist.data.AppDescription;
import com.obdaro.mlndata.applist.data.LoginResponse;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.functions.Func1;

@SuppressWarnings("unused")
public class AppList {

    private static final String BASE_APP_LOGIN_URL = "https://api.example/apps/1/get_apps_for_email";
    /**
     * Only the email is checked. A null or empty email throws IllegalArgumentException at once,
     * before any request is built. The password is passed on without any check.
     */
    public static Observable<AppDescription> getApps(OkNetwork network, @NotNull String email, @NotNull String password) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(email));
        return network.execute(new Request.Builder()
                .url(HttpUrl.parse(BASE_APP_LOGIN_URL))
                .post(AuthRequest.from(OkUtil.gson(), email, password))
                .build())
                .compose(OkUtil.<LoginResponse>responseAsType(LoginResponse.class))
                .flatMap(new Func1<LoginResponse, Observable<AppDescription>>() {
                    @Override
                    public Observable<AppDescription> call(LoginResponse response) {
                        // Each app in the reply becomes its own emission, so subscribers get a
                        // stream of AppDescription rather than one list.
                        return Observable.from(response.getApps());
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends AppDescription>>() {
                    @Override
                    public Observable<? extends AppDescription> call(Throwable throwable) {
                        // Errors from the request, from the parse step or from flatMap all end
                        // here. Callers therefore only ever see LoginFailedException and must read
                        // getCause for the real reason.
                        return Observable.error(new LoginFailedException("Unable to get app list", throwable));
                    }
                });
    }

    private static class AuthRequest {

        @Expose @SerializedName("email") String username;
        @Expose @SerializedName("pw") String password;

        private static RequestBody from(Gson gson, String username, String password){
            final String json = gson.toJson(new AuthRequest(username, password));
            return RequestBody.create(MediaType.parse("application/json"), json);
        }

        private AuthRequest(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Reaches callers only as the onError of the Observable from getApps. The package-private
     * constructor limits creation to this package.
     */
    public static class LoginFailedException extends Exception {
        LoginFailedException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }

}
