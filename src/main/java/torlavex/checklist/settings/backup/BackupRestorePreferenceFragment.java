/*
 * Backs up the app's SQLite database file to Google Drive and restores it, through a
 * GoogleApiClient built for a chosen Google account. A click on the backup or restore preference
 * sets mode and calls queryBackupFile, which searches the Drive root for a file with the backup
 * title and keeps its DriveId in the static driveId. Mode 1 then runs startBackup and
 * writeBackupContents; other modes open the file read-only and pass its contents to
 * restoreFromDrive. The client is built after an account is picked (request 3) or from the saved
 * account, connected on worker threads by connectDrive, and disconnected in onStop. Connection
 * callbacks and the copy routines share one progress dialog.
 */
package torlavex.checklist.settings.backup;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.plus.Plus;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import torlavex.checklist.R;
import torlavex.checklist.database.DBLogger;
import torlavex.checklist.database.SqlDbManager;
import torlavex.checklist.settings.SettingsActivity;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;
import torlavex.checklist.utility.TorlavexConstants.SettingsKey;

/**
 * Acts as its own connection callback and failure listener, so each client built by buildApiClient
 * reports back to this fragment instance.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BackupRestorePreferenceFragment extends PreferenceFragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * True when startBackup opened an existing Drive file and false when it asked for new
     * contents; writeBackupContents reads it to choose between commit and createFile.
     */
    public boolean backingUp;
    /**
     * Static, so it is shared by every instance; set by the query callback and by request 2 in
     * onActivityResult, and cleared before each query.
     */
    static DriveId driveId = null;
    DBLogger database;
    GoogleApiClient mGoogleApiClient = null;
    /**
     * Stays -1 until a preference click sets it to 1 (backup) or 2 (restore). The query callback
     * tests only for 1, so any other value leads to a restore.
     */
    int mode = -1;
    /**
     * Set only when a backup overwrites a file that already exists on Drive.
     */
    public DriveFile driveFile = null;
    /**
     * Loaded by updatePreferenceSummaries and cleared on INVALID_ACCOUNT; connectDrive builds the
     * client from it.
     */
    private String accountName = null;
    /**
     * Counts resolutions started in a row. onConnectionFailed starts one while the count is at
     * most 1, so two run before it gives up and resets to 0.
     */
    private int resolutionAttempts = 0;


    /**
     * Replaces mGoogleApiClient with a new, unconnected client that asks for the Drive file and
     * app-folder scopes plus Plus login. A null or empty account leaves the account unset; any
     * other value pins it with setAccountName. The caller must call connect().
     */
    private void buildApiClient(String account) {
        if (account == null || account.isEmpty()) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addApi(Plus.API, Plus.PlusOptions.builder().build())
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        else {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addApi(Plus.API, Plus.PlusOptions.builder().build())
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .setAccountName(account)
                    .build();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating must come first, because the findPreference calls below return null for keys
        // that are not yet on the screen.
        addPreferencesFromResource(R.xml.pref_backup_restore);
        setHasOptionsMenu(true);

        // This one logger is closed and reopened by restoreFromDrive around the file swap, and
        // startBackup reads counts from it.
        database = new DBLogger(getActivity().getApplicationContext());

        SettingsActivity.bindPreferenceSummaryToValue(findPreference(SettingsKey.BACKUP_FREQ_KEY));
        // Besides the summaries, this loads accountName, which connectDrive in onResume needs;
        // onCreate runs before onResume.
        updatePreferenceSummaries();
    }

    public void updatePreferenceSummaries(){
        Preference backupGoogle = findPreference(SettingsKey.BACKUP_GD_KEY);
        Long lastBackup = HelperFunctions.getLastBackupTime(getActivity());
        String lastBackupText = HelperFunctions.convertTimeToDateStr(getActivity().getApplicationContext(), lastBackup);
        // The summary changes only when the preference exists, the formatted date is non-empty and
        // the time is above 1. A stored time of 0 therefore keeps the default summary.
        if(backupGoogle!=null && lastBackupText!=null && !lastBackupText.isEmpty() && lastBackup>1){
            backupGoogle.setSummary(getString(R.string.pref_backup_summary) +"\nLast backup: "+ lastBackupText);
        }

        Preference googleAccount = findPreference(SettingsKey.GOOGLE_ACCOUNT_KEY);
        // Updates the field as well as the summary, so this call also decides which account the
        // next client is built for.
        accountName = HelperFunctions.getAccountEmailId(getActivity());
        if(googleAccount!=null && accountName!=null && !accountName.isEmpty()){
            googleAccount.setSummary("Current Account: "+ accountName);
        }
    }

    /**
     * showProgress creates a dialog only when none is showing, so repeated calls never stack
     * dialogs.
     */
    ProgressDialog progressDialog = null;

    /**
     * Any exception thrown while the dialog is shown is printed and ignored, so a failure to show
     * it never stops the caller.
     */
    private void showProgress(String message) {

        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(getActivity(), null, message, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is made cancelable before it is cancelled and dismissed. The field keeps its
     * reference, which is why showProgress checks isShowing rather than null alone.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.cancel();
            progressDialog.dismiss();
        }
    }

    /**
     * A null or empty message shows nothing. The application context is used for the toast.
     */
    final void showToast(String message){
        if(message!=null && !message.isEmpty()) {
            Toast.makeText(
                    getActivity()
                            .getApplicationContext(),
                    message,
                    Toast.LENGTH_LONG
            ).show();
        }

    }

    /**
     * Indefinite snackbar at the bottom of the content view; its SIGN IN action opens the account
     * picker through pickAccount.
     */
    private void showSignInSnackbar(){
        Snackbar snackbar = Snackbar
                .make(getActivity().findViewById(android.R.id.content), "Please sign in first", Snackbar.LENGTH_INDEFINITE);

        View sview = snackbar.getView();
        // The cast expects the snackbar view's layout params to be FrameLayout params.
        FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)sview.getLayoutParams();
        params.gravity = Gravity.BOTTOM;
        sview.setLayoutParams(params);

        snackbar.setAction("SIGN IN", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickAccount();
            }
        });
        snackbar.show();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Network is checked first, then whether a client exists. Every branch consumes the click
        // except an unknown key, which returns false so default handling runs.
        if(!HelperFunctions.haveNetworkConnection(getActivity())){
            showToast("Please connect to internet and retry");
            return true;
        } else if(mGoogleApiClient==null){
            showSignInSnackbar();
            return true;
        } else {
            String key = preference.getKey();
            if (key.equals(SettingsKey.GOOGLE_ACCOUNT_KEY)) {
                pickAccount();
                return true;
            } else if (key.equals(SettingsKey.BACKUP_GD_KEY)) {
                // The mode must be set before the query starts, because its asynchronous callback
                // reads it to choose backup or restore.
                mode = 1;
                queryBackupFile();
                return true;
            } else if (key.equals(SettingsKey.RESTORE_GD_KEY)) {
                mode = 2;
                queryBackupFile();
                return true;
            }
        }
        return false;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        // The home (up) button behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            b = true;
        }
        else b = super.onOptionsItemSelected(item);
        return b;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume tries to connect; with no saved account this opens the account picker
        // instead.
        connectDrive();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is closed so it does not stay up once the screen stops. After disconnect, the
        // next onResume reconnects through connectDrive's last branch.
        dismissProgress();
        if(mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Cleared after each started resolution. While it is true, any resolvable failure may start a
     * resolution, not only SIGN_IN_REQUIRED.
     */
    boolean awaitingResolution = false;
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("Backup Restore Activity", "GoogleApiClient connection failed: " + result.toString());
        dismissProgress();
        // Without a resolution: INVALID_ACCOUNT drops both account and client, and connectDrive
        // then opens the picker because accountName is null. Any other error shows the Play
        // services error dialog and resets the attempt count.
        if (!result.hasResolution()) {
            if(result.getErrorCode()==ConnectionResult.INVALID_ACCOUNT){
                accountName = null;
                mGoogleApiClient = null;
                connectDrive();
            } else {
                GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), result.getErrorCode(), 0).show();
                resolutionAttempts = 0;
            }
            return;
        }

        try {
            // Example: a first SIGN_IN_REQUIRED failure with a count of 0 starts a resolution and
            // the count becomes 1; a second does the same and it becomes 2; a third shows the
            // toast and resets it to 0. The result returns as request 1, which onActivityResult
            // ignores, so reconnecting is left to the next onResume.
            if((resolutionAttempts<=1)&&(awaitingResolution||result.getErrorCode()==ConnectionResult.SIGN_IN_REQUIRED)){
                result.startResolutionForResult(getActivity(), 1);
                resolutionAttempts++;
                awaitingResolution = false;
            } else {
                dismissProgress();
                showToast("Failed to connect. Please try again.");
                resolutionAttempts = 0;
            }
        } catch (IntentSender.SendIntentException e) {
            Log.e("Backup Restore Activity", "Exception while starting resolution activity", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes: 1 returns from a connection resolution, 2 carries a Drive id to open in a
        // browser, 3 returns from the account picker.
        switch (requestCode) {
            case 1:
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the DriveId from the "response_drive_id" extra and opens its web URL,
                    // built from the id's encoded string.
                    driveId = intent.getParcelableExtra("response_drive_id");
                    Log.e("file id", "" + driveId.encodeToString());
                    String url = ("https://drive.google.com/open?id=" + driveId.encodeToString());
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // The account name is read here for the summary and read again below to build
                    // the client.
                    String emailAddress = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    Preference googleAccount = findPreference(SettingsKey.GOOGLE_ACCOUNT_KEY);
                    if (googleAccount != null) {
                        googleAccount.setSummary("Current Account: " + emailAddress);
                        // The account is saved only when the preference exists, so the summary and
                        // the stored account stay together.
                        HelperFunctions.setAccountEmailId(getActivity(), emailAddress);
                    }

                    // Replaces mGoogleApiClient with a client for the picked account, then
                    // connects it.
                    buildApiClient(intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                    showProgress("Please wait while connecting...");
                    // connect() runs off the UI thread, and its results come back through the
                    // connection callbacks.
                    new Thread(new Runnable() {
                        @Override
                        public void run(){
                            mGoogleApiClient.connect();
                        }
                    }).start();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Copies the Drive contents into a .restore file on a new thread, then renames it over the
     * database file. The database is closed before the copy and reopened on both success and
     * failure, and the result is shown on the UI thread through the Activity captured here.
     */
    public void restoreFromDrive(DriveApi.DriveContentsResult result){
        final DriveContents driveContents = result.getDriveContents();
        // Taken now: the user may leave the screen before the copy ends
        final Activity activity = getActivity();
        final File databaseFile = getDatabaseFile();
        // The copy goes to a file beside the database, which replaces it only once whole
        final File restoreFile = new File(databaseFile.getPath() + ".restore");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                BufferedInputStream bis = null;
                BufferedOutputStream restoreStream = null;
                try {
                    byte[] buffer = new byte[1024];
                    bis = new BufferedInputStream(driveContents.getInputStream());
                    // The database is closed while its file is replaced, and opened again below
                    database.close();
                    FileOutputStream restoreFileStream = new FileOutputStream(restoreFile);
                    restoreStream = new BufferedOutputStream(restoreFileStream);

                    while (true) {
                        int count = bis.read(buffer);
                        if (count <= 0)
                            break;
                        restoreStream.write(buffer, 0, count);
                        // Each 1024-byte chunk is followed by a 100 ms sleep, so a 1 MB database
                        // (1024 chunks) spends about 102 s sleeping, on a worker thread.
                        Thread.sleep(100);
                    }
                    restoreStream.flush();
                    bis.close();
                    restoreStream.close();
                    // A false return from renameTo becomes an IOException, so a failed swap
                    // reports Restore Failed.
                    if (!restoreFile.renameTo(databaseFile))
                        throw new IOException("Restored copy not moved over the database");
                    // The contents are discarded on both paths, so they are released without being
                    // committed.
                    driveContents.discard(mGoogleApiClient);
                    message = "Restore Successful";
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    message = "Restore Failed";
                    driveContents.discard(mGoogleApiClient);
                    try {
                        if (bis != null) bis.close();
                        if (restoreStream != null) restoreStream.close();
                    } catch (IOException closing) {
                        closing.printStackTrace();
                    }
                }
                // Runs after success or failure alike. After a failure no rename has taken place,
                // so the old database file is the one reopened.
                database.open();

                // Toasts and dialogs must be touched on the UI thread
                final String resultMessage = message;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        HelperFunctions.showToast(activity.getApplicationContext(), resultMessage);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows only Google accounts and always prompts, even with one account. The choice comes back
     * as request 3.
     */
    public void pickAccount(){
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(
                null, null, accountTypes, true, null, null, null, null);
        startActivityForResult(intent, 3);
    }

    /**
     * Handles both an existing file opened for writing and new contents. Both paths lead to
     * writeBackupContents, and a failed status only shows a toast.
     */
    final ResultCallback<DriveApi.DriveContentsResult> contentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.d("Create file having", "error");
                showToast("Connection Failed! Please Retry.");
                return;
            }
            writeBackupContents(result);
        }
    };

    /**
     * A failed open shows a toast; a successful one hands the contents to restoreFromDrive.
     */
    final ResultCallback<DriveApi.DriveContentsResult> restoreContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                showToast("Connection Failed! Please Retry.");
                return;
            }
            restoreFromDrive(result);
        }
    };

    /**
     * Copies the database file into the Drive contents in 1024-byte chunks. backingUp then decides
     * whether to commit over the existing file or create a new file in the Drive root.
     */
    public void writeBackupContents(DriveApi.DriveContentsResult result){
        BufferedInputStream inBuff = null;
        try {
            byte[] buffer = new byte[1024];
            DriveContents driveContents = result.getDriveContents();
            OutputStream outputStream = driveContents.getOutputStream();
            BufferedOutputStream backupStream = new BufferedOutputStream(outputStream);
            FileInputStream fileInputStream = new FileInputStream(getDatabaseFile());
            inBuff = new BufferedInputStream(fileInputStream);
            // Runs on the main thread that delivered the contents callback, so it copies unpaced.
            while(true){
                int count = inBuff.read(buffer);
                if(count<=0)
                    break;
                backupStream.write(buffer, 0, count);
            }
            backupStream.flush();
            inBuff.close();
            backupStream.close();

            // The commit is sent after the local streams are closed. Success is reported, and the
            // dialog dismissed, only from its callback. New contents become a file with the backup's
            // title, which a restore searches for.
            PendingResult<? extends Result> committed = backingUp
                    ? driveContents.commit(mGoogleApiClient, null)
                    : Drive.DriveApi.getRootFolder(mGoogleApiClient).createFile(mGoogleApiClient, new MetadataChangeSet.Builder()
                            .setTitle(TorlavexConstants.GOOGLE_DRIVE_DBFILE_NAME)
                            .setMimeType(HelperFunctions.getDBMimeType()).build(), driveContents);
            committed.setResultCallback(new ResultCallback<Result>(){

                        @Override
                        public void onResult(Result result) {
                            if (!result.getStatus().isSuccess()) {
                                showToast("Backup Failed");
                                return;
                            }
                            // The time is stored before the summaries are refreshed, so the backup
                            // preference shows the new time.
                            HelperFunctions.setLastBackupTime(getActivity(), System.currentTimeMillis());
                            updatePreferenceSummaries();
                            dismissProgress();
                            showToast("Backup Successful");
                        }
                    });
        } catch (FileNotFoundException e) {
            // Reached when the database file cannot be opened; the contents are discarded so
            // nothing is committed.
            e.printStackTrace();
            showToast("Backup Failed");
            result.getDriveContents().discard(mGoogleApiClient);
        } catch (IOException e) {
            // A read or write error discards the contents as well, then closes the input stream.
            e.printStackTrace();
            showToast("Backup Failed");
            result.getDriveContents().discard(mGoogleApiClient);
            try {
                inBuff.close();
            } catch (IOException closing) {
                closing.printStackTrace();
            }
        }
    }

    public void connectDrive(){
        // Three states: no client means a saved account is needed, then a client is built and
        // connected on a worker thread. An existing client that is neither connected nor
        // connecting is connected again. Otherwise nothing happens.
        if(!HelperFunctions.haveNetworkConnection(getActivity())){
            showToast("Please connect to internet and retry");
            return;
        }
        else if(mGoogleApiClient==null) {
            if(accountName==null || accountName.isEmpty()) {
                pickAccount();
                return;
            }
            buildApiClient(accountName);
            showProgress("Please wait while connecting...");
            new Thread(new Runnable() {
                @Override
                public void run(){
                    mGoogleApiClient.connect();
                }
            }).start();
            return;
        }
        else if(!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            showProgress("Please wait while connecting...");
            new Thread(new Runnable(){
                @Override
                public void run(){
                    mGoogleApiClient.connect();
                }
            }).start();
        }
    }

    /**
     * If fetchClistsCount reports zero, a toast is shown and nothing is written. With a known
     * driveId the existing file is opened write-only and overwritten; otherwise new contents are
     * requested and become a new file. Both paths report to contentsCallback.
     */
    public void startBackup(View v){
        if (database.fetchClistsCount() == 0) {
            showToast("Nothing to backup");
        } else {
            if(driveId!=null) {
                backingUp = true;
                driveFile = Drive.DriveApi.getFile(mGoogleApiClient, driveId);
                driveFile.open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, null).setResultCallback(contentsCallback);
                Log.d("BackupAndRestore", "DriveID: " + driveFile.getDriveId().toString());
                Log.d("BackupAndRestore", "FileID: " + driveId);
            }
            else {
                backingUp = false;
                Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(contentsCallback);
            }


        }
    }

    /**
     * Needs a non-null client; onPreferenceTreeClick checks for one before calling here.
     */
    public void queryBackupFile(){
        // Without a connection, connect() is called and this request is dropped, so the user must
        // click again.
        if(!mGoogleApiClient.isConnected()){
            mGoogleApiClient.connect();
            return;
        }
        Query checklistmetaquery = new Query.Builder()
                .addFilter(Filters.eq(
                        SearchableField.TITLE,
                        TorlavexConstants.GOOGLE_DRIVE_DBFILE_NAME
                ))
                .build();

        // Cleared before every query so that a failed or empty search never reuses an earlier id.
        // On a failed query the callback shows a toast and returns, this stays null and nothing is
        // opened.
        driveId=null;

        Drive.DriveApi.getRootFolder(mGoogleApiClient).queryChildren(mGoogleApiClient, checklistmetaquery).setResultCallback(
                new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                if (!metadataBufferResult.getStatus().isSuccess()) {
                    showToast("Connection Failed! Please Retry.");
                    return;
                }

                MetadataBuffer checklistmetabuffer = metadataBufferResult.getMetadataBuffer();

                // If several files share the title, the first one in the buffer is used.
                if (checklistmetabuffer.getCount() > 0) {
                    driveId = checklistmetabuffer.get(0).getDriveId();
                    Log.d("driveId", "DriveID: " + driveId.encodeToString());
                } else {
                    Log.d("driveId", "driveId is null");
                }
                // The buffer is released after the id has been copied out and before any branch
                // starts further Drive calls.
                checklistmetabuffer.release();
                // Mode 1 backs up whether or not a file was found. Any other mode restores only
                // when a match exists, and says so otherwise.
                if(mode == 1){
                    startBackup(null);
                }
                else if (driveId != null) {
                    Drive.DriveApi.getFile(mGoogleApiClient, driveId)
                            .open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null)
                            .setResultCallback(restoreContentsCallback);
                }
                else {
                    showToast("No backup found");
                }
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        dismissProgress();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("Backup Restore Activity", "GoogleApiClient connection suspended");
        dismissProgress();
    }

    /**
     * The same path is the source for a backup and the target of a restore, and comes from the
     * context's database directory with the name SqlDbManager.DB_NAME.
     */
    private File getDatabaseFile(){
        File backupFile = getActivity().getDatabasePath(SqlDbManager.DB_NAME);
        return backupFile;
    }

}
