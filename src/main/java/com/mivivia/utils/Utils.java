/*
 * Static helpers for a JavaFX desktop application that fetch files over HTTP and unpack gzip
 * payloads, convert XMLTV-style timestamps to UTC, open links with the operating system's
 * launcher, and build small JavaFX widgets. They also push database backups to a cloud provider
 * and export EPG channels and layouts as CSV or M3U files. The three download methods share one
 * path: resolveFileName picks a name, and for gzip content the bytes are saved beside the target
 * and handed to unzipXML. backupDatabase chains updateSyncTime and checkIfFilesUploaded,
 * getLinkBox reuses getImageButton and copyToClipboard, and getChannelNameWithoutCommonPrefixs
 * fills the static commonRemovals cache through downloadFile on its first call.
 */
package com.mivivia.utils;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LinkedLayoutGroup;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.User;
import com.mivivia.utils.cloudproviders.DropboxUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class Utils {

    /**
     * Removal strings loaded once, on the first call of getChannelNameWithoutCommonPrefixs. Null
     * means not loaded yet. Once set, even to an empty list after a failed download, it is never
     * reloaded for the rest of the process.
     */
    private static ArrayList<String> commonRemovals;

    /**
     * Downloads url to filename using the timeouts and user agent from the application config.
     * Gzip content is unpacked into filename and the temporary .gz copy is then deleted. A
     * malformed URL makes HttpGet throw IllegalArgumentException, which is reported through the
     * error handler and not rethrown. Network and file errors still propagate as IOException.
     */
    public static void download(String url, String filename) throws IOException {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(IPTVBoss.getConfig().getTimeOut())
                .setConnectTimeout(IPTVBoss.getConfig().getTimeOut())
                .setSocketTimeout(IPTVBoss.getConfig().getTimeOut())
                .setCookieSpec(CookieSpecs.STANDARD).build();
        // The client lives in try-with-resources, so its connections are released when the method
        // leaves by any path.
        try (CloseableHttpClient httpClient = HttpClients.custom().setUserAgent(IPTVBoss.getConfig().getUserAgent()).build()) {
            HttpGet get = new HttpGet(url.trim());
            get.setConfig(requestConfig);
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // This starts as the server's Content-Disposition file name, or "" when there is
                // none. A server-named .gz file is written relative to the working directory,
                // because only the base name is kept.
                String fileNameofDownload = resolveFileName(response);
                // A URL ending in .gz, or containing .xml.gz before a query string, forces the
                // gzip branch. For example, url ".../guide.xml.gz" with filename "/tmp/epg.xml"
                // saves "/tmp/epg.xml.gz" and unpacks it to "/tmp/epg.xml".
                if (url.substring(url.length() - 3).equalsIgnoreCase(".gz") || url.contains(".xml.gz")){
                    fileNameofDownload = filename + ".gz";
                }
                // The length check of more than 5 and the trailing ".gz" test decide the branch.
                // An empty or short name, or any other extension, sends the raw bytes straight to
                // filename.
                if ((!fileNameofDownload.equals("")) && (fileNameofDownload.length() > 5) && (fileNameofDownload.substring(fileNameofDownload.length() - 3).equalsIgnoreCase(".gz"))){
                    int inByte;
                    BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                    BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(new File(fileNameofDownload).toPath()));
                    while ((inByte = bis.read()) != -1) bos.write(inByte);
                    bis.close();
                    bos.close();
                    File file = new File(fileNameofDownload);
                    // The compressed file has to be fully written and closed before unzipXML reads
                    // it, which is why bos.close() comes first.
                    unzipXML(file, filename);
                    file.delete();
                }
                else{
                    int inByte;
                    BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                    BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(new File(filename).toPath()));
                    while ((inByte = bis.read()) != -1) bos.write(inByte);
                    bis.close();
                    bos.close();
                }
            }
        } catch (IllegalArgumentException e) {
            IPTVBoss.getErrorHandler().handleError("Illegal Argument in URL", "Exception in URL", e);
        }
    }

    /**
     * Works like download, but uses fixed 4000 ms timeouts, a fixed user agent and an extra
     * default header sent with the request. Unlike download, it leaves the .gz copy on disk after
     * unpacking. IllegalArgumentException from a bad URL is not caught here.
     */
    public static void downloadFile(String url, String filename) throws IOException {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(4000)
                .setConnectTimeout(4000)
                .setSocketTimeout(4000)
                .setCookieSpec(CookieSpecs.STANDARD).build();
        HttpGet get = new HttpGet(url.trim());
        get.setConfig(requestConfig);

        // setDefaultHeaders attaches this header to every request made by the client built below.
        Header header = new BasicHeader("secheader", "YOUR_SECHEADER_VALUE");
        List<Header> headers = new ArrayList<>();
        headers.add(header);
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultHeaders(headers).setUserAgent("IPTVBoss").build()) {
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String fileNameofDownload = resolveFileName(response);
                if (url.substring(url.length() - 3).equalsIgnoreCase(".gz") || url.contains(".xml.gz")){
                    fileNameofDownload = filename + ".gz";
                }
                if ((!fileNameofDownload.equals("")) && (fileNameofDownload.length() > 5) && (fileNameofDownload.substring(fileNameofDownload.length() - 3).equalsIgnoreCase(".gz"))){
                    int inByte;
                    BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                    BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(new File(fileNameofDownload).toPath()));
                    while ((inByte = bis.read()) != -1) bos.write(inByte);
                    bis.close();
                    bos.close();
                    File file = new File(fileNameofDownload);
                    unzipXML(file, filename);
                }
                else{
                    int inByte;
                    BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                    BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(new File(filename).toPath()));
                    while ((inByte = bis.read()) != -1) bos.write(inByte);
                    bis.close();
                    bos.close();
                }
            }
        }
    }

    /**
     * The same flow as downloadFile, but it takes its timeouts from the config and deletes the .gz
     * copy after unpacking. Here only a URL that ends exactly in .gz forces the gzip branch; an
     * .xml.gz followed by a query string does not.
     */
    public static void downloadIPTVBossEpg(String url, String filename) throws IOException {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(IPTVBoss.getConfig().getTimeOut())
                .setConnectTimeout(IPTVBoss.getConfig().getTimeOut())
                .setSocketTimeout(IPTVBoss.getConfig().getTimeOut())
                .setCookieSpec(CookieSpecs.STANDARD).build();
        HttpGet get = new HttpGet(url.trim());
        get.setConfig(requestConfig);

        Header header = new BasicHeader("secheader", "YOUR_SECHEADER_VALUE");
        List<Header> headers = new ArrayList<>();
        headers.add(header);
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultHeaders(headers).setUserAgent("IPTVBoss").build()) {
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String fileNameofDownload = resolveFileName(response);
                if (url.substring(url.length() - 3).equalsIgnoreCase(".gz")){
                    fileNameofDownload = filename + ".gz";
                }
                if ((!fileNameofDownload.equals("")) && (fileNameofDownload.length() > 5) && (fileNameofDownload.substring(fileNameofDownload.length() - 3).equalsIgnoreCase(".gz"))){
                    int inByte;
                    BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                    BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(new File(fileNameofDownload).toPath()));
                    while ((inByte = bis.read()) != -1) bos.write(inByte);
                    bis.close();
                    bos.close();
                    File file = new File(fileNameofDownload);
                    unzipXML(file, filename);
                    file.delete();
                }
                else{
                    int inByte;
                    BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                    BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(new File(filename).toPath()));
                    while ((inByte = bis.read()) != -1) bos.write(inByte);
                    bis.close();
                    bos.close();
                }
            }
        }
    }

    /**
     * Decompresses the gzip file into filename, overwriting it, in 1 KB chunks. All three streams
     * are closed by try-with-resources even when reading fails. Data that is not gzip makes the
     * GZIPInputStream constructor throw an IOException before anything is copied.
     */
    public static void unzipXML(File file, String filename) throws IOException {
        byte[] buffer = new byte[1024];
        try (FileInputStream fileIn = new FileInputStream(file);
             GZIPInputStream gZIPInputStream = new GZIPInputStream(fileIn);
             FileOutputStream fileOutputStream = new FileOutputStream(new File(filename))) {
            int bytes_read;
            // GZIPInputStream.read returns -1 at the end of the data. The loop exits on that,
            // since it only continues while the count is positive.
            while ((bytes_read = gZIPInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bytes_read);
            }
        }
    }

    /**
     * Returns the filename parameter of the first Content-Disposition header element that has one.
     * new File(...).getName() drops any directory part, so a header value such as
     * "a/b/guide.xml.gz" becomes "guide.xml.gz". It returns "" when the header or the parameter is
     * missing.
     */
    public static String resolveFileName(HttpResponse response){
        if (response.getFirstHeader("Content-Disposition") != null){
            Optional<String> result = Arrays.stream(response.getFirstHeader("Content-Disposition").getElements())
                    .map(element -> element.getParameterByName("filename"))
                    .filter(Objects::nonNull)
                    .map(NameValuePair::getValue)
                    .findFirst();
            if (result.isPresent()) {
                return new File(result.get()).getName();
            }
        }
        return "";
    }

    /**
     * Converts an XMLTV timestamp such as "20240101120000 +0530" to UTC in uuuuMMddHHmmss form.
     * Characters 0-13 are the local time, character 15 is the sign, 16-17 are the hours and 18-19
     * are the minutes of the offset. A timestamp without an offset, exactly 14 characters long, is
     * reformatted unchanged.
     */
    public static String getUTCTime(String time){
        // this substring might throw, so lets return a default on failure
        int hourOffset = 0;
        int minutesOffset = 0;
        try {
            if (time.length() > 14) {
                // Despite its name, date holds only the sign character. Appending "1" turns "+" or
                // "-" into +1 or -1 for the multiplication below.
                String date = time.substring(15, 16);
                //need to workout hours and minutes offset as a double
                double hour = Double.parseDouble(time.substring(16, 18));
                double minutes = Double.parseDouble(time.substring(18, 20)) / 60;
                // Worked example for +0530: hour is 5, minutes is 30/60 = 0.5 and offset is +5.5.
                // The string "5.5" then splits into hourOffset -5 and a fraction of 0.5, which is
                // 30 minutes, negated to -30. So 12:00 local becomes 06:30 UTC.
                double offset = Double.parseDouble(date + "1") * (hour + minutes);
                String doubleAsString = String.valueOf(offset);
                int indexOfDecimal = doubleAsString.indexOf(".");
                // The whole hours come from the text before the decimal point, and the sign is
                // flipped because UTC is local time minus the offset. For -0330, offset is -3.5,
                // hourOffset becomes +3 and minutesOffset stays +30.
                hourOffset = (Integer.parseInt(doubleAsString.substring(0, indexOfDecimal))) * -1;
                double minutesOffsetDouble = Double.parseDouble("0" + doubleAsString.substring(indexOfDecimal));
                minutesOffset = (int) (minutesOffsetDouble * 60);
                if (hourOffset < 0) {
                    minutesOffset = -1 * minutesOffset;
                }
            }
            String date = time.substring(0, 14);
            DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
            LocalDateTime ldt = LocalDateTime.parse(date, f);
            LocalDateTime newTime = ldt.plusHours(hourOffset);
            newTime = newTime.plusMinutes(minutesOffset);
            return newTime.format(f);
        } catch (Exception e){
            return "00000000000000";
        }
    }


    /**
     * Hands the URL to the platform launcher: rundll32 on Windows, open on macOS, xdg-open on
     * Linux-like systems. Any other OS does nothing. waitFor blocks the calling thread until the
     * launcher process exits. Failures are only printed to stderr.
     */
    public static void openWebpage(URL url) {
        Runtime rt = Runtime.getRuntime();
        try {
            if (isWindows()) {
                // On Windows the command goes in as one string, which Runtime.exec splits on
                // whitespace, so a URL containing spaces is split into several arguments.
                rt.exec("rundll32 url.dll,FileProtocolHandler " + url.toString()).waitFor();
            } else if (isMac()) {
                String[] cmd = {"open", url.toString()};
                rt.exec(cmd).waitFor();
            } else if (isUnix()) {
                String[] cmd = {"xdg-open", url.toString()};
                rt.exec(cmd).waitFor();
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches any os.name containing "win", case-insensitively, because the name is lowercased
     * first.
     */
    public static boolean isWindows() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("win");

    }

    public static boolean isMac() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("mac");

    }

    /**
     * "nix", "nux" and "aix" cover names such as Linux and AIX. isWindows and isMac are checked
     * before this in openWebpage.
     */
    public static boolean isUnix() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("nix") || os.contains("nux") || os.contains("aix");
    }

    public static String[] getArrayValues(String oldValue, String newValue){
        return new String[]{oldValue, newValue};
    }

    /**
     * Builds a borderless button whose image is scaled to size pixels high with its aspect ratio
     * kept. transparent only chooses the hover colour: a strong blue when true, a pale blue when
     * false. Leaving the button always restores a transparent background.
     */
    public static Button getImageButton(InputStream image, int size, boolean transparent, String tooltip) {
        Image buttonImage = new Image(image);
        ImageView graphic = new ImageView(buttonImage);
        graphic.setFitHeight(size);
        graphic.setPreserveRatio(true);

        Button button = new Button("");
        button.setPadding(new Insets(2, 2, 2, 2));
        button.setGraphic(graphic);
        button.setStyle("-fx-background-color:transparent;");
        if (transparent) {
            button.setOnMouseEntered(e -> button.setStyle("-fx-background-color:#0096c9"));
        } else {
            button.setOnMouseEntered(e -> button.setStyle("-fx-background-color:#dae7f3;"));
        }
        button.setOnMouseExited(e -> button.setStyle("-fx-background-color:transparent;"));
        Tooltip tool = new Tooltip(tooltip);
        tool.setWrapText(true);
        tool.setFont(Font.getDefault());
        Tooltip.install(button, tool);
        return button;
    }

    /**
     * Asks the URL shortening service for a short link and returns the first line of its reply.
     * The reply is upgraded to https by replacing "http" when "https" does not already appear. An
     * empty reply makes readLine return null, and the contains call then throws a
     * NullPointerException. Network errors propagate as IOException.
     */
    public static String shortener(String url) throws IOException{
        String tinyUrlLookup = "http://tinyurl.com/api-create.php?url=" + URLEncoder.encode(url, "UTF-8");
        BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(tinyUrlLookup).openStream()));
        String shortened = reader.readLine();
        if (!shortened.contains("https")) shortened = shortened.replace("http", "https");
        reader.close();
        return shortened;
    }

    public static void copyToClipboard(String text){
        StringSelection stringSelection = new StringSelection(text);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Passing null as the owner means no callback when another application later takes the
        // clipboard.
        clipboard.setContents(stringSelection, null);
    }

    /**
     * Puts a 15-pixel help icon after the label and attaches a wrapping tooltip of the given width
     * to the icon only. Objects.requireNonNull turns a missing help.png resource into an immediate
     * NullPointerException.
     */
    public static HBox getToolTipHelper(String text, int width, Label label){
        Image cnHelp = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("help.png")));
        Tooltip toolTip = new Tooltip(text);
        ImageView helper = new ImageView(cnHelp);
        helper.setFitHeight(15);
        helper.setPreserveRatio(true);
        toolTip.setPrefWidth(width);
        toolTip.setWrapText(true);
        toolTip.setFont(Font.getDefault());
        Tooltip.install(helper, toolTip);
        HBox labelBox = new HBox(label, helper);
        labelBox.setSpacing(5);
        return labelBox;
    }

    /**
     * The same layout as getToolTipHelper, but it accepts any node, for example a checkbox, and
     * leaves the tooltip font at its default.
     */
    public static HBox getToolTipHelperCheckBox(String text, int width, Node node){
        Image cnHelp = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("help.png")));
        ImageView helper = new ImageView(cnHelp);
        helper.setFitHeight(15);
        helper.setPreserveRatio(true);
        Tooltip channelNameToolTip = new Tooltip(text);
        channelNameToolTip.setPrefWidth(width);
        channelNameToolTip.setWrapText(true);
        Tooltip.install(helper, channelNameToolTip);
        HBox channelNameLabelBox = new HBox(node, helper);
        channelNameLabelBox.setSpacing(5);
        return channelNameLabelBox;
    }

    /**
     * Strips every string in commonRemovals from the channel name, anywhere it occurs and
     * case-sensitively, then trims the result. The list is applied in file order, so an earlier
     * removal can change what a later one matches.
     */
    public static String getChannelNameWithoutCommonPrefixs(String channel){
        String newName = channel;

        if (commonRemovals == null) {
            try {
                // The list is assigned before the download, so a failed download leaves it empty
                // and the name passes through only trimmed. Later calls will not try again.
                commonRemovals = new ArrayList<>();
                Utils.downloadFile("http://files.example/IPTVBoss_Sources_and_Mapping_texts/commonremovals30.txt", IPTVBoss.getTempDirectory() + "removals.txt");
                File file = new File(IPTVBoss.getTempDirectory() + "removals.txt");
                try (Scanner sc = new Scanner(Files.newInputStream(file.toPath()))) {
                    while (sc.hasNextLine()) {
                        commonRemovals.add(sc.nextLine());
                    }
                }
                // The downloaded text file is deleted once read; its content lives only in
                // commonRemovals from then on.
                file.delete();
            } catch (IOException ex) {
                IPTVBoss.getErrorHandler().handleError("External Player Error", "Ensure that your external player has been configured in IPTVBoss settings", ex);
            }
        }
        boolean isUSANetwork = StringUtils.containsIgnoreCase(channel, "usa network");

        for (String removal : commonRemovals){
            // The "USA" entry is skipped for names containing "usa network" in any case, so "USA
            // Network HD" keeps "USA" while other entries are still removed.
            if (isUSANetwork && removal.equalsIgnoreCase("USA")){ continue; }
            newName = newName.replace(removal, "");
        }
        newName = newName.trim();
        return newName;
    }


    /**
     * Closes the open database and runs the local backup first, so the backup files are complete
     * before any upload. Cloud sync only runs when backups are allowed, Drive or Dropbox is
     * enabled, and database backup is switched on. Any exception in the sync step is logged and
     * not rethrown.
     */
    public static void backupDatabase(boolean uploadStatus) {
        if (IPTVBoss.getDatabase() != null) {
            IPTVBoss.getDatabase().close();
        }
        long backupTime = System.currentTimeMillis();
        IPTVBoss.getDatabaseBackuper().doBackup();
        if (IPTVBoss.canBackupData() && (IPTVBoss.getConfig().isDriveEnabled() || IPTVBoss.getConfig().isDropboxEnabled()) && IPTVBoss.getConfig().isDbBackupEnabled(false)) {
            try {
                // The existing /Sync/ listing is taken before uploading. It can then be deleted
                // afterwards without removing the new files.
                ArrayList<String> oldFiles = IPTVBoss.getCloudProviderUtil().getFilesList("/Sync/");
                updateSyncTime(backupTime);
                // With uploadStatus true the uploads finish on this thread. Otherwise they run on
                // a background thread and the method goes on right away.
                if (uploadStatus){
                    File dbBackup = new File(IPTVBoss.getDatabaseBackuper().getCurrentBackup());
                    IPTVBoss.getCloudProviderUtil().uploadFile(dbBackup, "/Sync/", "IPTVBossDBSync-" + backupTime + ".zip", null, null);
                    dbBackup = new File(IPTVBoss.getDatabaseBackuper().getCurrentSettingsBackup());
                    IPTVBoss.getCloudProviderUtil().uploadFile(dbBackup, "/Sync/", "IPTVBossSettingsSync-" + backupTime + ".zip", null, null);
                } else{
                    // Both files are named with the same backupTime, which is how
                    // checkIfFilesUploaded finds this pair.
                    Thread thread = new Thread(() -> {
                        File dbBackup = new File(IPTVBoss.getDatabaseBackuper().getCurrentBackup());
                        IPTVBoss.getCloudProviderUtil().uploadFile(dbBackup, "/Sync/", "IPTVBossDBSync-" + backupTime + ".zip", null, null);
                        dbBackup = new File(IPTVBoss.getDatabaseBackuper().getCurrentSettingsBackup());
                        IPTVBoss.getCloudProviderUtil().uploadFile(dbBackup, "/Sync/", "IPTVBossSettingsSync-" + backupTime + ".zip", null, null);
                    });
                    thread.start();
                }
                // In the threaded case this check does not wait for the thread, so it may not yet
                // see the new files. The old sync files are then kept.
                boolean success = checkIfFilesUploaded(backupTime);
                if (success) {
                    // Old files are deleted only when both new files are confirmed. A partial
                    // upload never leaves /Sync/ without a usable pair.
                    for (String file : oldFiles) {
                        IPTVBoss.getCloudProviderUtil().deleteFile(file);
                    }
                }
            } catch (Exception e) {
                IPTVBoss.getLogger().write(e);
            }
        }
    }

    /**
     * Returns true only when both the database and settings archives for backupTime appear in
     * /Sync/. The listing is compared case-insensitively by lowercasing the expected or listed
     * names.
     */
    private static boolean checkIfFilesUploaded(long backupTime) {
        boolean containsDb = false;
        boolean containsSettings = false;
        ArrayList<String> files = IPTVBoss.getCloudProviderUtil().getFilesList("/Sync/");
        if (IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil){
            // For Dropbox the listing holds lowercased full paths, so the expected entries are
            // "/sync/..." strings matched exactly with contains.
            if (files.contains("/sync/iptvbossdbsync-" + backupTime + ".zip")){
                containsDb = true;
            }
            if (files.contains("/sync/iptvbosssettingssync-" + backupTime + ".zip")){
                containsSettings = true;
            }
        } else{
            // Other providers list bare file names. Each one is lowercased and compared with the
            // expected name.
            for (String file : files) {
                if (file.toLowerCase().equals("iptvbossdbsync-" + backupTime + ".zip")){
                    containsDb = true;
                }
                if (file.toLowerCase().equals("iptvbosssettingssync-" + backupTime + ".zip")) {
                    containsSettings = true;
                }
            }
        }
        return (containsDb && containsSettings);
    }

    /**
     * Stores backupTime in the "syncTime" database variable. It adds the variable when getVariable
     * returns null and updates it otherwise.
     */
    private static void updateSyncTime(long backupTime) {
        String syncTime = IPTVBoss.getDatabase().getVariable("syncTime");
        if (syncTime == null) {
            IPTVBoss.getDatabase().addNewVariable("syncTime", backupTime + "");
        } else {
            IPTVBoss.getDatabase().updateVariable("syncTime", backupTime + "");
        }
    }

    /**
     * Serialises each credential as sourceId::username::password::enabled::expiry::maxConnections
     * and joins records with ";;". For two credentials this gives "A::...::2;;B::...::5". The
     * trailing ";;" is cut off, and an empty list gives "".
     */
    public static String getCredentialsAsString(ArrayList<User.Credential> credentials){
        StringBuilder included = new StringBuilder();
        for (User.Credential cred : credentials) {
            included.append(cred.getSourceId()).append("::")
                    .append(cred.getUsername()).append("::")
                    .append(cred.getPassword()).append("::")
                    .append(cred.getEnabled()).append("::")
                    .append(cred.getExpiry()).append("::")
                    .append(cred.getMaxConnections()).append(";;");
        }
        return (included.length() < 2) ? included.toString() : included.substring(0, included.length() - 2);
    }

    /**
     * Delegates with a default minimum text-field width of 450.
     */
    public static HBox getLinkBox(String labelText, String link){
        return getLinkBox(labelText, link, 450);
    }

    /**
     * A read-only text field shows the link next to a copy button that puts it on the system
     * clipboard. The row's minimum width is minWidth plus 100 so the label and button still fit.
     */
    public static HBox getLinkBox(String labelText, String link, double minWidth){
        Label label = new Label(labelText);
        TextField textField = new TextField();
        textField.setText(link);
        textField.setEditable(false);
        textField.setMinWidth(minWidth);
        Button button = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("copy.png"), 16, false, "Copy Link to Clipboard");
        button.setOnAction(e -> Utils.copyToClipboard(link));
        HBox hBox = new HBox(label, textField, button);
        hBox.setAlignment(Pos.CENTER_RIGHT);
        hBox.setMinWidth(minWidth + 100);
        return hBox;
    }

    /**
     * Sends params as a UTF-8 URL-encoded form and returns the response body. It returns "" when
     * there is no body or an IOException occurs, and that failure is logged.
     */
    public static String post(String url, List<NameValuePair> params){
        String content = "";
        try (CloseableHttpClient httpClient = HttpClients.custom().setUserAgent("IPTVBoss/2.0").build()) {
            HttpPost httpPost = new HttpPost(url);
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
            httpPost.setEntity(formEntity);
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity respEntity = response.getEntity();
            if (respEntity != null) {
                content = EntityUtils.toString(respEntity);
            }
        } catch (IOException e) {
            IPTVBoss.getLogger().write(e);
        }
        return content;
    }

    /**
     * Fetches url with Keep-Alive and gzip Accept-Encoding headers and a fixed user agent. It
     * returns the body as text, or "" on no body or on an IOException, which is logged.
     */
    public static String get(String url) {
        String content = "";
        Header header = new BasicHeader("Connection", "Keep-Alive");
        Header header2 = new BasicHeader("Accept-Encoding", "gzip");
        List<Header> headers = new ArrayList<>();
        headers.add(header);
        headers.add(header2);
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultHeaders(headers).setUserAgent("okhttp/4.10.0-RC1").build()) {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity respEntity = response.getEntity();
            if (respEntity != null) {
                content = EntityUtils.toString(respEntity);
            }
        } catch (IOException e) {
            IPTVBoss.getLogger().write(e);
        }
        return content;
    }

    /**
     * Hgrow ALWAYS lets this empty region take all spare width in an HBox and push the nodes after
     * it to the far edge.
     */
    public static Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Decodes standard Base64 into a UTF-8 string. Null input and input that is not valid Base64,
     * which the decoder rejects with IllegalArgumentException, both give "".
     */
    public static String decodeBase64(String string) {
        try {
            if (string == null) {
                return "";
            } else {
                byte[] decoded = Base64.getDecoder().decode(string);
                return new String(decoded, StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static String encodeBase64(String string) {
        byte[] byteArrray = string.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(byteArrray);
    }

    /**
     * Writes one CSV row per EPG channel of the source, sorted with EpgChannelComparator, under a
     * header row. The row uses the channel's first name and original id. The file is written to
     * logotemplates/<source name>.csv under the working directory.
     */
    public static void exportEpgIds(EpgSource source, boolean useLayoutChannels) {
        List<String[]> dataLines = new ArrayList<>();
        dataLines.add(new String[] {"EPG Source", "Channel Name", "Channel TvgId", "Logo"});
        ArrayList<EpgChannel> channels = source.getEpgChannels();
        channels.sort(EpgChannel.EpgChannelComparator);

        HashMap<String, String> logos = null;
        if (useLayoutChannels){
            // getEpgStringList runs before getLogosById, and its result is discarded; only the
            // logo map is used here.
            IPTVBoss.getSourceManager().getEpgStringList(null);
            logos = IPTVBoss.getSourceManager().getLogosById();
        }

        for (EpgChannel channel : channels){
            String logo = channel.getLogo();
            // A logo from the map, keyed by the channel's output id, replaces the channel's own
            // logo only when the map has a non-null entry.
            if (logos != null && logos.get(channel.getOutputId()) !=  null){
               logo = logos.get(channel.getOutputId());
            }
            dataLines.add(new String[] {source.getName(), channel.getNames().get(0), channel.getOriginalId(), logo});
        }
        String dir = System.getProperty("user.dir") + "/logotemplates/";
        File directory = new File(dir);
        // mkdirs creates logotemplates and any missing parents. If the folder already exists it
        // does nothing.
        directory.mkdirs();
        new ConvertToCSV(dir + source.getName() + ".csv", dataLines);
    }

    /**
     * Writes the source's channels as a UTF-8 M3U playlist in logotemplates under the working
     * directory. Each tvg-id is the channel's original id and group-title is the source name. Logo
     * choice matches exportEpgIds. Errors opening or writing the file are reported through the
     * error handler.
     */
    public static void exportEpgIdsAsM3u(EpgSource source, boolean useLayoutChannels) {
        String dir = System.getProperty("user.dir") + "/logotemplates/";
        File directory = new File(dir);
        directory.mkdirs();
        String outputPath = dir + source.getName() + ".m3u";
        File file = new File(outputPath);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            try (BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                try (OutputStreamWriter osw = new OutputStreamWriter(bos, StandardCharsets.UTF_8)) {
                    try (PrintWriter writer = new PrintWriter(osw)) {

                        writer.write("#EXTM3U" + "\n");
                        ArrayList<EpgChannel> channels = source.getEpgChannels();
                        channels.sort(EpgChannel.EpgChannelComparator);

                        // Every entry gets a distinct placeholder stream URL numbered from 10000
                        // upwards, so the first channel gets .../10000 and the second .../10001.
                        int count = 10000;
                        HashMap<String, String> logos = null;
                        if (useLayoutChannels){
                            IPTVBoss.getSourceManager().getEpgStringList(null);
                            logos = IPTVBoss.getSourceManager().getLogosById();
                        }
                        for (EpgChannel channel : channels){
                            String logo = channel.getLogo();
                            if (logos != null && logos.get(channel.getOutputId()) !=  null){
                                logo = logos.get(channel.getOutputId());
                            }
                            writer.write("#EXTINF: -1 tvg-id=\"" + channel.getOriginalId() + "\" tvg-name=\"" + channel.getNames().get(0) + "\" tvg-logo=\"" + logo + "\" group-title=\"" + source.getName() + "\"," + channel.getNames().get(0) + "\n");
                            writer.write("http://path.to.nowhere/" + count + "\n");
                            count++;
                        }
                    }
                }
            }
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError("Error Outputting Logo Template", "There was an error outputting the logo template!", e);
        }
    }

    /**
     * Exports the enabled channels of the enabled groups of a layout as "Group Name, Channel Name"
     * CSV rows, in group order and then channel order. The file is named <layout name>.csv in the
     * working directory. A null layout writes nothing.
     */
    public static void exportLayout(Layout layout){
        if (layout != null) {
            List<String[]> dataLines = new ArrayList<>();
            dataLines.add(new String[]{"Group Name", "Channel Name"});
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups();
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for (LayoutGroup group : groups){
                if (group.isEnabled()){
                    ArrayList<LayoutChannel> channels;
                    if (group instanceof LinkedLayoutGroup){
                        // A linked group is replaced by the group it points to in another layout.
                        // Its channels are then read from that layout, and the CSV rows carry the
                        // linked group's name.
                        group = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId()).getLayoutGroup(((LinkedLayoutGroup) group).getLinkedGroupId());
                        channels = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, group);
                    } else{
                        channels = layout.getChannels(SelectionType.CATEGORY, group);
                    }
                    channels.sort(LayoutGroup.LayoutChannelOrderComparator);
                    for (LayoutChannel lChannel : channels) {
                        if (lChannel.isEnabled()) {
                            // The display name comes from the source channel found by source id,
                            // channel key, category and type, not from the layout entry.
                            Channel channel = IPTVBoss.getSourceManager().getSource(lChannel.getSourceId()).getChannel(lChannel.getChannelKey(), lChannel.getCategoryId(), lChannel.getType());
                            dataLines.add(new String[]{group.getName(), channel.getChannelname()});
                        }
                    }
                }
            }
            new ConvertToCSV(layout.getName() + ".csv", dataLines);
        }
    }

    /**
     * Orders strings from longest to shortest. Strings of equal length compare as equal.
     */
    public static Comparator<String> sortByLength = (s1, s2) -> Integer.compare(s2.length(), s1.length());

    /**
     * Formats a Unix time in seconds as yyyy-MM-dd in the default time zone. 0 means "Unknown" and
     * -1 means "Lifetime". For example, 86400 is 1970-01-02 in UTC.
     */
    public static String convertDate(long exp_date){
        try {
            if (exp_date == 0){ return "Unknown"; }
            if (exp_date == -1) {return "Lifetime"; }
            // Multiplying by 1000L converts seconds to the milliseconds java.util.Date expects.
            java.util.Date date = new java.util.Date(exp_date*1000L);
            // the format of your date
            SimpleDateFormat jdf = new SimpleDateFormat("yyyy-MM-dd");
            return jdf.format(date);
        } catch (NumberFormatException e){
            return "Unknown";
        }
    }

}
