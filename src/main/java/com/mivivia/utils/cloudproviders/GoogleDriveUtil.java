/*
 * Uploads, lists, downloads and trashes files in a user's Google Drive under an "IPTVBoss App"
 * folder tree, and gets the OAuth token through the device authorization flow. getToken polls the
 * token endpoint, and storeToken saves each successful reply to gdcredentials.json, which the
 * constructor reads back into tokenJson. getDriveService builds a Drive client from that JSON and
 * caches it. Paths are resolved by getFolderId, which finds or creates one folder per path
 * segment. After an upload, the file's public download link is written to a layout, a user or the
 * global config. downloadFile and deleteFile look names up in the list saved by the latest
 * getFilesList call, so that call must come first.
 */
package com.mivivia.utils.cloudproviders;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.sources.User;
import com.mivivia.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoogleDriveUtil extends CloudProviderUtil {
	/**
	 * Shared by the credential builder and the Drive client builder.
	 */
	private final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
	/**
	 * Cached client; null until getDriveService first runs, and null again after storeToken saves
	 * a new token.
	 */
	private Drive driveService;
	/**
	 * Name of the upload in progress, read by UploadProgressListener to label its progress
	 * messages.
	 */
	private String currentFilename;
	/**
	 * Raw token JSON, either read from gdcredentials.json or the latest reply from the token
	 * endpoint while getToken polls.
	 */
	private String tokenJson;
	/**
	 * Snapshot taken by the latest getFilesList call; it stays null until that method runs, and
	 * downloadFile and deleteFile resolve names against it.
	 */
	private ArrayList<File> currentFileList;
	
	/**
	 * The file is looked up in the working directory; without it tokenJson stays null and no
	 * credential can be built until getToken succeeds.
	 */
	public GoogleDriveUtil() {
		java.io.File file = new java.io.File("gdcredentials.json");
		if (file.exists()) {
			tokenJson = readFileAsString("gdcredentials.json");
		}
	}

    /**
     * Decodes the bytes with the platform default charset; on a read error it logs the error and
     * returns an empty string instead of throwing.
     */
    public static String readFileAsString(String file){
        try {
            return new String ( Files.readAllBytes( Paths.get(file) ) );
        }
        catch (IOException e) {
			IPTVBoss.getLogger().write(e);
            return "";
        }
    }
	
	/**
	 * Rebuilds a credential from the stored token JSON. Returns null when no JSON is loaded or it
	 * has no access_token, as after a poll that ended in an error. The refresh token, client
	 * authentication and token server URL let the credential request a new access token once the
	 * stored one expires.
	 */
	public Credential createCredentialWithAccessTokenOnly(NetHttpTransport HTTP_TRANSPORT) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			if (tokenJson == null) {
				return null;
			}
	  		JsonNode rootNode = mapper.readTree(tokenJson);
	  		
			if (rootNode.get("access_token") == null) {
				return null;
			}
	  		TokenResponse tokenResponse = new TokenResponse();
			// JsonNode.toString gives the JSON form, so a text node prints with its quotes, which
			// strip removes. A numeric expires_in prints without quotes and is left unchanged,
			// e.g. 3599 parses to 3599L. Each of expires_in, refresh_token, scope and token_type
			// must be present, because get returns null for a missing field.
			tokenResponse.setAccessToken(StringUtils.strip(rootNode.get("access_token").toString(), "\"")); 
			tokenResponse.setExpiresInSeconds(Long.parseLong(StringUtils.strip(rootNode.get("expires_in").toString(), "\"")));
			tokenResponse.setRefreshToken(StringUtils.strip(rootNode.get("refresh_token").toString(), "\""));
			tokenResponse.setScope(StringUtils.strip(rootNode.get("scope").toString(), "\""));
			tokenResponse.setTokenType(StringUtils.strip(rootNode.get("token_type").toString(), "\""));
						
		    return new Credential.Builder(BearerToken.authorizationHeaderAccessMethod()) 
		        .setTransport(HTTP_TRANSPORT) 
		        .setJsonFactory(JSON_FACTORY) 
		        .setClientAuthentication(new ClientParametersAuthentication(IPTVBoss.getConfig().getDropboxAppKey(), IPTVBoss.getConfig().getDropboxAppSecret())) 
		        .setTokenServerUrl(new GenericUrl("https://oauth2.googleapis.com/token")) 
		        .build() 
		        .setFromTokenResponse(tokenResponse);
		} catch (IOException e) {
			IPTVBoss.getLogger().write(e);
		    // Parse failures are logged and then rethrown unchecked, so callers of getDriveService
		    // see a RuntimeException rather than an IOException.
		    throw new RuntimeException(e);
		} 
	}
	
	public Drive getDriveService() throws IOException, GeneralSecurityException {
		// The service is built once and cached. A later getToken call replaces tokenJson and the
		// credentials file and clears the cached service, so the next call builds it with the
		// new credential.
		if (driveService == null) {

			final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
					
			// A null credential still yields a client, but its requests are then sent without
			// authorization.
			driveService = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, createCredentialWithAccessTokenOnly(HTTP_TRANSPORT))
					.setApplicationName("IPTVBoss")
					.build();

		}
		return driveService;
	}

	@Override
	public void uploadFile(java.io.File localFile, String path, String uploadName, Layout layout, User user) {
		// Stored before any request so the progress listener can name the file.
		currentFilename = uploadName;
		
		// Creates any missing folders along the path, so on success folderId refers to an existing
		// folder.
		String folderId = getFolderId(path);
		// A null id, from no match or from a failed lookup, sends the upload down the create
		// branch.
		String fileId = getFileId(folderId, uploadName);
		File uploadedFile;
        File fileMetadata = new File();
        fileMetadata.setName(uploadName);
        FileContent mediaContent = new FileContent("Application/xml", localFile);
		try {
	        if (fileId == null) { //create
				  fileMetadata.setParents(Collections.singletonList(folderId));
			      Drive.Files.Create request = getDriveService().files().create(fileMetadata, mediaContent);
			      request.getMediaHttpUploader().setProgressListener(new UploadProgressListener());
			      // Uses a resumable upload and asks only for the id, which is all the link
			      // building below needs. The new file then gets read access for anyone with the
			      // link, without being listed in searches, so the download link works without
			      // sign-in.
			      uploadedFile = request.set("uploadType", "resumable").setFields("id").execute();
			      
			      //share the file with anyone
			      getDriveService().permissions().create(uploadedFile.getId(), 
			    		  new Permission().setRole("reader").setType("anyone").setAllowFileDiscovery(false)).execute();  
	        } else { //Update
	          // Updating the existing id replaces the content but keeps the id, so links published
	          // earlier stay valid.
	          Drive.Files.Update request = driveService.files().update(fileId, fileMetadata, mediaContent);
	          request.getMediaHttpUploader().setProgressListener(new UploadProgressListener());
			  uploadedFile = request.set("uploadType", "resumable").setFields("id").execute();
	        }
			  
			// With a layout, the name decides which link is stored. A name containing ".m3u" sets
			// the M3U link on the layout, or on the user when one is given. A name equal to the
			// layout's EPG file name sets the EPG link, and that name plus ".gz" sets the gzipped
			// EPG link. A name matching none of these is uploaded but records nothing.
			if (layout != null) { // Not Universal EPG
				if (uploadName.contains(".m3u")) {
					if (user == null) {
						// The direct-download URL is built from the uploaded file's id, then
						// shortened, and both are saved with the layout.
						layout.setM3ULink("https://drive.google.com/uc?export=download&id=" + uploadedFile.getId() + "&confirm=t");
						layout.setTinyURLM3ULink(Utils.shortener(layout.getM3ULink()));
						IPTVBoss.getDatabase().updateLayout(layout);
					} else {
						// User links are kept per layout and saved through updateUser instead of
						// updateLayout.
						user.setM3uLink(layout, "https://drive.google.com/uc?export=download&id=" + uploadedFile.getId() + "&confirm=t");
						user.setTinyM3uLink(layout, Utils.shortener(user.getM3uLink(layout)));
						IPTVBoss.getDatabase().updateUser(user);
					}
					
					if (!IPTVBoss.isUsingGUI() ) {
						System.out.println("    Uploading M3U to Google Drive.");
					}
					
				} else if (uploadName.equalsIgnoreCase(layout.getEpgFileName()) ) {
					
					layout.setEPGLink("https://drive.google.com/uc?export=download&id=" + uploadedFile.getId() + "&confirm=t");
					layout.setTinyURLEPGLink(Utils.shortener(layout.getEPGLink()));
					IPTVBoss.getDatabase().updateLayout(layout);
					
					if (!IPTVBoss.isUsingGUI() ) {
						System.out.println("    Uploading EPG to Google Drive.");
					}
				} else if (uploadName.equalsIgnoreCase(layout.getEpgFileName() + ".gz") ) {
					layout.setEPGGZLink("https://drive.google.com/uc?export=download&id=" + uploadedFile.getId() + "&confirm=t");
					layout.setTinyURLEPGGZLink(Utils.shortener(layout.getEPGGZLink()));
					IPTVBoss.getDatabase().updateLayout(layout);
					
					if (!IPTVBoss.isUsingGUI() ) {
						System.out.println("    Uploading Zipped EPG to Google Dropbox.");
					}
				};
			} else {
				// Without a layout, the upload is the universal EPG, its gzipped form or the
				// backup archive. The EPG links go to the global config, and the backup records no
				// link.
				if (uploadName.equalsIgnoreCase(IPTVBoss.getConfig().getEpgFileName()) ) {
					IPTVBoss.getConfig().setEpgLink("https://drive.google.com/uc?export=download&id=" + uploadedFile.getId() + "&confirm=t");
					IPTVBoss.getConfig().setTinyURLEPGLink(Utils.shortener(IPTVBoss.getConfig().getEpgLink()));
					if (!IPTVBoss.isUsingGUI() ) {
						System.out.println("    Uploading Univeral EPG to Google Drive.");
					}					
				} else if (uploadName.equalsIgnoreCase(IPTVBoss.getConfig().getEpgFileName() + ".gz")) {
					IPTVBoss.getConfig().setEpgGZLink("https://drive.google.com/uc?export=download&id=" + uploadedFile.getId() + "&confirm=t");
					IPTVBoss.getConfig().setTinyURLEPGGZLink(Utils.shortener(IPTVBoss.getConfig().getEpgGZLink()));
					if (!IPTVBoss.isUsingGUI() ) {
						System.out.println("    Uploading Univeral Zipped EPG to Google Dropbox.");
					}
				} else if (uploadName.equalsIgnoreCase("IPTVBossBackup.zip") ) {
					if (!IPTVBoss.isUsingGUI() ) {
						System.out.println("    Uploading Univeral Zipped EPG to Google Dropbox.");
					}
				};
			}
		} catch (GeneralSecurityException | IOException e) {
			// Failures are only logged, so the caller gets no signal, and the stored links keep
			// their old values.
			IPTVBoss.getLogger().write(e);
		}
	}

	@Override
	public ArrayList<String> getFilesList(String path) {
		// Folders on the path are created if missing, so listing a new path gives an empty list.
		String fileId = getFolderId(path);
		currentFileList = new ArrayList<File>();
		// A failed listing comes back as null and is treated as an empty folder.
		List<File> driveFiles = getDriveFileList(fileId);
		if (driveFiles != null) {
			currentFileList.addAll(driveFiles);
		}
		ArrayList<String> names = new ArrayList<String>();
		// Only names are returned; the ids stay in currentFileList for later lookups.
		for (File gdFile : currentFileList) {
			names.add(gdFile.getName());
		}
		return names;
	}
	
	/**
	 * Lists the non-trashed direct children of the folder, across My Drive and shared drives, and
	 * follows page tokens until none remain. Returns null on any failure, and drops pages already
	 * read.
	 */
	public List<File> getDriveFileList(String fileId) {
		try {
			
		    List<File> files = new ArrayList<>();
		    Drive.Files.List qry = getDriveService().files()
		        .list().setQ("'" + fileId + "' in parents and trashed = false")
		        .setPageSize(1000)
		        .setCorpora("allDrives")
		        .setSupportsTeamDrives(true)
		        .setSupportsAllDrives(true)
		        .setIncludeTeamDriveItems(true)
		        .setIncludeItemsFromAllDrives(true)
		        .setFields("nextPageToken, files(id, name, size, mimeType)");
		    
		    // The loop runs at least once and ends on a null or empty nextPageToken; e.g. 2,500
		    // children take three requests of at most 1,000 each.
		    String npTok = null;
		    do {
		        FileList fileList = qry.execute();
		        if (fileList != null) {
			        files.addAll(fileList.getFiles());
			        npTok = fileList.getNextPageToken();
			        qry.setPageToken(npTok);
		        }
		    } while (npTok != null && npTok.length() > 0);
		    return files;
			
		} catch (IOException | GeneralSecurityException e) {
			IPTVBoss.getLogger().write(e);
		}
		return null;
	}
	
	@Override
	public boolean downloadFile(String path, String outputPath) {
		String fileId = null;
		for (File file : currentFileList) {
			if (file.getName().equals(path)) {
				fileId = file.getId();
			}
		}
		if (fileId == null) {
			return false;
		}
		// The whole file is held in memory before it is written to disk.
		ByteArrayOutputStream gdUebFile = downloadDriveFile(fileId);
		if (gdUebFile == null) {
			return false;
		}
		// Creates the output file, or truncates it if it exists.
		try (OutputStream outputStream = Files.newOutputStream(Paths.get(outputPath))) {
			gdUebFile.writeTo(outputStream);
			return true;
		} catch (IOException e) {
			IPTVBoss.getLogger().write(e);
		}
		return false;
	}
	
	/**
	 * Returns null on failure so the caller can tell a failed download from an empty file.
	 */
	public ByteArrayOutputStream downloadDriveFile(String fileId) {
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			getDriveService().files().get(fileId).executeMediaAndDownloadTo(outputStream);
			return outputStream;
		} catch (IOException | GeneralSecurityException e) {
			IPTVBoss.getLogger().write(e);
		}
		return null;
	}

	/**
	 * Resolves the name the same way downloadFile does, then moves the matching file to the trash
	 * rather than deleting it outright.
	 */
	@Override
	public void deleteFile(String path) {
		String fileId = null;
		for (File file : currentFileList) {
			if (file.getName().equals(path)) {
				fileId = file.getId();
			}
		}
		deleteDriveFile(fileId);
	}
	
	public void deleteDriveFile(String fileId) {
		// Only trashed is set, so the update changes just that field and the file can still be
		// restored from the trash.
		File newContent = new File();
		newContent.setTrashed(true);

		try {
			getDriveService().files().update(fileId, newContent).setSupportsAllDrives(true).setSupportsTeamDrives(true).execute();
		} catch (IOException | GeneralSecurityException e) {
			IPTVBoss.getLogger().write(e);
		}
	}
	
	// Escapes a value for use inside a quoted Drive query string
	private static String escapeQueryValue(String value) {
		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added before each quote would itself be doubled. E.g. it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Returns the id of the first non-trashed file with this exact name in the folder, or null
	 * when none matches or the request fails. A null folder id drops the parent clause, so the
	 * whole drive is searched.
	 */
	private String getFileId(String folderId, String uploadName) {
		try {
			String query = "trashed=false and name='" + escapeQueryValue(uploadName) + "'";
			if (folderId != null) {
				query += "and '" +folderId + "' in parents";
			}
			Drive.Files.List request = getDriveService().files().list().setQ(query);
			request.setFields("files(name, id)");
			FileList fileList = request.execute();
			return (fileList.getFiles().size() == 0) ? null : fileList.getFiles().get(0).getId();
		} catch (GeneralSecurityException | IOException e) {
			IPTVBoss.getLogger().write(e);
			return null;
		}
	}
	
	public String getFolderId(String path) {
		// Leading, repeated or trailing slashes give empty segments, which the loop skips; e.g.
		// "/EPG//daily" walks IPTVBoss App, then EPG, then daily.
		String[] pathParts = path.split("/");
		
		// The app folder is looked up anywhere in the drive; each later segment is looked up
		// inside the folder found or created just before it.
		String folderId = checkNextFolder("IPTVBoss App", null);
		
		for (String pathPart : pathParts) {
			if (!pathPart.isEmpty()) {
				folderId = checkNextFolder(pathPart, folderId);
			}
		}
		
		return folderId;
	}
	
	/**
	 * Returns the id of the first matching folder under the parent, and creates the folder when
	 * none exists. On failure it logs the error and returns an empty string, which getFolderId
	 * passes on as the parent of the next segment.
	 */
	private String checkNextFolder(String pathPart, String folderId) {
		Drive.Files.List request;
		try {
			String query = "mimeType='application/vnd.google-apps.folder' and trashed=false and name='" + escapeQueryValue(pathPart) + "'";
			if (folderId != null) {
				query += "and '" +folderId + "' in parents";
			}
			request = getDriveService().files().list().setQ(query);
			request.setFields("files(name, id)");
			FileList fileList = request.execute();
			return (fileList.getFiles().size() == 0) ? createDriveFolder(pathPart, folderId) : fileList.getFiles().get(0).getId();
		} catch (GeneralSecurityException | IOException e) {
			IPTVBoss.getLogger().write(e);
		}
		return "";
	}
	
	/**
	 * Creates the folder at the drive root when parentId is null, and asks only for the new
	 * folder's id.
	 */
	public String createDriveFolder(String folderName, String parentId) throws IOException, GeneralSecurityException {
		File fileMetadata = new File();
		fileMetadata.setName(folderName);
		if (parentId != null) {
			fileMetadata.setParents(Collections.singletonList(parentId));
		}
		fileMetadata.setMimeType("application/vnd.google-apps.folder");
	
		File folder = getDriveService().files().create(fileMetadata)
		    .setFields("id")
		    .execute();
		return folder.getId();
	}
	
	/**
	 * Declared as an inner class so it can read currentFilename from the enclosing instance.
	 */
	class UploadProgressListener implements MediaHttpUploaderProgressListener {
		
		@Override
		public void progressChanged(MediaHttpUploader uploader) throws IOException {
			// Forces chunked uploads of 262,144 bytes per chunk, and sets the same values again on
			// every callback.
			uploader.setDirectUploadEnabled(false);
			uploader.setChunkSize(256*1024);
		    switch (uploader.getUploadState()) {
		    case INITIATION_STARTED:
			case MEDIA_IN_PROGRESS:
				if (IPTVBoss.getProgressWaitHandler().inProgress()) {
					// getProgress is a fraction from 0 to 1, scaled and truncated; e.g. 0.427
					// shows as 42. The message is set only while a progress dialog is open.
					IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Uploading \"" + currentFilename + "\" to Google Drive: " + (int)(100*uploader.getProgress()));
				}
		    case MEDIA_COMPLETE:
				if (IPTVBoss.getProgressWaitHandler().inProgress()) {
					IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Uploading \"" + currentFilename + "\" to Google Drive: " + (int)(100*uploader.getProgress()));
				}
		        break;
		    default:
		        break;
		    }
		}
	}
	
	/**
	 * Runs the OAuth device flow. It posts the client id and the drive.file scope to get a device
	 * code, a user code and a verification URL, and shows them to the user. It then polls the
	 * token endpoint every 5 seconds for up to 26 tries (count 0 through 25), about 130 seconds. A
	 * reply with access_token is saved through storeToken; authorization_pending keeps the polling
	 * going, and any other error stops it.
	 */
	@Override
	public void getToken(String appKey, String appSecret, StackPane panel) {
		// One-element arrays let the lambdas below change these values.
		boolean[] processFailed = {false};
		String url = "https://oauth2.googleapis.com/device/code";
		String poll = "https://oauth2.googleapis.com/token";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", appKey));
        final String SCOPES = "https://www.googleapis.com/auth/drive.file";
        params.add(new BasicNameValuePair("scope", SCOPES));
		String post = Utils.post(url, params);
		ObjectMapper mapper = new ObjectMapper();
		try {
			String device_code;
			String user_code;
			String verification_url;
			boolean foundToken;
	  		JsonNode rootNode = mapper.readTree(post);
			device_code = StringUtils.strip(rootNode.get("device_code").toString(), "\"");
			user_code = StringUtils.strip(rootNode.get("user_code").toString(), "\"");
			verification_url = StringUtils.strip(rootNode.get("verification_url").toString(), "\"");
			// In GUI mode, polling starts only after the user clicks the link, and runs on a
			// separate thread so the dialog stays responsive; in console mode it blocks the
			// calling thread.
			if (IPTVBoss.isUsingGUI()) {
				Dialog<ButtonType> dialog = new Dialog<>();
				dialog.setTitle("Google Drive Authorization");
				
				Text text1 = new Text("1. Go to ");
				Hyperlink link = new Hyperlink();
				link.setText(verification_url);
				link.setOnAction(event -> { 
				    try {
						Utils.openWebpage(new URL(verification_url));
						boolean[] tokenFound = {false};
						List<NameValuePair> pollParams = new ArrayList<NameValuePair>();
						pollParams.add(new BasicNameValuePair("client_id", appKey));
						pollParams.add(new BasicNameValuePair("client_secret", appSecret));
						pollParams.add(new BasicNameValuePair("device_code", device_code));
						pollParams.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
						int[] count = {0};
						// Cleared before polling; each reply then replaces it, so after a failed
						// poll it holds the error body, which has no access_token.
						tokenJson = null;
						Thread thread = new Thread(() -> {
							try {
								while (!tokenFound[0] && !processFailed[0] && count[0] <= 25) {
									TimeUnit.SECONDS.sleep(5);
									tokenJson = Utils.post(poll, pollParams);
									JsonNode pollNode = mapper.readTree(tokenJson);
									if (pollNode.get("access_token") != null) {
							    		tokenFound[0] = true;
							    		storeToken();
										
									} else if (pollNode.get("error") != null) {
							    		String error = StringUtils.strip(pollNode.get("error").toString(), "\"");
										if (!error.equals("authorization_pending")) {
											processFailed[0] = true;
										}
									}
									
									if (tokenFound[0]) {
										IPTVBoss.getLogger().write("Saved authorization information to \"gdcredentials.json\"");
										// The dialog must be closed on the JavaFX application
										// thread.
										Platform.runLater(dialog::close);
									}
									count[0]++;
								}
						  		
							} catch (JsonProcessingException | InterruptedException ex) {
								IPTVBoss.getErrorHandler().handleError("Google Drive Error", "A Google Drive Error Occurred", ex);
							}
						});
						thread.start();
					} catch (MalformedURLException ex) {
						IPTVBoss.getErrorHandler().handleError("Google Drive Error", "A Google Drive Error Occurred", ex);
					}
				});
				
				Text text2 = new Text("2 Enter the following user code:");
				
				HBox codeBox = Utils.getLinkBox("User Code: ", user_code, 250);
				codeBox.setAlignment(Pos.CENTER_LEFT);
					
				Text text3 = new Text("3. Click \"Continue\" (you might have to log in first).");
				Text text4 = new Text ("4. Click \"Continue\" again.");
				Text text5 = new Text ("5. This box will close once authorization has been granted");
				HBox linktext = new HBox(text1, link);
				
				VBox textPart = new VBox(linktext, text2, codeBox, text3, text4, text5);
				VBox content = new VBox(textPart);
				content.setSpacing(25);
		
				dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
		
				dialog.getDialogPane().setContent(content);
				// A present result sets processFailed, which ends the poll loop at its next check.
				Optional<ButtonType> result = dialog.showAndWait();
				if (result.isPresent()) {
					processFailed[0] = true;
					dialog.close();
				}
			} else {
				System.out.println("1 Go to the following web address:");
				System.out.println(verification_url);
				System.out.println("2 Enter the following user code:");
				System.out.println(user_code);
				foundToken = false;
				List<NameValuePair> pollParams = new ArrayList<NameValuePair>();
				pollParams.add(new BasicNameValuePair("client_id", appKey));
				pollParams.add(new BasicNameValuePair("client_secret", appSecret));
				pollParams.add(new BasicNameValuePair("device_code", device_code));
				pollParams.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
				int count = 0;
				tokenJson = null;
				// Same polling rules as the GUI thread above, run inline with a plain counter.
				while (!foundToken && !processFailed[0] && count <= 25) {
					TimeUnit.SECONDS.sleep(5);
					tokenJson = Utils.post(poll, pollParams);
					JsonNode pollNode = mapper.readTree(tokenJson);
					if (pollNode.get("access_token") != null) {
			    		foundToken = true;
			    		storeToken();
						
					} else if (pollNode.get("error") != null) {
			    		String error = StringUtils.strip(pollNode.get("error").toString(), "\"");
						if (!error.equals("authorization_pending")) {
							processFailed[0] = true;
						}
					}
					
					if (foundToken) {
						IPTVBoss.getLogger().write("Saved authorization information to \"gdcredentials.json\"");
					}
					count++;
				}
			}
		} catch (IOException | InterruptedException | NullPointerException e) {
			// A NullPointerException means the reply lacked the device code fields, e.g. when the
			// request got no answer.
			IPTVBoss.getErrorHandler().handleError("Google Drive Error", "A Google Drive Error Occurred", e);
		}
	}
	
	private void storeToken() {
		// Same relative path that the constructor reads at startup.
		java.io.File file = new java.io.File("gdcredentials.json");
		ObjectMapper mapper = new ObjectMapper();
		try {
	  		JsonNode rootNode = mapper.readTree(tokenJson);
	  		// The reply is parsed before writing, so an unparsable reply raises an exception
	  		// instead of being saved; valid JSON is written pretty-printed.
	  		mapper.writerWithDefaultPrettyPrinter().writeValue(file, rootNode);
	  		driveService = null;
		} catch (IOException e) {
			IPTVBoss.getLogger().write(e);
			// Save failures are logged and rethrown unchecked, which ends the surrounding poll
			// loop.
			throw new RuntimeException(e);
		}
	}
}
