// Stand-in of the app's backend for development and tests: the outbox. What the real backend would
// send out of the machine (the OTP SMS, the push messages of the notify routes) is kept here and
// printed to stdout instead. Tests in the same JVM read it.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Outbox {

    /** One message that would have left the machine. Fields that do not apply are null. */
    public static class Message {
        /** "sms" or "push". */
        public final String kind;
        /** A mobile number for an SMS, a topic for a push ("all" or "drain_<id>"). */
        public final String to;
        /** SMS: the full text. Push: null. */
        public final String text;
        /** Push: "news", "dams" or "articles" (the tab the notification opens). */
        public final String type;
        public final String title;
        public final String body;
        public final String image;

        Message(String kind, String to, String text, String type, String title, String body, String image) {
            this.kind = kind;
            this.to = to;
            this.text = text;
            this.type = type;
            this.title = title;
            this.body = body;
            this.image = image;
        }

        @Override
        public String toString() {
            if ("sms".equals(kind)) {
                return "[outbox] sms to " + to + ": " + text.replace("\n", "\\n");
            }
            return "[outbox] push to " + to + ": type=" + type + " title=" + title + " body=" + body
                    + (image != null ? " image=" + image : "");
        }
    }

    private static final Pattern OTP = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    /** Every message so far, oldest first. Thread-safe; iterating it sees a snapshot. */
    public final List<Message> messages = new CopyOnWriteArrayList<>();

    void sms(String mobile, String text) {
        add(new Message("sms", mobile, text, null, null, null, null));
    }

    void push(String topic, String type, String title, String body, String image) {
        add(new Message("push", topic, null, type, title, body, image));
    }

    private void add(Message m) {
        messages.add(m);
        System.out.println(m);
    }

    /** The text of the last SMS sent to this mobile, or null. */
    public String lastSms(String mobile) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if ("sms".equals(m.kind) && m.to.equals(mobile)) {
                return m.text;
            }
        }
        return null;
    }

    /** The OTP (first run of 6 digits) of the last SMS sent to this mobile, or null. */
    public String lastOtp(String mobile) {
        String text = lastSms(mobile);
        if (text == null) {
            return null;
        }
        Matcher m = OTP.matcher(text);
        return m.find() ? m.group() : null;
    }

    /** The push messages so far, oldest first. */
    public List<Message> pushes() {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if ("push".equals(m.kind)) {
                list.add(m);
            }
        }
        return list;
    }

    public void clear() {
        messages.clear();
    }
}
