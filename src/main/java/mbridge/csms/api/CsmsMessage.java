/*
 * One message as MessageStore persists it (state, count, title, subject, content, timestamp) with
 * its record id and sequence. The subject is the other party's number; the content is the text as
 * sent, a colour message in CsmsCodec's layout or plain text.
 *
 * A message from the licence server (subject 6795) whose content starts with "<csmslicense>" is a
 * licence message. Its layout is
 *   <csmslicense>TYPE|SEQUENCE|DATE|EXTRA|MESSAGE
 * with TYPE 1 activate, 2 renew, 3 show MESSAGE and offer to register again, 4 set a new period;
 * SEQUENCE a number; DATE in DD-MM-YYYY; EXTRA a day count; MESSAGE the text to show, which may
 * itself hold '|'. For example "<csmslicense>3|0|16-12-2026|0|Not registered". Such a message
 * takes state 255 when it is built from its fields. The same content from any other number stays an
 * ordinary message.
 */
package mbridge.csms.api;

public class CsmsMessage {
    public static final String LICENSE_PREFIX = "<csmslicense>";
    public static final String LICENSE_NUMBER = "6795";

    private int recordId;
    private long sequence;
    private int state;
    private int count;
    private String title = "";
    private String subject = "";
    private String content = "";
    private long timestamp;

    /* licence message fields */
    private int type;
    private String date = "";
    private String extra = "";
    private String message = "";

    public CsmsMessage(int recordId) {
        this.recordId = recordId;
        this.sequence = recordId;
    }

    public CsmsMessage(int recordId, int count, String title, String subject, long timestamp, String content, int state) {
        this(recordId);
        this.count = count;
        this.title = title;
        this.subject = subject;
        this.timestamp = timestamp;
        this.content = content;
        this.state = state;
        if (LICENSE_NUMBER.equals(subject) && content != null && content.startsWith(LICENSE_PREFIX)) {
            parseLicense(content.substring(LICENSE_PREFIX.length()));
        }
    }

    // Reads TYPE|SEQUENCE|DATE|EXTRA|MESSAGE; content that does not hold all five stays ordinary.
    private void parseLicense(String fields) {
        String[] parts = new String[5];
        int from = 0;
        for (int i = 0; i < 4; i++) {
            int end = fields.indexOf('|', from);
            if (end < 0) { return; }
            parts[i] = fields.substring(from, end);
            from = end + 1;
        }
        parts[4] = fields.substring(from);
        try {
            type = Integer.parseInt(parts[0]);
            sequence = Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            return;
        }
        date = parts[2];
        extra = parts[3];
        message = parts[4];
        state = 255;
    }

    public int getRecordId() { return recordId; }

    public long getSequence() { return sequence; }
    public void setSequence(long sequence) { this.sequence = sequence; }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public int getType() { return type; }
    public String getDate() { return date; }
    public String getExtra() { return extra; }
    public String getMessage() { return message; }

    /**
     * The plain text, without the encoded colour part.
     */
    public String getText() {
        return CsmsCodec.textOf(content);
    }

    /**
     * The sender's tag stamped into a colour message; empty when the content holds none.
     */
    public String getCode() {
        return CsmsCodec.tagOf(content);
    }
}
