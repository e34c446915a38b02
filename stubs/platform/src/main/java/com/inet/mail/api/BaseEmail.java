/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.mail.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.logging.Logger;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

/**
 * An e-mail sent through the SMTP server of the configuration: the keys mail.smtp.host (default 127.0.0.1),
 * mail.smtp.port (default 25) and mail.sender (the default sender address, none by default). Subclasses give the
 * parts; send() builds the message, with the inline parts next to the body and the other files as attachments.
 */
public abstract class BaseEmail {

    static final ConfigKey SMTP_HOST = new ConfigKey("mail.smtp.host", "127.0.0.1", String.class);

    static final ConfigKey SMTP_PORT = new ConfigKey("mail.smtp.port", "25", Integer.class);

    static final ConfigKey SENDER = new ConfigKey("mail.sender", "", String.class);

    /**
     * The default sender address of the configuration (mail.sender); null if none is set or it is no valid address.
     */
    public static final BaseEmail.ConfigValue<InternetAddress> PROPERTY_SENDER = () -> {
        String sender = setting(SENDER);
        try {
            return sender == null || sender.isBlank() ? null : new InternetAddress(sender, true);
        } catch (AddressException e) {
            return null;
        }
    };

    /**
     * @return the text encoded for a mail header (RFC 2047) where it holds other than ASCII characters
     */
    public static String encodeMIMEText(String text) {
        try {
            return MimeUtility.encodeText(text, "UTF-8", null);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param addresses addresses separated by comma or semicolon, may be null
     * @param logger told of each entry that is no valid address; such entries are left out
     * @return the valid addresses
     */
    protected static InternetAddress[] getAddresses(String addresses, Logger logger) {
        List<InternetAddress> result = new ArrayList<>();
        if (addresses != null) {
            for (String address : addresses.split("[,;]")) {
                if (!address.isBlank()) {
                    try {
                        result.add(new InternetAddress(address.trim(), true));
                    } catch (AddressException e) {
                        logger.warn("Not a valid e-mail address, left out: " + address.trim() + " (" + e.getMessage() + ")");
                    }
                }
            }
        }
        return result.toArray(new InternetAddress[0]);
    }

    protected abstract String getSubject() throws MessagingException;

    protected abstract InternetAddress[] getTo() throws MessagingException;

    /**
     * @return the copy recipients, null for none
     */
    public InternetAddress[] getCc() {
        return null;
    }

    /**
     * @return the blind copy recipients, null for none
     */
    public InternetAddress[] getBcc() {
        return null;
    }

    protected abstract String getMessage() throws MessagingException;

    /**
     * @return the subtype of the body's text: "HTML" or "plain"
     */
    protected abstract String getMessageMime() throws MessagingException;

    protected abstract Logger getLogger();

    protected abstract Properties getHeaders();

    /**
     * @return the parts besides the body, null for none
     */
    protected abstract MailDataSource[] getFiles() throws MessagingException;

    /**
     * Called with the built message before it is sent.
     * @return the messages to send in its place
     */
    protected Collection<MimeMessage> willSend(MimeMessage message) throws MessagingException {
        return Collections.singletonList(message);
    }

    /**
     * Sends with the default sender of the configuration.
     * @throws MessagingException if the configuration has no sender, or building or sending fails
     */
    public void send() throws MessagingException {
        InternetAddress sender = PROPERTY_SENDER.get();
        if (sender == null) {
            throw new MessagingException("No sender address: the configuration sets none in " + SENDER.getKey());
        }
        send(sender);
    }

    /**
     * Sends with the given sender.
     * @throws MessagingException if building or sending fails
     */
    public void send(InternetAddress sender) throws MessagingException {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", setting(SMTP_HOST));
        props.setProperty("mail.smtp.port", setting(SMTP_PORT));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(sender);
        message.setRecipients(RecipientType.TO, getTo());
        message.setRecipients(RecipientType.CC, getCc());
        message.setRecipients(RecipientType.BCC, getBcc());
        message.setSubject(getSubject(), "UTF-8");
        message.setSentDate(new Date());
        Properties headers = getHeaders();
        if (headers != null) {
            for (String name : headers.stringPropertyNames()) {
                message.setHeader(name, encodeMIMEText(headers.getProperty(name)));
            }
        }
        String subtype = getMessageMime().toLowerCase(Locale.ROOT);
        MailDataSource[] files = getFiles();
        if (files == null || files.length == 0) {
            message.setText(getMessage(), "UTF-8", subtype);
        } else {
            MimeBodyPart body = new MimeBodyPart();
            body.setText(getMessage(), "UTF-8", subtype);
            MimeMultipart related = new MimeMultipart("related");
            related.addBodyPart(body);
            MimeMultipart mixed = new MimeMultipart("mixed");
            for (MailDataSource file : files) {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new PartSource(file)));
                if (file.getName() != null) {
                    part.setFileName(encodeMIMEText(file.getName()));
                }
                if (file.isInlined()) {
                    part.setContentID("<" + file.getCID() + ">");
                    part.setDisposition(Part.INLINE);
                    related.addBodyPart(part);
                } else {
                    part.setDisposition(Part.ATTACHMENT);
                    mixed.addBodyPart(part);
                }
            }
            MimeBodyPart content = body;
            if (related.getCount() > 1) {
                content = new MimeBodyPart();
                content.setContent(related);
            }
            if (mixed.getCount() == 0) {
                message.setContent(related);
            } else {
                mixed.addBodyPart(content, 0);
                message.setContent(mixed);
            }
        }
        message.saveChanges();
        for (MimeMessage mail : willSend(message)) {
            Transport.send(mail);
        }
    }

    private static String setting(ConfigKey key) {
        return ConfigurationManager.getInstance().getCurrent().get(key);
    }

    /**
     * A setting of the configuration.
     */
    public interface ConfigValue<T> {

        /**
         * @return the current value
         */
        T get();
    }

    /**
     * A MailDataSource as an activation DataSource.
     */
    private static class PartSource implements DataSource {

        private final MailDataSource source;

        PartSource(MailDataSource source) {
            this.source = source;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return source.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return source.getOutputStream();
        }

        @Override
        public String getContentType() {
            return source.getContentType() == null ? "application/octet-stream" : source.getContentType();
        }

        @Override
        public String getName() {
            return source.getName();
        }
    }
}
