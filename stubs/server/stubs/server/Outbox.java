/*
 * Stand-in for the mail the real app server sends (login PINs, friend invitations, support mail):
 * nothing leaves the machine; each mail is kept in memory and appended to a text file that a
 * person can read (path from StandInServers, default target/standin-outbox.txt).
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Outbox {

    /** One mail as the server would have sent it. */
    public static final class Mail {
        public final long sentMs;
        public final String to;
        public final String subject;
        public final String body;

        Mail(long sentMs, String to, String subject, String body) {
            this.sentMs = sentMs;
            this.to = to;
            this.subject = subject;
            this.body = body;
        }

        @Override
        public String toString() {
            return "Date: " + new Date(sentMs) + "\nTo: " + to + "\nSubject: " + subject + "\n\n" + body + "\n";
        }
    }

    private final List<Mail> mails = new ArrayList<>();
    private final Path file;

    Outbox(Path file) {
        this.file = file;
    }

    synchronized void send(String to, String subject, String body) {
        Mail mail = new Mail(System.currentTimeMillis(), to, subject, body);
        mails.add(mail);
        if (file != null) {
            try {
                if (file.getParent() != null) Files.createDirectories(file.getParent());
                Files.write(file, (mail + "----\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("outbox: cannot write " + file + ": " + e);
            }
        }
    }

    public synchronized List<Mail> mails() {
        return new ArrayList<>(mails);
    }

    /** Mails sent to this address, oldest first. */
    public synchronized List<Mail> mailsTo(String address) {
        List<Mail> out = new ArrayList<>();
        for (Mail m : mails) {
            if (m.to != null && m.to.equalsIgnoreCase(address)) out.add(m);
        }
        return out;
    }

    /** The PIN in the newest login mail to this address, or null. */
    public synchronized String lastPinFor(String address) {
        List<Mail> list = mailsTo(address);
        for (int i = list.size() - 1; i >= 0; i--) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("PIN: (\\d{4})").matcher(list.get(i).body);
            if (m.find()) return m.group(1);
        }
        return null;
    }
}
