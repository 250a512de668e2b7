/*
 * Holds one subscriber account: a number that alone decides equality and hashing, a login name,
 * password, email, an enabled flag, playlist links kept per layout id, and one credential per
 * source. Each nested Credential keeps its values in lazily created JavaFX properties, and because
 * those properties are transient it writes and reads them by hand during Java serialization. For
 * XCSource sources, Credential.refresh downloads the account info JSON to a temp file and
 * getSourceDetails reads expiry and connection limits from it. doesIncludeSource ties a user to a
 * source by matching each credential's source id.
 */
package com.mivivia.sources;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.sources.xc.XCSource;
import com.mivivia.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.StringUtils;

public class User implements Serializable {
    private int userNumber;
    private boolean enabled;
    private String userName;
    private String password;
    private String emailAddress;

    /**
     * Keyed by Layout.getLayoutId(). The constructor stores the caller's maps themselves, so the
     * getters and setters below read and change those same map instances.
     */
    private final HashMap<Integer, String> m3uLinks;
    private final HashMap<Integer, String> tinyM3uLinks;

    private final ArrayList<Credential> credentials;

    public User(int userNumber, String userName, String password, ArrayList<Credential> credentials, HashMap<Integer, String> m3uLink, HashMap<Integer, String> tinyM3uLink, boolean enabled, String emailAddress) {
        this.userNumber = userNumber;
        this.password = password;
        this.userName = userName;
        this.credentials = credentials;
        this.m3uLinks = m3uLink;
        this.tinyM3uLinks = tinyM3uLink;
        this.enabled = enabled;
        this.emailAddress = emailAddress;
    }

