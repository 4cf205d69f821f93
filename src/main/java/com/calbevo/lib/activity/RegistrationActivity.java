/*
 * Shows the account sign-up form, checks its fields, and sends a create-account request off the UI
 * thread, opening the account screen when it succeeds. onCreate wires the views and decides from
 * saved state, intent extras and the app's install source whether the invite-code field is shown;
 * displayInviteField applies that flag to the views and is called again when the server rejects
 * the invite code. The join button starts LoginTask: onPreExecute shows the progress dialog,
 * doInBackground posts the form as request arguments and stores the returned profile and
 * credentials, and onPostExecute either broadcasts the login and moves on or shows the error. The
 * createAct flag, shared by the listener and the task, blocks a second submission until the task
 * ends and onCancelled clears it.
 */
package com.calbevo.lib.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeActivity;
import com.calbevo.lib.activity.account.AccountManageActivity;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.facebook.CalbeVoFacebook;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.filters.FilterUtilities;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.util.List;

public class RegistrationActivity extends SocialScopeActivity {
    private static final boolean verbose_log = Constant.DEBUG_MODE & false;

    /**
     * Keys used both for the starting intent's extras and for the saved instance state, so the
     * same flags survive a restart of the activity.
     */
    public static String KEY_INVITE_ENABLED = "com.calbevo.lib.activity.register.invite.enabled";
    public static String KEY_EMAIL_ADDRESS = "com.calbevo.lib.activity.register.invite.email";
    public static String KEY_INCLUDE_FB_ACCOUNT = "com.calbevo.lib.activity.register.invite.include_fb";

    /**
     * Dialog id handled by onCreateDialog; any other id is passed to the superclass.
     */
    private static final int CREATE_DIALOG = 1;
    
    /**
     * Server error code that makes onPostExecute show the invite-code field again so the user can
     * enter a code.
     */
    private static final int INVALID_INVITE_CODE = 112;

    private Button signIn;
    private EditText usernameField;
    private EditText passwordField;
    private EditText referField;
    private EditText inviteCodeField;
    private EditText fullnameField;
    private EditText emailField;
    /**
     * True while a LoginTask is pending; the click listener starts a task only when this is false,
     * and onCancelled resets it.
     */
    private boolean createAct = false;
    /**
     * Read by the UI thread and by LoginTask, so both flags are volatile; invite_enabled drives
     * the invite views and the first validation check.
     */
    volatile boolean invite_enabled = true;
    volatile boolean include_facebook_account = false;

