/*
 * Welcome screen that links a Google account to Drive, then offers to restore the database from a
 * backup file or to upload a new one. onCreate reads a stored account and calls connectDrive,
 * which opens the account picker, or builds a client and connects it on a helper thread. The
 * client reports back to this activity: onConnected goes to checkPreviousData, and
 * onConnectionFailed starts a resolution whose answer comes back through onActivityResult. The
 * fields apiClient, accountName, the static restoreId and progressDialog are shared across these
 * steps. The screen's text and buttons are rewritten in place for the restore, backup and done
 * states, and the sign-in button gets a new click listener each time.
 */
package torlavex.checklist.welcome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.plus.Plus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import torlavex.checklist.R;
import torlavex.checklist.database.DBLogger;
import torlavex.checklist.database.SqlDbManager;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;

/**
 * Welcome-screen activity that picks a Google account, connects the Drive client, then offers to
 * restore a backup or to make one. It implements the client's connection callbacks and passes
 * itself to the client builder, so it receives its own client callbacks.
 */
public class SignInAndRestore extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * A new dialog is created only when none is showing, and an existing dialog keeps its first
	 * message.
	 */
	ProgressDialog progressDialog = null;
	public boolean linkInProgress;
	DBLogger dbHelper;
	/**
	 * Null means no client has been built; connectDrive builds one and onConnectionFailed clears
	 * it for an invalid account.
	 */
	GoogleApiClient apiClient = null;
	String accountName;
	public DriveFile driveFile = null;
	Handler handler = new Handler();
	int retryCount = 0, errorCount = 0;
	/**
	 * Static, so a found backup id outlives this activity instance; findBackup clears it,
	 * showRestorePrompt branches on it and restoreData opens it.
	 */
	static DriveId restoreId = null;
	/**
	 * Set only when onCreate finds a stored account; otherwise showBackupPrompt falls back to its
	 * default text.
	 */
	String backupMessage;
	private Dialog confirmDialog;
	
	/**
	 * Both callbacks hold this activity, so they can drive its UI and client when results arrive.
	 */
	final ResultCallback backupContentsCallback = new BackupContentsCallback(this);
	final ResultCallback failedCallback = new FailedCallback(this);
	
	/**
	 * Builds the Drive/Plus API client, bound to the given account if one is set.
	 * @param accountName
	 */
	private void buildClient(String accountName)
	{
		// A null or empty name builds the same client but without setAccountName, so no account is
		// fixed on it.
		if(accountName==null || accountName.isEmpty())
		{
			apiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(Drive.API).addScope(Drive.SCOPE_FILE).addScope(Drive.SCOPE_APPFOLDER)
					.addApi(Plus.API, Plus.PlusOptions.builder().build())
					.addScope(Plus.SCOPE_PLUS_LOGIN)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}
		else
		{
			apiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(Drive.API).addScope(Drive.SCOPE_FILE).addScope(Drive.SCOPE_APPFOLDER)
				.addApi(Plus.API, Plus.PlusOptions.builder().build())
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).setAccountName(accountName).build();
		}
	}
		
	private void showToast(String msg)
	{
		// Null or empty messages are dropped, so an exception with no message in onConnected shows
		// no toast.
		if(msg!=null && msg.isEmpty()==false)
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
	}
	
	final void showProgress(String msg)
	{
		if(progressDialog==null || progressDialog.isShowing() == false){
			progressDialog=ProgressDialog.show(this,null,msg,false,false);
		}
	}
	
	
	final void findBackup()
	{
		// The search runs on TorlavexConstants.GOOGLE_DRIVE_DBFILE_NAME, and FindBackupCallback handles the
		// matches. restoreId is reset first so an earlier match is never reused.
		Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, TorlavexConstants.GOOGLE_DRIVE_DBFILE_NAME)).build();
		restoreId = null;
		// Only the root folder's direct children are searched, so a backup in a subfolder is not
		// found.
		Drive.DriveApi.getRootFolder(apiClient).queryChildren(apiClient, query).setResultCallback(new FindBackupCallback(this));
	}

	final void showBackupDone()
	{
		TextView textView=(TextView)this.findViewById(R.id.signInHdr);
		textView.setText("Done");
		textView = (TextView) this.findViewById(R.id.signInMsg);
		textView.setVisibility(View.GONE);
		ImageView imageView = (ImageView)this.findViewById(R.id.doneImg);
		imageView.setVisibility(View.VISIBLE);
		Button signInBtn = (Button)this.findViewById(R.id.signInButton);
		signInBtn.setVisibility(View.GONE);	
		Button signInCancelBtn = (Button)this.findViewById(R.id.signInCancelButton);
		signInCancelBtn.setVisibility(View.GONE);
		// Both buttons are hidden first, so the done view has no actions until ShowDoneThread
		// runs.
		new ShowDoneThread(this).start();

	}
	
	final File getDatabaseFile(){
		// The app's own database path for SqlDbManager.DB_NAME, which writeBackup reads as the
		// backup source.
		return getDatabasePath(SqlDbManager.DB_NAME);
	}
	
	final void hideProgress()
	{
		if(progressDialog!=null){
			// showProgress creates its dialogs non-cancelable, so the flag is flipped before
			// cancel; the reference is kept, and showProgress replaces it once it no longer shows.
			progressDialog.setCancelable(true);
			progressDialog.cancel();
		}
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener#onConnectionFailed(com.google.android.gms.common.ConnectionResult)
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		hideProgress();
		// An invalid account with no resolution clears both accountName and apiClient, so
		// connectDrive then takes its account-picker path. Other errors show the platform error
		// dialog with request code 0, which onActivityResult passes to super.
		if(!result.hasResolution()){
			if(result.getErrorCode()==ConnectionResult.INVALID_ACCOUNT){
				accountName = null;
				apiClient=null;
				connectDrive();
			}
			else
			{
				GoogleApiAvailability.getInstance().getErrorDialog(this,result.getErrorCode(),0).show();
			}
		}
		else
		{
			try {
				// The resolution answers with request code 1, and that case in onActivityResult
				// hides this dialog.
				showProgress("Checking your settings...");
				result.startResolutionForResult(this, 1);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
				hideProgress();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnected(android.os.Bundle)
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Any exception from checkPreviousData is caught here, so it cannot escape the client's
		// callback.
		try{
			hideProgress();
			checkPreviousData();
		} catch(Exception ex){
			ex.printStackTrace();
			showToast(ex.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnectionSuspended(int)
	 */
	@Override
	public void onConnectionSuspended(int cause) {
	}

	public void readRestoreContents(DriveApi.DriveContentsResult result) {
		DriveContents content = result.getDriveContents();
		// The contents are read on a separate thread, not in the result callback.
		new ReadBackupThread(this, content).start();
	}
	//END READ BACKUP

	public void writeBackup(DriveApi.DriveContentsResult result) 
	{
		BufferedInputStream inBuff = null;
		try{
			// Copies the database file in 1024-byte chunks, unpaced, since the contents callback
			// runs it on the main thread.
			byte [] buffer = new byte[1024];
			DriveContents driveContent = result.getDriveContents();
			BufferedOutputStream buffOS =  new BufferedOutputStream(driveContent.getOutputStream());
			FileInputStream fis = new FileInputStream(getDatabaseFile());
			inBuff = new BufferedInputStream(fis);
			int read = 0;
			// The loop stops at end of stream, when read returns -1.
			while( (read = inBuff.read(buffer))>0){
				buffOS.write(buffer, 0, read);
			}
			buffOS.flush();
			inBuff.close();
			buffOS.close();
			// The contents are handed back to the client only after the local streams are flushed
			// and closed, as a new file with the backup's title, which a restore searches for.
			Drive.DriveApi.getRootFolder(apiClient).createFile(apiClient, new MetadataChangeSet.Builder()
					.setTitle(TorlavexConstants.GOOGLE_DRIVE_DBFILE_NAME)
					.setMimeType(HelperFunctions.getDBMimeType()).build(), driveContent)
					.setResultCallback(new WriteBackupCallback(this));
		} catch (FileNotFoundException e) {
			// The fetched Drive contents are discarded so no upload is left pending when the local
			// file is missing.
			e.printStackTrace();
			showToast("Backup Failed");
			result.getDriveContents().discard(apiClient);
		} catch (IOException e) {
			e.printStackTrace();
			showToast("Backup Failed");
			result.getDriveContents().discard(apiClient);
			try {
				inBuff.close();
			} catch (IOException closing) {
				closing.printStackTrace();
			}
		}

	} // End backup

	public void pickAccount()
	{
		// Offers only Google accounts, and prompts even if one is already chosen; the answer
		// arrives as request code 3.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,new String[]{"com.google"}, true, null, null, null, null);
		startActivityForResult(intent, 3);
	}
	
	public void connectDrive(){
		// Without a network nothing changes; the user only gets a toast and must retry.
		if(HelperFunctions.haveNetworkConnection(getApplicationContext())==false)
		{
			showToast("Please connect to internet and retry");
			return;
		}
		
		// There are three cases. With no client and no account, the account picker opens. With no
		// client but an account, the client is built and connected on a thread. With a client
		// that is neither connected nor connecting, it reconnects on a thread. Otherwise nothing
		// happens.
		if(apiClient == null)
		{
			if(accountName==null || accountName.isEmpty()){
				pickAccount();
			}
			else{
				buildClient(accountName);
				showProgress("Please wait while connecting...");
				new ConnectThread(this).start();
			}
		}
		else if(apiClient.isConnected() == false && apiClient.isConnecting() ==false)
		{
			showProgress("Please wait while connecting...");
			new ReconnectThread(this).start();
		}
	}

	public void checkPreviousData()
	{
		// A client that is not yet connected is connected here; once it connects, onConnected
		// calls this method again, and the second pass takes the sync branch.
		if(!apiClient.isConnected()) {
			showProgress("Please wait while connecting...");
			apiClient.connect();
		}
		else
		{
			showProgress("Checking previous data...");
			Drive.DriveApi.requestSync(apiClient)
        	.setResultCallback(new CheckDataCallback(this));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent data) 
	{
		switch (requestCode) {
		// Only RESULT_OK acts; a cancelled picker leaves the screen as it is, with no client
		// built.
		case 3:
            if(resultCode==RESULT_OK){
				String account = data.getStringExtra("authAccount");
				HelperFunctions.setAccountEmailId(getApplicationContext(), account);
				showProgress("Please wait while connecting...");
				new AccountResultThread(this, data).start();
			}
            break;
			
		// The chosen account is stored only if non-empty, but connectDrive runs either way and
		// builds a client only when none exists.
		case 2:
			accountName = data.getStringExtra("authAccount");
			if(accountName!=null && !accountName.isEmpty()){
				HelperFunctions.setAccountEmailId(getApplicationContext(), accountName);
			}
			connectDrive();
			break;
			
		case 1:
			hideProgress();
			if(resultCode == RESULT_OK ){
				// The resolution may answer without an intent; the account stays as it was.
				if(data != null)
					accountName = data.getStringExtra("authAccount");
				if(accountName!=null && !accountName.isEmpty()){
					HelperFunctions.setAccountEmailId(getApplicationContext(), accountName);
				}
				// A resolution that left no client skips the data check.
				if(apiClient != null){
					checkPreviousData();
				}
			}
			else if(resultCode == RESULT_CANCELED){
				showToast("Connection to Google Drive denied");
			}
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen.
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		// The dialog shows during setup and is hidden on both branches, whatever the stored
		// account.
		showProgress("Checking previous settings...");
		setContentView(R.layout.activity_sign_in_and_restore);
		dbHelper = new DBLogger(getApplicationContext());
		if(getSupportActionBar()!=null){
			getSupportActionBar().hide();
		}
		accountName = HelperFunctions.getAccountEmailId(getApplicationContext());
		// A stored name must be longer than one character; an empty or one-character name counts
		// as no account, and the screen waits for a sign-in click.
		if(accountName!=null && accountName.length() > 1 ){
			hideProgress();
			connectDrive();
			backupMessage = "You have not backed up your data yet. \n\nClick 'NOW' to backup or do it later by navigating to 'Settings' page.";
		}
		else
		{
			hideProgress();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		ImageView imageView = (ImageView)this.findViewById(R.id.doneImg);
		// The done image is hidden on every resume; only showBackupDone makes it visible.
		imageView.setVisibility(View.GONE);
	}

	/* Asks the user to confirm skipping the sign-in. */
	public void onSignInCancelClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirmation");
		builder.setMessage("Are you sure you want to skip?");
		builder.setPositiveButton("Yes", new SkipYesListener(this))
		.setNegativeButton("No", new SkipNoListener(this));

		confirmDialog = builder.create();
		confirmDialog.show();
	} // End on Click

	public void onSignInClick(View view) 
	{
		// connectDrive is called unless the client exists and is both connected and connecting.
		if(apiClient==null || apiClient.isConnected() == false || apiClient.isConnecting() == false)
		{
			connectDrive();
		}
	} // End OnClick

	@Override
	public void onStart() 
	{
		super.onStart();

	}
	

	void showRestorePrompt()
	{
		// A null id means no backup was found, so the screen goes straight to the done view.
		if(restoreId == null)
		{
			showBackupDone();
		}
		else
		{
			TextView textView=(TextView)this.findViewById(R.id.signInHdr);
			textView.setText("Restore Data");
			textView = (TextView) this.findViewById(R.id.signInMsg);
			textView.setText("Welcome back! \nWe found your data. Click 'Restore' to get it back.\n\n(If you cancel you will not be able to restore later)");
			Button signInCancelBtn = (Button)this.findViewById(R.id.signInCancelButton);
			signInCancelBtn.setVisibility(View.VISIBLE);
			signInCancelBtn.setText("CANCEL");
			Button signInBtn = (Button)this.findViewById(R.id.signInButton);
			signInBtn.setVisibility(View.VISIBLE);	
			signInBtn.setText("RESTORE");
			// The same sign-in button is reused; setOnClickListener replaces its previous
			// listener, so a tap now starts the restore.
			signInBtn.setOnClickListener(new RestoreClickListener(this));
		}
	}

	void showLinkedDone()
	{
		TextView textView=(TextView)this.findViewById(R.id.signInHdr);
		textView.setText("Done");
		textView = (TextView) this.findViewById(R.id.signInMsg);
		textView.setText("Thanks for linking to Google Drive.\n\nNavigate to 'Settings' page to backup your data anytime.");
		Button signInBtn = (Button)this.findViewById(R.id.signInButton);
		signInBtn.setVisibility(View.VISIBLE);	
		signInBtn.setText("GOT IT");
		// The sign-in button is given another listener again, this time to close out the linked
		// state.
		signInBtn.setOnClickListener(new DoneButtonListener(this));
		Button signInCancelBtn = (Button)this.findViewById(R.id.signInCancelButton);
		signInCancelBtn.setVisibility(View.GONE);
	}

	public void showBackupPrompt()
	{
		TextView textView=(TextView)this.findViewById(R.id.signInHdr);
		textView.setText("Backup Data");
		textView = (TextView) this.findViewById(R.id.signInMsg);
		// Uses the message set in onCreate for a returning account, or the generic text otherwise.
		if(backupMessage != null && !backupMessage.isEmpty())
		{
			textView.setText(backupMessage);
		}
		else
		{
			textView.setText("If you wish to backup your data now click 'NOW'.\n\nElse you can can do it later by navigating to 'Settings' page.");
		}
		Button signInBtn = (Button)this.findViewById(R.id.signInButton);
		signInBtn.setVisibility(View.VISIBLE);	
		signInBtn.setText("NOW");
		Button signInCancelBtn = (Button)this.findViewById(R.id.signInCancelButton);
		signInCancelBtn.setVisibility(View.VISIBLE);
		signInCancelBtn.setText("LATER");
		// The sign-in button now starts a backup, and the cancel button shows 'LATER' as its
		// label.
		signInBtn.setOnClickListener(new BackupClickListener(this));
	}

	public void restoreData()
	{
		// Without a connected client, the same failure toast appears. Any exception while
		// opening the file also ends in that toast.
		if(apiClient!=null && apiClient.isConnected() == true)
		{
			try
			{
				// A null restoreId fails here inside the try, so it ends in the same failure
				// toast.
				driveFile = restoreId.asDriveFile();
				// The file opens read-only with no progress listener, and RestoreCallback receives
				// the result.
				driveFile.open(apiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(new RestoreCallback(this));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				showToast("Failed to restore data");
			}
		}
		else
		{
			showToast("Failed to restore data");
		}
	}

	
} // End class