    public int getUserNumber() {
        return this.userNumber;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public ArrayList<Credential> getCredentials() {
        return credentials;
    }

    public String getM3uLink(Layout layout) {
        // A layout with no entry, or one mapped to null, yields "" instead of null, so callers can
        // concatenate or display the result without a null check.
        return m3uLinks.get(layout.getLayoutId()) != null ? m3uLinks.get(layout.getLayoutId()) : "";
    }

    public void setM3uLink(Layout layout, String m3uLink) {
        m3uLinks.put(layout.getLayoutId(), m3uLink);
    }

    public String getTinyM3uLink(Layout layout) {
        return tinyM3uLinks.get(layout.getLayoutId()) != null ? tinyM3uLinks.get(layout.getLayoutId()) : "";
    }

    public void setTinyM3uLink(Layout layout, String tinyM3uLink) {
        tinyM3uLinks.put(layout.getLayoutId(), tinyM3uLink);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String toString() {
        return userName;
    }

    /**
     * Only the first credential whose source id matches is consulted, and its enabled flag is the
     * answer even if a later credential for the same source is enabled; no match gives false.
     */
    public boolean doesIncludeSource(Source source) {
        for (Credential cred : credentials) {
            if (cred.getSourceId() == source.getSourceId()) {
                return cred.getEnabled();
            }
        }
        return false;
    }

    public HashMap<Integer, String> getM3uLinks() {
        return m3uLinks;
    }

    public HashMap<Integer, String> getTinyM3uLinks() {
        return tinyM3uLinks;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Login details for one source. Each value lives in a JavaFX property so views can bind to it.
     */
    public static class Credential implements Serializable {
        private transient IntegerProperty SourceId;
        private transient LongProperty expiry;
        private transient StringProperty username;
        private transient StringProperty maxConnections;
        private transient StringProperty password;
        private transient BooleanProperty enabled;
        private transient BooleanProperty sentExpiryNotice;
        private transient BooleanProperty sentExpiredNotice;

        public void setSourceId(int value) {
            SourceIdProperty().set(value);
        }
        public int getSourceId() {
            return SourceIdProperty().get();
        }
        /**
         * Every property accessor in this class creates its property on first use, so getters and
         * setters never meet a null property; after deserialization the transient fields start
         * null and are rebuilt this way.
         */
        public IntegerProperty SourceIdProperty() {
            if (SourceId == null) {
                SourceId = new SimpleIntegerProperty(this, "SourceId");
            }
            return SourceId;
        }

        public void setPassword(String value) {
            passwordProperty().set(value);
        }
        public String getPassword() {
            return passwordProperty().get();
        }
        public StringProperty passwordProperty() {
            if (password == null) {
                password = new SimpleStringProperty(this, "password");
            }
            return password;
        }

        public void setUsername(String value) {
            usernameProperty().set(value);
        }
        public String getUsername() {
            return usernameProperty().get();
        }
        public StringProperty usernameProperty() {
            if (username == null) {
                username = new SimpleStringProperty(this, "username");
            }
            return username;
        }

        public void setEnabled(Boolean value) {
            enabledProperty().set(value);
        }
        /**
         * Boxes the primitive property value, so the result is never null.
         */
        public Boolean getEnabled() {
            return enabledProperty().get();
        }
        public BooleanProperty enabledProperty() {
            if (enabled == null) {
                enabled = new SimpleBooleanProperty(this, "enabled");
            }
            return enabled;
        }

        public void setExpiry(long value) {
            expiryProperty().set(value);
        }
        public long getExpiry() {
            return expiryProperty().get();
        }
        public LongProperty expiryProperty() {
            if (expiry == null) {
                expiry = new SimpleLongProperty(this, "SourceId");
            }
            return expiry;
        }

        public void setMaxConnections(String value) {
            maxConnectionsProperty().set(value);
        }
        public String getMaxConnections() {
            return maxConnectionsProperty().get();
        }
        public StringProperty maxConnectionsProperty() {
            if (maxConnections == null) {
                maxConnections = new SimpleStringProperty(this, "maxConnections");
            }
            return maxConnections;
        }

        /**
         * The properties are transient and their values are written here by hand. The write order
         * must match readObject exactly. Missing properties are created here. Username and password
         * must be non-null, since writeUTF does not accept null; a null max connections is written
         * as an empty string.
         */
        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();

            s.writeInt(SourceIdProperty().get());
            s.writeUTF(usernameProperty().get());
            s.writeUTF(passwordProperty().get());
            s.writeBoolean(enabledProperty().getValue());
            s.writeLong(expiryProperty().get());
            s.writeUTF(StringUtils.defaultString(maxConnectionsProperty().get()));
            s.writeBoolean(sentExpiryNoticeProperty().getValue());
            s.writeBoolean(sentExpiredNoticeProperty().getValue());
        }

        /**
         * Reads the values in exactly the order writeObject wrote them: int source id, two UTF
         * strings, a boolean, the long expiry, the UTF max connections, then the two notice flags;
         * any mismatch misassigns values or ends in an EOFException.
         */
        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();

            setSourceId(s.readInt());
            setUsername(s.readUTF());
            setPassword(s.readUTF());
            setEnabled(s.readBoolean());
            setExpiry(s.readLong());
            setMaxConnections(s.readUTF());
            setSentExpiryNotice(s.readBoolean());
            setSentExpiredNotice(s.readBoolean());
        }

        /**
         * Only an XCSource returned for this credential's source id is queried; other source types
         * leave the credential unchanged.
         */
        public void refresh() {
            Source source = IPTVBoss.getSourceManager().getSource(this.SourceId.get());
            if (source instanceof XCSource) {
                XCSource xcSource = (XCSource) source;
                // The temp file name is the source name without spaces plus "_info.json"; the
                // finally block deletes it whether the download and parse succeed or throw.
                File file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_info.json");
                try {
                    // The username and password are URL-encoded as UTF-8 so characters such as '&'
                    // or spaces cannot break the query; for example "a b" is sent as "a+b".
                    Utils.download(xcSource.getUrl() + "player_api.php?username=" + URLEncoder.encode(username.get(), StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password.get(), StandardCharsets.UTF_8), file.getPath());
                    getSourceDetails(xcSource, file);
                } catch (IOException e) {
                    // Any IOException from the download or the parse resets expiry to 0 and max
                    // connections to "Unknown", the same values M3USource.sync assigns.
                    setExpiry(0);
                    setMaxConnections("Unknown");
                } finally {
                    file.delete();
                }
            }
        }

        public void getSourceDetails(XCSource source, File file) throws IOException {
            ObjectMapper mapper = new ObjectMapper();

            JsonNode rootNode = mapper.readTree(file);
            // Walks the top-level values of the JSON root. Every value that has exp_date or
            // max_connections overwrites what an earlier one set, so the last one wins.
            Iterator<JsonNode> it = rootNode.elements();
            while (it.hasNext()) {
                JsonNode pList = it.next();
                if (pList.get("exp_date") != null) {
                    // JsonNode.toString returns JSON text, so a string value keeps its quotes (for
                    // example "\"1700000000\"") and a JSON null comes out as the text null.
                    String expiry = StringUtils.strip(pList.get("exp_date").toString());
                    // An empty value gives 0 and JSON null gives -1. Otherwise the quotes are
                    // stripped and the rest parsed, so "\"1700000000\"" becomes 1700000000, while
                    // "\"\"" strips to "", fails to parse and falls back to 0.
                    if (expiry.isEmpty()) {
                        setExpiry(0);
                    } else if (expiry.equalsIgnoreCase("null")) {
                        setExpiry(-1);
                    } else {
                        try {
                            setExpiry(Long.parseLong(StringUtils.strip(pList.get("exp_date").toString(), "\"")));
                        } catch (NumberFormatException e) {
                            setExpiry(0);
                        }
                    }
                }
                if (pList.get("max_connections") != null) {
                    // Stripping the quotes makes the string "2" and the number 2 both store "2"; a
                    // JSON null is stored as the text "null".
                    setMaxConnections(StringUtils.strip(pList.get("max_connections").toString(), "\""));
                }
            }
        }

        /**
         * Records whether the notice before expiry has gone out; it is serialized with the other
         * values, so it survives a save and reload.
         */
        public boolean isSentExpiryNotice() {
            return sentExpiryNoticeProperty().get();
        }

        public BooleanProperty sentExpiryNoticeProperty() {
            if (sentExpiryNotice == null) {
                sentExpiryNotice = new SimpleBooleanProperty(this, "sentExpiryNotice");
            }
            return sentExpiryNotice;
        }

        public void setSentExpiryNotice(boolean sentExpiryNotice) {
            sentExpiryNoticeProperty().set(sentExpiryNotice);
        }

        /**
         * Records whether the notice after expiry has gone out; it is persisted like the flag
         * above.
         */
        public boolean isSentExpiredNotice() {
            return sentExpiredNoticeProperty().get();
        }

        public BooleanProperty sentExpiredNoticeProperty() {
            if (sentExpiredNotice == null) {
                sentExpiredNotice = new SimpleBooleanProperty(this, "sentExpiredNotice");
            }
            return sentExpiredNotice;
        }

        public void setSentExpiredNotice(boolean sentExpiredNotice) {
            sentExpiredNoticeProperty().set(sentExpiredNotice);
        }
    }

    /**
     * Users are equal when their user numbers match, whatever their names or credentials. hashCode
     * below uses the same number, so calling setUserNumber on a user already held in a hash-based
     * collection makes it unreachable there.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof User)) {
            return false;
        } else {
            User other = (User) obj;
            return this.getUserNumber() == other.getUserNumber();
        }
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(userNumber);
    }
}
