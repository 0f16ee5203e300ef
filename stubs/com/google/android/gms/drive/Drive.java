/*
 * Stand-in for the Play services Drive API (stubs/, see README): a small Drive server on this
 * machine. Each account's files live in a folder of their own under the folder that the system
 * property "drive.standin.dir" names (by default drive-standin in the temporary folder); a file
 * is its content, with its title beside it in "<id>.title".
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public class Drive {

    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    // The folder that holds the signed-in account's files
    static File accountFolder(GoogleApiClient client) {
        File root = new File(System.getProperty("drive.standin.dir",
                new File(System.getProperty("java.io.tmpdir"), "drive-standin").getPath()));
        File folder = new File(root, client.getAccountName());
        folder.mkdirs();
        return folder;
    }
}
