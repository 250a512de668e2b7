/*
 * Implements the cloud-provider operations on Dropbox through its v2 SDK. getToken runs a PKCE
 * authorization, by dialog or console, and saves the resulting credential to dbcredential.json.
 * Upload, listing, download and delete each first call checkClient, which on first use reads that
 * file when Dropbox is enabled and hands it to init to refresh the token and build the client.
 * uploadFile sends a file, gets a shared link for it and, depending on the path, records rewritten
 * and shortened links on a layout, a user or the global config. The instance keeps the client,
 * credential, request config and current file name across these calls.
 */
package com.mivivia.utils.cloudproviders;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxPKCEWebAuth;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.TokenAccessType;
import com.dropbox.core.json.JsonReader;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.ListSharedLinksResult;
import com.dropbox.core.v2.sharing.RequestedVisibility;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.sharing.SharedLinkSettings;
import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.panels.dialogs.ProgressWait;
import com.mivivia.sources.User;
import com.mivivia.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;
import java.util.Scanner;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class DropboxUtil extends CloudProviderUtil {

    /**
     * Stays null until init refreshes the credential successfully; downloadFile and deleteFile use
     * it as is, while getFilesList also replaces it with a fresh client on each call.
     */
    private DbxClientV2 client;
    /**
     * Set lazily by getRequestConfig; uploadFile and getFilesList read the field directly, which
     * works because credential only becomes non-null through checkClient, which immediately calls
     * init, and init calls getRequestConfig.
     */
    private DbxRequestConfig sDbxRequestConfig;
    private DbxCredential credential;
    /**
     * Kept so the progress callback, which only receives byte counts, can name the file being
     * uploaded.
     */
    private String currentFilename;

    @Override
    public void uploadFile(File file, String path, String fileName, Layout l, User user) {
        // If Dropbox is disabled or no credential file exists, credential stays null and the
        // method returns without uploading anything.
        checkClient();
        currentFilename = fileName;
        String blobUrl;
        // The path is joined by plain concatenation, so path must end with a slash: "/iptv/" +
        // "list.m3u" gives "/iptv/list.m3u".
        String dropboxPath = path + fileName;
        if (credential != null) {
            // A new client is built from the current credential on every upload, replacing the
            // one created in init.
            client = new DbxClientV2(sDbxRequestConfig, credential);
            try (InputStream in = Files.newInputStream(file.toPath())) {
                // The SDK reports bytes written so far; the total comes from the local file so
                // printProgress can turn the pair into a percentage.
                IOUtil.ProgressListener progressListener = bytesWritten -> printProgress(bytesWritten, file.length());
                // OVERWRITE replaces any file already at the path, and the upload carries the
                // local file's modification time.
                client.files().uploadBuilder(dropboxPath)
                        .withMode(WriteMode.OVERWRITE)
                        .withClientModified(new Date(file.lastModified()))
                        .uploadAndFinish(in, progressListener);
                // An existing direct link for the path is reused, so repeated uploads keep the
                // same URL; a public link is created only when none exists.
                ListSharedLinksResult result = client.sharing().listSharedLinksBuilder()
                        .withPath(dropboxPath)
                        .withDirectOnly(true)
                        .start();
                if (result.getLinks().isEmpty()) {
                    SharedLinkMetadata slm = client.sharing().createSharedLinkWithSettings(dropboxPath, SharedLinkSettings.newBuilder()
                            .withRequestedVisibility(RequestedVisibility.PUBLIC).build());

                    blobUrl = slm.getUrl();
                } else {
                    blobUrl = result.getLinks().get(0).getUrl();
                }
                // Stored links replace the shared link's last character with "1"
                if (l != null) {
                    // With a layout, any path containing ".m3u" (which also matches ".m3u8") is
                    // treated as the playlist and is checked before the EPG names, so it wins if
                    // an EPG name contains it too. EPG names must equal the layout's cloud folder
                    // plus EPG file name, ignoring case.
                    if (dropboxPath.contains(".m3u")) {
                        // Without a user the links belong to the layout itself; with one they are
                        // stored on the user for this layout. In both cases the matching database
                        // record is updated so the new links persist.
                        if (user == null) {
                            l.setM3ULink(blobUrl.substring(0, blobUrl.length() - 1) + 1);
                            // Shortening reads the link back after it is set, so the short link is
                            // built from the rewritten URL.
                            l.setTinyURLM3ULink(Utils.shortener(l.getM3ULink()));
                            IPTVBoss.getDatabase().updateLayout(l);
                        } else {
                            user.setM3uLink(l, blobUrl.substring(0, blobUrl.length() - 1) + 1);
                            user.setTinyM3uLink(l, Utils.shortener(user.getM3uLink(l)));
                            IPTVBoss.getDatabase().updateUser(user);
                        }
                        // Console messages are printed only in headless mode; with the GUI nothing
                        // is printed here.
                        if (!IPTVBoss.isUsingGUI()) {
                            System.out.println("    Uploading M3U to Dropbox.");
                        }
                    } else if (dropboxPath.equalsIgnoreCase(l.getCloudFolder() + l.getEpgFileName())) {
                        l.setEPGLink(blobUrl.substring(0, blobUrl.length() - 1) + 1);
                        l.setTinyURLEPGLink(Utils.shortener(l.getEPGLink()));
                        IPTVBoss.getDatabase().updateLayout(l);
                        if (!IPTVBoss.isUsingGUI()) {
                            System.out.println("    Uploading EPG to Dropbox.");
                        }
                    } else if (dropboxPath.equalsIgnoreCase(l.getCloudFolder() + l.getEpgFileName() + ".gz")) {
                        l.setEPGGZLink(blobUrl.substring(0, blobUrl.length() - 1) + 1);
                        l.setTinyURLEPGGZLink(Utils.shortener(l.getEPGGZLink()));
                        IPTVBoss.getDatabase().updateLayout(l);
                        if (!IPTVBoss.isUsingGUI()) {
                            System.out.println("    Uploading Zipped EPG to Dropbox.");
                        }
                    }
                } else {
                    // Without a layout the universal EPG links go into the global config; unlike
                    // the layout branches, this method writes nothing to the database for them.
                    if (dropboxPath.equalsIgnoreCase(IPTVBoss.getConfig().getCloudFolder() + IPTVBoss.getConfig().getEpgFileName())) {
                        IPTVBoss.getConfig().setEpgLink(blobUrl.substring(0, blobUrl.length() - 1) + 1);
                        IPTVBoss.getConfig().setTinyURLEPGLink(Utils.shortener(IPTVBoss.getConfig().getEpgLink()));
                        if (!IPTVBoss.isUsingGUI()) {
                            System.out.println("    Uploading Universal EPG to Dropbox.");
                        }
                    } else if (dropboxPath.equalsIgnoreCase(IPTVBoss.getConfig().getCloudFolder() + IPTVBoss.getConfig().getEpgFileName() + ".gz")) {
                        IPTVBoss.getConfig().setEpgGZLink(blobUrl.substring(0, blobUrl.length() - 1) + 1);
                        IPTVBoss.getConfig().setTinyURLEPGGZLink(Utils.shortener(IPTVBoss.getConfig().getEpgGZLink()));
                        if (!IPTVBoss.isUsingGUI()) {
                            System.out.println("    Uploading Universal Zipped EPG to Dropbox.");
                        }
                    } else if (dropboxPath.equalsIgnoreCase(IPTVBoss.getConfig().getCloudFolder() + "db/IPTVBossBackup.zip")) {
                        if (!IPTVBoss.isUsingGUI()) {
                            System.out.println("    Uploading Database Backup to Dropbox.");
                        }
                    }
                }
            } catch (DbxException e) {
                IPTVBoss.getLogger().write("Error uploading to Dropbox: ");
                IPTVBoss.getLogger().write(e);
            } catch (IOException e) {
                IPTVBoss.getLogger().write("Error reading from file \"" + file + "\": ");
                IPTVBoss.getLogger().write(e);
            }
        }
    }

    private void checkClient() {
        // Runs on every call while client is null, so if init's refresh threw, the next operation
        // rereads the file and tries again.
        if (client == null) {
            if (IPTVBoss.getConfig().isDropboxEnabled()) {
                try {
                    // Reads the file getToken writes in the working directory; a missing or
                    // unreadable file leaves credential at its previous value.
                    credential = DbxCredential.Reader.readFromFile(new File("dbcredential.json"));
                } catch (JsonReader.FileLoadException e) {
                    IPTVBoss.getLogger().write("Dropbox Credential File Not Found. Reauthorize dropbox in settings");
                }
                if (credential != null) {
                    // init rebuilds the credential and refreshes it before creating the client.
                    init(credential);
                }
            }
        }
    }

    @Override
    public ArrayList<String> getFilesList(String path) {
        checkClient();
        ArrayList<String> filesList = new ArrayList<>();
        if (credential != null) {
            client = new DbxClientV2(sDbxRequestConfig, credential);
            try {
                // listFolder lists a single folder level by default, not its subfolders.
                ListFolderResult result = client.files().listFolder(path);
                // Results arrive in pages; each page's cursor fetches the next one until
                // getHasMore is false. Paths are collected lower-cased, so anything compared
                // against them must be lower-case too.
                while (true) {
                    for (Metadata metadata : result.getEntries()) {
                        filesList.add(metadata.getPathLower());
                    }

                    if (!result.getHasMore()) {
                        break;
                    }

                    result = client.files().listFolderContinue(result.getCursor());
                }
            } catch (DbxException e) {
                IPTVBoss.getLogger().write("Error getting file list from Dropbox:");
                IPTVBoss.getLogger().write(e);
            }
        }
        // Empty when there is no credential or the first request fails.
        return filesList;
    }

    @Override
    public boolean downloadFile(String location, String outputLoc) {
        checkClient();
        // Unlike upload and listing, this uses the shared client and fails when it is missing,
        // which happens when no credential was found or init's refresh threw.
        if (client == null) {
            IPTVBoss.getLogger().write("Error downloading file from Dropbox: no client available");
            return false;
        }
        try {
            DbxDownloader<FileMetadata> downloader = client.files().download(location);
            // The output file is opened only after the download request succeeds and is
            // overwritten if it exists; try-with-resources closes it before true is returned.
            try (FileOutputStream out = new FileOutputStream(outputLoc)) {
                downloader.download(out);
            }
            return true;
        } catch (DbxException | IOException e) {
            IPTVBoss.getLogger().write("Error downloading file from Dropbox:");
            IPTVBoss.getLogger().write(e);
        }
        return false;
    }

    @Override
    public void deleteFile(String location) {
        checkClient();
        if (client == null) {
            IPTVBoss.getLogger().write("Error deleting file from Dropbox: no client available");
            return;
        }
        try {
            // Takes the full Dropbox path; failures such as a missing file are logged, and the
            // caller is told nothing.
            client.files().deleteV2(location);
        } catch (DbxException e) {
            IPTVBoss.getLogger().write("Error deleting file from Dropbox:");
            IPTVBoss.getLogger().write(e);
        }
    }

    /**
     * The percentage is computed in floating point and truncated: 512 of 2048 bytes gives 25. 0 of
     * 0 bytes gives NaN, which casts to 0. With no active progress dialog the update is dropped.
     */
    private void printProgress(long uploaded, long size) {
        if (IPTVBoss.getProgressWaitHandler().inProgress()) {
            IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Uploading \"" + currentFilename + "\" to Dropbox: " + ((int) (100 * ((double) uploaded / size))));
        }
    }

    /**
     * The copy keeps the access token, refresh token and app key, with an expiry of -1 and no
     * secret. refresh then gets a new access token from the refresh token, so an old saved access
     * token is replaced.
     */
    public void init(DbxCredential credent) {
        credential = new DbxCredential(credent.getAccessToken(), -1L, credent.getRefreshToken(),
                credent.getAppKey());
        try {
            credential.refresh(getRequestConfig());
            // An existing client is kept; uploadFile and getFilesList still pick up the refreshed
            // credential because they build their own client from it.
            if (client == null) {
                client = new DbxClientV2(getRequestConfig(), credential);
            }
        } catch (DbxException e) {
            IPTVBoss.getLogger().write(e);
        }
    }

    /**
     * Built once with the identifier "IPTVBoss" and shared by init and, through the field, by the
     * clients built in uploadFile and getFilesList.
     */
    public DbxRequestConfig getRequestConfig() {
        if (sDbxRequestConfig == null) {
            sDbxRequestConfig = DbxRequestConfig.newBuilder("IPTVBoss").build();
        }
        return sDbxRequestConfig;
    }

    @Override
    public void getToken(String appKey, String appSecret, StackPane panel) {
        // The key and secret are written as JSON only so DbxAppInfo.Reader can parse them. They
        // are inserted as they are, so a value containing a quote gives JSON the reader rejects,
        // and the method logs and returns.
        File appInfoFile = new File("dropboxApp.json");
        try {
            FileOutputStream fos = new FileOutputStream(appInfoFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
            PrintWriter writer = new PrintWriter(outputStreamWriter);
            writer.write("{\"key\":\"" + appKey + "\",\"secret\":\"" + appSecret + "\"}");
            // Closing the outermost writer first flushes the buffered text to the file.
            writer.close();
            outputStreamWriter.close();
            bos.close();
            fos.close();
        } catch (IOException e) {
            IPTVBoss.getLogger().write(e);
        }

        DbxAppInfo appInfo;

        String argAuthFileOutput = "dbcredential.json";

        try {
            appInfo = DbxAppInfo.Reader.readFromFile(appInfoFile);
        } catch (JsonReader.FileLoadException e) {
            IPTVBoss.getLogger().write("Error reading <app-info-file>: ");
            IPTVBoss.getLogger().write(e);
            return;
        }

        if (appInfo != null) {
            // A separate request config used only for this authorization exchange, not the one
            // from getRequestConfig.
            DbxRequestConfig requestConfig = new DbxRequestConfig("examples-authorize");

            // PKCE needs only the app key, so the web auth gets no secret. The same pkceWebAuth
            // must later finish the code, because it holds the verifier that authorize generates.
            DbxAppInfo appInfoWithoutSecret = new DbxAppInfo(appInfo.getKey());
            DbxPKCEWebAuth pkceWebAuth = new DbxPKCEWebAuth(requestConfig, appInfoWithoutSecret);

            // With no redirect, Dropbox shows a code for the user to paste back; OFFLINE access
            // returns a refresh token, which init later uses to refresh.
            DbxWebAuth.Request webAuthRequest = DbxWebAuth.newRequestBuilder()
                    .withNoRedirect()
                    .withTokenAccessType(TokenAccessType.OFFLINE)
                    .build();

            String authorizeUrl = pkceWebAuth.authorize(webAuthRequest);
            // The temporary app-info file is deleted once the URL exists; the key and secret
            // remain in appInfo for the saved credential.
            appInfoFile.delete();
            if (IPTVBoss.isUsingGUI()) {
                Dialog<String> dialog = new Dialog<>();
                dialog.setTitle("Dropbox Authorization");
                Text text1 = new Text("1. Go to ");
                Hyperlink link = new Hyperlink();
                link.setText(authorizeUrl);
                link.setOnAction(e -> {
                    try {
                        Utils.openWebpage(new URL(authorizeUrl));
                    } catch (MalformedURLException e1) {
                    }
                });
                Text text2 = new Text("2. Click \"Allow\" (you might have to log in first).");
                Text text3 = new Text("3. Copy the authorization code.");
                HBox linktext = new HBox(text1, link);
                VBox textPart = new VBox(linktext, text2, text3);

                Text text4 = new Text("Enter the authorization code here:");
                TextField codeField = new TextField();

                HBox codeBox = new HBox(text4, codeField);
                codeField.setMinWidth(300);
                codeBox.setSpacing(15);
                VBox content = new VBox(textPart, codeBox);
                content.setSpacing(25);
                dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
                dialog.getDialogPane().setContent(content);
                // OK returns the typed text; Cancel or closing returns null, which showAndWait
                // turns into an empty Optional, so no exchange runs.
                dialog.setResultConverter(dialogButton -> {
                    if (dialogButton == ButtonType.OK) {
                        return codeField.getText();
                    }
                    return null;
                });
                Optional<String> result = dialog.showAndWait();
                if (result.isPresent()) {
                    // The token exchange is wrapped in a Runnable and handed to ProgressWait along
                    // with the panel, instead of running inline after the dialog closes.
                    Runnable runnable = () -> {
                        String code = result.get();
                        // The empty check runs before trim, so an entry of only spaces passes it
                        // and is trimmed to an empty code before the exchange.
                        if (!code.equalsIgnoreCase("")) {
                            code = code.trim();
                            try {
                                DbxAuthFinish authFinish = pkceWebAuth.finishFromCode(code);
                                // The saved credential includes the secret, and dbcredential.json
                                // is the file checkClient reads on the next operation.
                                DbxCredential credential = new DbxCredential(authFinish.getAccessToken(),
                                        authFinish.getExpiresAt(),
                                        authFinish.getRefreshToken(),
                                        appInfo.getKey(),
                                        appInfo.getSecret());

                                File output = new File(argAuthFileOutput);
                                try {
                                    // If writing the file fails, the credential goes to standard
                                    // error instead.
                                    DbxCredential.Writer.writeToFile(credential, output);
                                    IPTVBoss.getLogger().write("Saved authorization information to \"" + output.getCanonicalPath() + "\".");
                                } catch (IOException ex) {
                                    IPTVBoss.getLogger().write("Error saving to <auth-file-out>: " + ex.getMessage());
                                    IPTVBoss.getLogger().write("Dumping to stderr instead:");
                                    DbxCredential.Writer.writeToStream(credential, System.err);
                                }
                            } catch (DbxException | IOException e) {
                                IPTVBoss.getErrorHandler().handleError("Dropbox Error", "A Dropbox Error Occurred", e);
                            }
                        }
                    };
                    new ProgressWait(panel, runnable, "Getting Access Token", "Error getting access token");
                }
            } else {
                // In headless mode one line is read from the shared console scanner; the steps
                // match the GUI branch but run inline.
                Scanner s = IPTVBoss.getConsole();
                System.out.println("1 Go to the following web address:");
                System.out.println(authorizeUrl);
                System.out.println("2. Click \"Allow\" (you might have to log in first).");
                System.out.println("3. Copy the authorization code.");
                System.out.println("Enter the authorization code here:");
                String code = s.nextLine();
                if (!code.equalsIgnoreCase("")) {
                    code = code.trim();
                    try {
                        DbxAuthFinish authFinish = pkceWebAuth.finishFromCode(code);
                        DbxCredential credential = new DbxCredential(authFinish.getAccessToken(),
                                authFinish.getExpiresAt(),
                                authFinish.getRefreshToken(),
                                appInfo.getKey(),
                                appInfo.getSecret());

                        File output = new File(argAuthFileOutput);
                        try {
                            DbxCredential.Writer.writeToFile(credential, output);
                            IPTVBoss.getLogger().write("Saved authorization information to \"" + output.getCanonicalPath() + "\".");
                        } catch (IOException ex) {
                            IPTVBoss.getLogger().write("Error saving to <auth-file-out>: " + ex.getMessage());
                            IPTVBoss.getLogger().write("Dumping to stderr instead:");
                            DbxCredential.Writer.writeToStream(credential, System.err);
                        }
                    } catch (DbxException | IOException e) {
                        IPTVBoss.getErrorHandler().handleError("Dropbox Error", "A Dropbox Error Occurred", e);
                    }
                }
            }
        }
    }
}
