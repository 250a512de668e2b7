package com.mivivia.utils;

/**
 * The subject and message of one email template file in emailtemplates/.
 */
public class EmailTemplate {

    private final String subject;
    private final String message;

    public EmailTemplate(String subject, String message) {
        this.subject = subject;
        this.message = message;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
