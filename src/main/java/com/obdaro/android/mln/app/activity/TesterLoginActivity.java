/*
 * Signs a tester in, lists the apps the account may open and switches the app to the chosen one.
 * onCreate wires the button to login and the list's clicks to switchTo. login clears the list,
 * starts one network request (held in login) and fills the shared adapter, or shows the error
 * text. onDestroy cancels a request still running.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.mlndata.applist.AppList;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The tester login: a tester signs in with an e-mail and password, sees the apps the account may
 * open, and picks one. The app then switches to that app id and loads it from the start, in a new
 * task, so no screen of the previous app stays behind. It needs no loaded app, as it is where a
 * test build starts.
 */
public class TesterLoginActivity extends AppCompatActivity {

    private EditText email;
    private EditText password;
    private View loginButton;
    private View progress;
    private TextView error;
    private ArrayAdapter<AppDescription> apps;
    /**
     * Holds the request that is running, so a new login or onDestroy can cancel it before its
     * callbacks touch this screen's views.
     */
    private Subscription login;

    public static Intent newIntent(Context context) {
        return new Intent(context, TesterLoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tester_login);
        email = findViewById(R.id.tester_login_email);
        password = findViewById(R.id.tester_login_password);
        progress = findViewById(R.id.tester_login_progress);
        error = findViewById(R.id.tester_login_error);
        loginButton = findViewById(R.id.tester_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // Passing text1 lets the base adapter bind the row. getView then overwrites both lines.
        apps = new ArrayAdapter<AppDescription>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View row = super.getView(position, convertView, parent);
                final AppDescription app = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(app.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(app.getAppId().equals(MobileLocalNews.getAppId())
                        ? getString(R.string.tester_login_current_app, app.getAppId())
                        : app.getAppId());
                return row;
            }
        };
        final ListView list = findViewById(R.id.tester_login_apps);
        list.setAdapter(apps);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchTo(apps.getItem(position));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending login from reaching views of a destroyed screen.
        if (login != null) {
            login.unsubscribe();
        }
    }

    private void login() {
        final String address = email.getText().toString().trim();
        // The list is cleared even when the e-mail is blank, so apps from an earlier login do not
        // stay next to the error.
        apps.clear();
        if (address.isEmpty()) {
            showError(getString(R.string.tester_login_no_email));
            return;
        }
        // Only the latest request may fill the list, so the earlier one is cancelled first.
        if (login != null) {
            login.unsubscribe();
        }
        error.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // The button stays disabled until either callback below enables it again.
        loginButton.setEnabled(false);
        // toList collects every app into one list, emitted once. The request runs on the io
        // scheduler, and both callbacks run on the main thread, where views may change.
        login = AppList.getApps(MobileLocalNews.getNetworkService(), address, password.getText().toString())
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<AppDescription>>() {
                    @Override
                    public void call(List<AppDescription> found) {
                        progress.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                        // For an empty list the error shows, and addAll of that empty list leaves
                        // the list blank.
                        if (found.isEmpty()) {
                            showError(getString(R.string.tester_login_no_apps));
                        }
                        apps.addAll(found);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.w(throwable, "Tester login failed for %s", address);
                        progress.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                        // The network's failure tells a refused login (HTTP 401) from a server out
                        // of reach; any other failure is named by the login's own message.
                        String reason = throwable.getMessage();
                        // The causal chain starts with the throwable itself and the first
                        // IOException wins. For example, a wrapper whose cause is an IOException
                        // shows the IOException's message.
                        for (Throwable cause : Throwables.getCausalChain(throwable)) {
                            if (cause instanceof IOException) {
                                reason = cause.getMessage();
                                break;
                            }
                        }
                        showError(getString(R.string.tester_login_failed, reason));
                    }
                });
    }

    private void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Setting the app id drops the loaded content, so the loader loads the chosen app and then
     * opens its home screen.
     */
    private void switchTo(AppDescription app) {
        // Logged before setAppId, so getAppId still returns the previous id.
        Timber.i("Tester switched from app %s to %s", MobileLocalNews.getAppId(), app.getAppId());
        MobileLocalNews.getInstance(this).setAppId(app.getAppId());
        startActivity(AppLoadingActivity.newIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