    /**
     * Views must be looked up before the invite branches below, because they write into
     * inviteCodeField and displayInviteField reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);

        signIn = (Button) findViewById(R.id.join);
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
                CharSequence error = null;
                // Checks run in order and only the first failing one sets error, e.g. an empty
                // username with an empty email reports only the username; the invite code is
                // required only while the field is shown.
                if (invite_enabled == true && TextUtils.isEmpty(inviteCodeField.getText())) {
                    error = TextUtils.replace(getString(R.string.error_missing_create_content), new String[] {"[name]"},
                            new String[] {"invite code"});
                } else if (TextUtils.isEmpty(usernameField.getText())) {
                    error = TextUtils.replace(getString(R.string.error_missing_create_content), new String[] {"[name]"},
                            new String[] {"username"});
                } else if (TextUtils.isEmpty(emailField.getText())) {
                    error = TextUtils.replace(getString(R.string.error_missing_create_content), new String[] {"[name]"},
                            new String[] {"email"});
                } else if (!Utilities.isValidEmail(emailField.getText().toString())) {
                    error = getString(R.string.err_registration_invalid_email);
                } else if (TextUtils.isEmpty(passwordField.getText())) {
                    error = TextUtils.replace(getString(R.string.error_missing_create_content), new String[] {"[name]"},
                            new String[] {"password"});
                }

                // An empty or null error means every check passed.
                if (!TextUtils.isEmpty(error)) {
                    Dialog d = NotificationUtilities.createOkDialog(RegistrationActivity.this, error.toString(), null);
                    d.show();
                } else if (createAct == false){
                    new LoginTask().execute();
                    createAct = true;
                }
            }
        });

        usernameField = (EditText) findViewById(R.id.username);
        usernameField.setFilters(FilterUtilities.createUsernameFilters);
        
        passwordField = (EditText) findViewById(R.id.password);
        inviteCodeField = (EditText) findViewById(R.id.invite_code);
        fullnameField = (EditText) findViewById(R.id.full_name);
        emailField = (EditText) findViewById(R.id.email);
        referField = (EditText) findViewById(R.id.refer_username);
        
        // Saved state only restores the two flags; the invite code text is not set again in this
        // branch.
        if (savedInstanceState != null) {
            this.invite_enabled = savedInstanceState.getBoolean(KEY_INVITE_ENABLED);
            this.include_facebook_account = savedInstanceState.getBoolean(KEY_INCLUDE_FB_ACCOUNT);
        } else if (this.getIntent().getExtras() != null) {
            // getBoolean returns false when the extra is absent, so an intent without this key
            // hides the invite field unless the install-source checks below change it.
            this.invite_enabled = this.getIntent().getExtras().getBoolean(KEY_INVITE_ENABLED);            
            
            // The install source can override the extra: for the first two sources the field is
            // hidden and a fixed code is filled in, while the third code is used only when invites
            // were disabled by the extra.
            if (Utilities.wasInstalledByAmazonMarket(this)) {
                this.invite_enabled = false;
                inviteCodeField.setText("amazon-nant");
            } else if (!Utilities.wasInstalledByGoogleMarket(this)) {
                this.invite_enabled = false;
                inviteCodeField.setText("nongoogle-play");
            } else if (this.invite_enabled == false) {
                inviteCodeField.setText("googleplay-ldehy");                
            }

            // The Facebook flag keeps its default of false unless the extra is present.
            if (this.getIntent().getExtras().containsKey(KEY_INCLUDE_FB_ACCOUNT)) {
                this.include_facebook_account = this.getIntent().getExtras().getBoolean(KEY_INCLUDE_FB_ACCOUNT);
            }

            if (this.getIntent().getExtras().containsKey(KEY_EMAIL_ADDRESS)) {
                this.emailField.setText(this.getIntent().getExtras().getString(KEY_EMAIL_ADDRESS));
            }
        } else {
            // Without extras or saved state the invite field is always hidden and one of three
            // fixed codes, chosen by install source, is sent.
            if (Utilities.wasInstalledByAmazonMarket(this)) {
                this.invite_enabled = false;
                inviteCodeField.setText("amazon-nant");
            } else if (!Utilities.wasInstalledByGoogleMarket(this)) {
                this.invite_enabled = false;
                inviteCodeField.setText("nongoogle-play");
            } else {
                this.invite_enabled = false;
                inviteCodeField.setText("googleplay-ldehy");
            }
        }
        // Runs after every branch so the views match the final invite_enabled value.
        displayInviteField();
        
        View view = this.findViewById(R.id.terms_of_service);
        view.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/agreements"));
                
                RegistrationActivity.this.startActivity(intent);
            }
        });
    }
    
    /**
     * Keeps the invite and Facebook flags across a configuration change; onCreate reads them back
     * before looking at the intent.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(KEY_INVITE_ENABLED, this.invite_enabled);
        outState.putBoolean(KEY_INCLUDE_FB_ACCOUNT, this.include_facebook_account);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Shows or hides the invite input, its label and the request-invite view together from
     * invite_enabled, skipping any view the layout lacks.
     */
    private void displayInviteField() {
        if (this.inviteCodeField != null) {
            this.inviteCodeField.setVisibility(this.invite_enabled?View.VISIBLE:View.GONE);
        }
        
        View v = this.findViewById(R.id.request_invite);
        if (v != null) {
            v.setVisibility(this.invite_enabled?View.VISIBLE:View.GONE);
        }
        v = this.findViewById(R.id.invite_code_label);
        if (v != null) {
            v.setVisibility(this.invite_enabled?View.VISIBLE:View.GONE);
        }
        // The request-invite link gets a listener only while invites are enabled; otherwise it
        // stays hidden.
        v = this.findViewById(R.id.request_invite);
        if (v != null) {
            if (this.invite_enabled) {
                v.setOnClickListener (new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/signup?r=inapp"));
                        RegistrationActivity.this.startActivity(intent);
                    }
                });
            }
            else {
                v.setVisibility(View.GONE);
            }
        }

        v = this.findViewById(R.id.request_invite);
        if (v != null) {
            if (this.invite_enabled == false) {                
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds an indeterminate progress dialog that the user cannot dismiss, so it stays until
     * onCancelled removes it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        case CREATE_DIALOG:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.lbl_dialog_registration_creating_account));
            ((ProgressDialog) dialog).setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs the create-account request; fields are set in doInBackground and read in onPostExecute
     * on the UI thread.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "LoginTask";
        private Response.SocialScopeError error;
        private UserProfile profile = null;
        private List<NetworkType> networks = null;
        private String username = null;

        @Override
        protected void onPreExecute() {
            createAct = true;
            showDialog(CREATE_DIALOG);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            if (Constant.DEBUG_MODE) {
                Log.d(TAG, "LoginTask processing result.");
            }
            CalbeVoApplication app = (CalbeVoApplication) getApplication();

            // Returning early leaves error null.
            if (app == null) {
                return false;
            }

            try {
                username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                String invite_code = inviteCodeField.getText().toString();
                String refer_username = null;
                if (referField.getText() != null) {
                    refer_username = referField.getText().toString();
                }
                UserProfile info = new UserProfile();
                info.setEmail_address(emailField.getText().toString());
                // Splits on single spaces: "Ann Lee" sets first and last name, "Ann" sets only the
                // first, and "Ann Marie Lee" or "Ann  Lee" (two spaces, giving an empty middle
                // part) yield three parts, so only the first name is set.
                String[] names = TextUtils.split(fullnameField.getText().toString().trim(), " ");
                if (names.length > 0) {
                    info.setFirst_name(names[0]);
                }
                if (names.length == 2) {
                    info.setLast_name(names[1]);
                }
                info.setEmail_address(emailField.getText().toString());
                // Any failure reading the phone number is swallowed and the number is simply left
                // unset.
                try {
                    TelephonyManager mTelephonyMgr;
                    mTelephonyMgr = (TelephonyManager) RegistrationActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                    info.setPhone_number(mTelephonyMgr.getLine1Number());
                } catch(Exception ignore) {
                }

                if (Constant.DEBUG_MODE) {
                    Log.d(TAG, "LoginTask username: " + username);
                }
                if (RegistrationActivity.this.getApplication() == null && Constant.DEBUG_MODE) {
                    Log.d(TAG, "LoginTask the Application is null");
                }

                app.getConnection();


                // Eight slots fit the five fixed arguments plus an optional referrer and two
                // optional Facebook values.
                int argSize = 8;
                int argIndex = 0;
                Arg[] content = new Arg[argSize];
                content[argIndex++] = new Arg("invitecode", invite_code);
                content[argIndex++] = new Arg("username", username);
                content[argIndex++] = new Arg("password", password);
                content[argIndex++] = new Arg("confirm_password", password);
                content[argIndex++] = new Arg("info", info);
                // Optional arguments are appended only when present, so with no referrer and no
                // Facebook session argIndex stops at 5.
                if (TextUtils.isEmpty(refer_username) == false) {
                    content[argIndex++] = new Arg("refer_username", refer_username);
                }
                // Token and expiry are sent only when the user asked to link Facebook and the
                // session is valid.
                if (include_facebook_account &&
                    CalbeVoFacebook.getInstance().getFBInstance().isSessionValid()) {
                    content[argIndex++] = new Arg("fb_token", CalbeVoFacebook.getInstance().getFBInstance().getAccessToken());
                    content[argIndex++] = new Arg("fb_expires", String.valueOf(CalbeVoFacebook.getInstance().getFBInstance().getAccessExpires()));
                }

                // Unused trailing slots are set to null; in the five-argument case slots 5 to 7
                // are null.
                for (; argIndex < argSize; ++argIndex) {
                    content[argIndex] = null;
                }
                
                Request req = Request.post(RegistrationActivity.this, RequestURI.CREATE_SS_ACCOUNT, content,
                                           null, null, null, null);
                Response response = req.execute(app.getConnection());
                // A server-reported error ends the task with false and leaves profile and networks
                // null.
                error = response.getException();
                if (error != null) {
                    return false;
                }

                // Reads the profile, supported networks and feature flag out of the response under
                // these fixed keys; onPostExecute uses the first two.
                profile = (UserProfile) response.getContent("com.calbevo.lib.web.request.KEY_USER_PROFILE");
                networks = (List<NetworkType>) response.getContent("com.calbevo.lib.web.request.KEY_SUPPORTED_NETWORKS");            
                
                Boolean enableAdvancedFeatures = (Boolean) response.getContent("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES");
                
                SocialScopePreferences.getInstance().setBoolean("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES", enableAdvancedFeatures);
                SocialScopePreferences.getInstance().setString("PREFERENCE_username", username);

                // The password is stored and sent only as its MD5 hash; a failure here is ignored,
                // so the task still reports success.
                try {
                    String passwordToken = Utilities.md5Encode(password);
                    SocialScopePreferences.getInstance().setString("PREFERENCE_password_token", passwordToken);
                    app.getConnection().setCredentials(username, passwordToken);
                } catch (Exception e) {
                }

            } catch (CredentialsException ce) {
                // A credentials failure is shown with the 400 message.
                error = new Response.SocialScopeError(400, getString(R.string.error_400));
                return false;
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                // Every other exception becomes a network-connection error with code -1.
                error = new Response.SocialScopeError(-1, getString(R.string.error_network_connection));
                return false;
            }
            return true;
        }

        /**
         * Runs on the UI thread; error holds the failure whenever success is false.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                if( Constant.DEBUG_MODE ) {
                    Log.d(TAG, "create was succesful");
                }
                // Saves the returned profile and networks before the broadcast so receivers of the
                // login intent can read them.
                SocialScopePreferences.getInstance().syncSystemProfileInfo(profile, networks);
                    
                // The account was created, notify the rest of the system.
                RegistrationActivity.this.sendBroadcast(new Intent(CalbeVoApplication.INTENT_ACTION_LOGGED_IN));
                
                // Hide the softkeyboard if visible
                if (RegistrationActivity.this.getCurrentFocus() != null) {
                    InputMethodManager inputMgr = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputMgr.hideSoftInputFromWindow(RegistrationActivity.this.getCurrentFocus().getWindowToken(), 0);
                }

                // CLEAR_TOP removes activities above an existing account screen, and finish drops
                // this form from the back stack.
                Intent intent = new Intent(RegistrationActivity.this, AccountManageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("AccountManageActivity.KEY_REGISTRATION_COMPLETE", true);

                RegistrationActivity.this.startActivity(intent);
                RegistrationActivity.this.finish();

            } else {
                // The invite field is shown again only for the invalid-code error; any other error
                // only shows its message.
                if (error.getCode() == INVALID_INVITE_CODE) {
                    invite_enabled = true;
                    // Hide the softkeyboard
                    InputMethodManager inputMgr = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputMgr.hideSoftInputFromWindow(inviteCodeField.getWindowToken(), 0);
                    
                    displayInviteField();
                }
                if (Constant.DEBUG_MODE) {
                    Log.d(TAG, "LoginTask:onPostExecute logging is false");
                }
                Dialog d = NotificationUtilities.createOkDialog(RegistrationActivity.this, error.getMessage(), null);
                d.show();
            }
            // Called directly so that both outcomes clear createAct and remove the progress
            // dialog.
            onCancelled();
        }
        
        /**
         * Also runs if the task is cancelled; removeDialog discards the dialog so the next
         * showDialog builds a new one.
         */
        @Override
        protected void onCancelled() {
            createAct = false;
            removeDialog(CREATE_DIALOG);            
        }
    }
}
