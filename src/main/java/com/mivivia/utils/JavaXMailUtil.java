/*
 * Sends HTML email through an SMTP server that needs authentication, using JavaMail. sendMail
 * builds the session from the STARTTLS properties and logs in with the stored address and
 * password. sendMessage fills an email template for one user and credential, sends it, and saves a
 * flag on the credential recording which notice has gone out.
 */
package com.mivivia.utils;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.User;

import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class JavaXMailUtil {

    private String emailAddress;
    private String displayName;
    private String password;
    private String host;
    private int port;

    public JavaXMailUtil(String emailAddress, String password, String displayName, String host, int port) {
        this.emailAddress = emailAddress;
        this.displayName = displayName;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    public void sendMail(String mailTo, String mailSubject, String mailText) throws Exception {
        Properties config = getTLSConfiguration();
        // The authenticator hands JavaMail the stored address and password whenever the server
        // asks for a login.
        Session session = Session.getInstance(config, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(emailAddress, password);
            }
        });

        Message message = new MimeMessage(session);
        message.setSentDate(new Date());

        // With an empty display name the sender is the bare address; otherwise the name is shown
        // alongside the address.
        if (displayName.isEmpty()) {
            message.setFrom(new InternetAddress(emailAddress));
        } else {
            message.setFrom(new InternetAddress(emailAddress, displayName));
        }
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(mailTo));
        message.setSubject(mailSubject);
        // The body is sent as text/html, so template text is read as HTML markup.
        message.setContent(mailText, "text/html");
        Transport.send(message);
    }

    private Properties getTLSConfiguration() {
        // An anonymous Properties subclass is filled in its instance initializer. Both timeouts
        // are 5000 ms, and STARTTLS upgrades a plain connection to TLS 1.2 on the configured port.
        return new Properties() {
            {
                put("mail.smtp.auth", "true");
                put("mail.smtp.host", host);
                put("mail.smtp.port", port + "");
                put("mail.smtp.timeout", "5000");
                put("mail.smtp.connectiontimeout", "5000");
                put("mail.smtp.starttls.enable", "true");
                put("mail.smtp.ssl.protocols", "TLSv1.2");
            }
        };
    }

    private Properties getSSLConfiguration() {
        // Implicit-SSL variant: the SSL socket factory wraps the connection from the start on the
        // same port, instead of upgrading it with STARTTLS.
        return new Properties() {
            {
                put("mail.smtp.auth", "true");
                put("mail.smtp.host", host);
                put("mail.smtp.port", port + "");
                put("mail.smtp.socketFactory.port", port + "");
                put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                put("mail.smtp.timeout", "5000");
                put("mail.smtp.connectiontimeout", "5000");
            }
        };
    }

    /**
     * Replaces {sourcename}, {username} and {expirydate} in subject and body. Inserted values are
     * quoted, so $ and \ in them are taken literally.
     */
    public void sendMessage(EmailTemplate expired, User user, User.Credential credential, String type) throws Exception {
        // The subject only has {sourcename} replaced; the other placeholders are filled in the
        // body alone.
        String subject = expired.getSubject().replaceAll("\\{sourcename}", Matcher.quoteReplacement(IPTVBoss.getSourceManager().getSource(credential.getSourceId()).getName()));
        String userMessage = expired.getMessage().replaceAll("\\{sourcename}", Matcher.quoteReplacement(IPTVBoss.getSourceManager().getSource(credential.getSourceId()).getName()))
                .replaceAll("\\{username}", Matcher.quoteReplacement(user.getUserName()))
                .replaceAll("\\{expirydate}", Matcher.quoteReplacement(Utils.convertDate(credential.getExpiry())));
        // Mail goes out through the application-wide instance from IPTVBoss.getJavaXMailUtil(), so
        // that instance's server settings apply. If sending throws, no notice flag is set and the
        // user is not saved.
        IPTVBoss.getJavaXMailUtil().sendMail(user.getEmailAddress(), subject, userMessage);
        // "expired" and "expiry" match regardless of case. Any other type sets no flag, but the
        // user is still saved.
        if (type.equalsIgnoreCase("expired")) {
            credential.setSentExpiredNotice(true);
        } else if (type.equalsIgnoreCase("expiry")) {
            credential.setSentExpiryNotice(true);
        }
        IPTVBoss.getDatabase().updateUser(user);
    }
}
