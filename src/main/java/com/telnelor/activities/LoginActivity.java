package com.telnelor.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telnelor.R;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.LoginResponse;
import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import retrofit2.HttpException;

/**
 * Sign-in screen. It posts the user's name (or e-mail) and password to users/login, keeps the
 * returned session in the "TelneLor" preferences (auth_token, user_id, username, email,
 * display_name, is_admin, user_role) and opens MainActivity. First-run setup, logout and the call
 * log's login button all end here; when a token is already stored the screen passes straight on
 * to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private static final String PREFS_NAME = "TelneLor";

    private EditText editTextUsername;
    private EditText editTextPassword;
    private Button buttonLogin;
    private ProgressBar progressLoading;
    private TextView textErrorMessage;

    private SharedPreferences prefs;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Logout removes auth_token, so a stored token means the user is still signed in (for
        // example when the setup wizard is run again from the settings screen).
        String existingToken = prefs.getString("auth_token", null);
        if (existingToken != null && !existingToken.isEmpty()) {
            Log.d(TAG, "Session already present - opening MainActivity");
            openMainActivity();
            return;
        }

        setContentView(R.layout.activity_login);
        initViews();
    }

    private void initViews() {
        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonLogin = findViewById(R.id.buttonLogin);
        progressLoading = findViewById(R.id.progressLoading);
        textErrorMessage = findViewById(R.id.textErrorMessage);

        buttonLogin.setOnClickListener(v -> attemptLogin());

        // "Done" on the keyboard signs in as the button does.
        editTextPassword.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin();
                return true;
            }
            return false;
        });
    }

    /**
     * Checks the fields and sends the sign-in request. Empty fields are refused here, before any
     * request is made.
     */
    private void attemptLogin() {
        hideError();
        editTextUsername.setError(null);
        editTextPassword.setError(null);

        String username = editTextUsername.getText().toString().trim();
        String password = editTextPassword.getText().toString();

        if (username.isEmpty() || password.isEmpty()) {
            if (username.isEmpty()) {
                editTextUsername.setError(getString(R.string.fill_all_fields));
                editTextUsername.requestFocus();
            } else {
                editTextPassword.setError(getString(R.string.fill_all_fields));
                editTextPassword.requestFocus();
            }
            showError(getString(R.string.fill_all_fields));
            return;
        }

        ApiClient apiClient = ApiClient.getInstance(this);
        ApiService apiService = apiClient != null ? apiClient.getApiService() : null;
        if (apiService == null) {
            Log.e(TAG, "ApiService not available");
            showError(getString(R.string.network_error));
            return;
        }

        // The login field accepts a user name or an e-mail address. Both are sent under
        // "username"; an address is also sent as "email" so a server that signs in by e-mail
        // finds it there.
        Map<String, String> loginData = new HashMap<>();
        loginData.put("username", username);
        loginData.put("password", password);
        if (username.contains("@")) {
            loginData.put("email", username);
        }

        Log.d(TAG, "Signing in as " + username);
        setLoading(true);

        disposables.add(apiService.login(loginData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> handleLoginResponse(response, username),
                        this::handleLoginError));
    }

    private void handleLoginResponse(ApiResponse<LoginResponse> response, String enteredName) {
        setLoading(false);

        if (response == null) {
            showError("Login failed");
            return;
        }

        LoginResponse login = response.getData();
        if (response.isSuccess() && login != null
                && login.getToken() != null && !login.getToken().isEmpty()) {
            saveSession(login, enteredName);
            Log.d(TAG, "Login successful for user id " + login.getUserId());
            openMainActivity();
        } else {
            String message = response.getMessage();
            Log.d(TAG, "Login refused: " + message);
            showError(message != null && !message.isEmpty() ? message : "Login failed");
        }
    }

    private void handleLoginError(Throwable throwable) {
        setLoading(false);
        Log.e(TAG, "Login request failed", throwable);

        if (throwable instanceof HttpException) {
            // Servers answer a wrong password with 401/403 and a JSON body carrying "message".
            HttpException httpException = (HttpException) throwable;
            String message = null;
            try {
                if (httpException.response() != null && httpException.response().errorBody() != null) {
                    String body = httpException.response().errorBody().string();
                    JSONObject json = new JSONObject(body);
                    message = json.optString("message", null);
                    if (message == null || message.isEmpty()) {
                        message = json.optString("error", null);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Error body is not JSON: " + e.getMessage());
            }
            showError(message != null && !message.isEmpty()
                    ? message
                    : "Login failed (HTTP " + httpException.code() + ")");
        } else if (throwable instanceof IOException) {
            showError(getString(R.string.network_error));
        } else {
            showError("Login failed: " + throwable.getMessage());
        }
    }

    /**
     * Stores the session under the keys and types the rest of the app reads: user_id as an int
     * (getInt("user_id", -1)), is_admin as a boolean (TokenManager.isAdmin), user_role as a String
     * (SettingsFragment's admin panel row).
     */
    private void saveSession(LoginResponse login, String enteredName) {
        String username = login.getUsername();
        if (username == null && !enteredName.contains("@")) {
            username = enteredName;
        }
        String email = login.getEmail();
        if (email == null && enteredName.contains("@")) {
            email = enteredName;
        }

        SharedPreferences.Editor editor = prefs.edit()
                .putString("auth_token", login.getToken())
                .putInt("user_id", login.getUserId())
                .putBoolean("is_admin", login.isAdmin())
                .putString("user_role", login.getUserRole());

        // putString with null would store nothing useful; absent values are removed instead.
        putOrRemove(editor, "username", username);
        putOrRemove(editor, "email", email);
        putOrRemove(editor, "display_name",
                login.getDisplayName() != null ? login.getDisplayName() : username);

        // commit, not apply: MainActivity reads the token as soon as it starts.
        editor.commit();
    }

    private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // A fresh task, so Back from the main screen does not return to the login form.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void setLoading(boolean loading) {
        progressLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        buttonLogin.setEnabled(!loading);
        editTextUsername.setEnabled(!loading);
        editTextPassword.setEnabled(!loading);
    }

    private void showError(String message) {
        textErrorMessage.setText(message);
        textErrorMessage.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        textErrorMessage.setText(null);
        textErrorMessage.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }
}
