/*
 * Drives the email connector types end to end against live servers: a dovecot for IMAP and POP3,
 * and a GreenMail for SMTP plus a second IMAP server. Each test saves isc_connection_config
 * records through config, then calls connector actions by config number through host("conn", ...),
 * where error text comes back as a plain string and anything else is parsed as JSON. Messages to
 * search or receive are put straight into a dovecot mailbox by IMAP APPEND, and the Message-ID
 * that append returns is the key the actions look up. Both servers are shared by all tests,
 * started once before them and stopped once after.
 */
package kd.isc.iscb.platform.core.connector.email;

import static kd.isc.Fixtures.save;
import static kd.isc.ServiceLookupTest.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.Fixtures;
import kd.isc.iscb.service.ISCDataCopyService;
import kd.isc.iscb.servicehelper.ServiceFactory;
import kd.isc.iscb.util.misc.Json;

class EmailConnectorsTest {
    private static Dovecot dovecot;
    private static GreenMail smtp;
    private static int smtpPort;
    private static int greenImapPort;
    /**
     * Suffix on every saved config number, so numbers from one run differ from those of earlier
     * runs.
     */
    private static final String TAG = String.valueOf(System.nanoTime());

    @BeforeAll
    static void start() throws Exception {
        // Three mailbox users, one per test that reads mail, so the search test's lists hold only
        // the message it appended itself.
        dovecot = new Dovecot("search@localhost", "imap@localhost", "pop@localhost");
        smtpPort = Dovecot.freePort();
        greenImapPort = Dovecot.freePort();
        // GreenMail listens on two freshly picked loopback ports: SMTP receives what smtp_send
        // delivers, and its IMAP server is searched once as an empty mailbox.
        smtp = new GreenMail(new ServerSetup[]{new ServerSetup(smtpPort, "127.0.0.1", "smtp"), new ServerSetup(greenImapPort, "127.0.0.1", "imap")});
        smtp.start();
        // The sender login and password match the "user" and "newpwd" values that config saves.
        smtp.setUser("sender@localhost", "sender@localhost", "secret");
    }

    @AfterAll
    static void stop() throws Exception {
        smtp.stop();
        dovecot.close();
    }

    /**
     * Defaults come first and the extra pairs in more are appended after them; the returned number
     * is the handle that host("conn") and testConnection take. For example config("smtp", "SMTP",
     * p, "sender@localhost", "charset", "gbk") stores number "smtp"+TAG with charset gbk and
     * password secret.
     */
    private static String config(String name, String type, int port, String user, Object... more) {
        Object[] kv = new Object[]{"number", name + TAG, "type", type, "server_ip", "127.0.0.1", "server_port", port, "user", user, "newpwd", "secret"};
        Object[] all = new Object[kv.length + more.length];
        System.arraycopy(kv, 0, all, 0, kv.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        save("isc_connection_config", all);
        return name + TAG;
    }

    /**
     * Builds a multipart/mixed message whose first part is a multipart/alternative of plain and
     * HTML text and whose second part is the 10-byte attachment a.bin, then appends it to the
     * user's INBOX over IMAP without sending it.
     */
    private static String append(String user, String subject) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.imap.host", "127.0.0.1");
        props.setProperty("mail.imap.port", String.valueOf(dovecot.imapPort));
        Session session = Session.getInstance(props);
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress("from@localhost"));
        msg.setRecipients(Message.RecipientType.TO, "to@localhost");
        msg.setRecipients(Message.RecipientType.CC, "cc@localhost");
        msg.setSubject(subject, "utf-8");
        msg.setSentDate(new java.util.Date());
        MimeMultipart alternative = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText("纯文本", "utf-8");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<b>网页</b>", "text/html;charset=utf-8");
        alternative.addBodyPart(plain);
        alternative.addBodyPart(html);
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(alternative);
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new ByteArrayDataSource("file bytes".getBytes(StandardCharsets.UTF_8), "application/octet-stream")));
        file.setFileName("a.bin");
        file.setDisposition(MimeBodyPart.ATTACHMENT);
        MimeMultipart mixed = new MimeMultipart("mixed");
        mixed.addBodyPart(body);
        mixed.addBodyPart(file);
        msg.setContent(mixed);
        // saveChanges fills in the Message-ID header that getMessageID returns below.
        msg.saveChanges();
        try (Store store = session.getStore("imap")) {
            store.connect(user, "secret");
            Folder inbox = store.getFolder("INBOX");
            inbox.appendMessages(new Message[]{msg});
        }
        return msg.getMessageID();
    }

    @SuppressWarnings("unchecked")
    private static <T> T conn(String... args) {
        String out = host(concat("conn", args));
        return out.startsWith("error: ") ? (T) out : (T) Json.toObject(out);
    }

    private static String[] concat(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /**
     * Each type is checked once against its live server and once against a port nothing listens
     * on; failures carry the Chinese connection-failure prefix in message.
     */
    @Test
    void eachTypeIsTestedThroughItsFactory() {
        ISCDataCopyService dc = (ISCDataCopyService) ServiceFactory.getService("ISCDataCopyService");
        assertEquals(true, dc.testConnection(config("imapok", "IMAP", dovecot.imapPort, "imap@localhost")).get("success"));
        assertEquals(true, dc.testConnection(config("pop3ok", "POP3", dovecot.pop3Port, "pop@localhost")).get("success"));
        assertEquals(true, dc.testConnection(config("smtpok", "SMTP", smtpPort, "sender@localhost")).get("success"));
        for (String type : new String[]{"IMAP", "POP3", "SMTP"}) {
            // Nothing was started on this freshly freed port, so the connection attempt fails.
            Map<String, Object> failed = dc.testConnection(config("bad" + type, type, Dovecot.freePort(), "x@localhost"));
            assertEquals(false, failed.get("success"));
            assertTrue(((String) failed.get("message")).startsWith("邮件连接失败，原因是："), (String) failed.get("message"));
        }
    }

    @Test
    void smtpSendDeliversToEveryRecipientWithTheBillsAttachments() throws Exception {
        // The config asks for gbk; the checks below show subject and body still decode back to the
        // same Chinese text.
        String cn = config("smtp", "SMTP", smtpPort, "sender@localhost", "charset", "gbk");
        String mail = "{\"to\":\"a@localhost,b@localhost\",\"cc\":\"c@localhost\",\"subject\":\"你好\",\"content\":\"正文内容\"}";
        // Arguments after the action are the mail JSON and a bill map; "{}" sends no bill
        // attachments.
        assertEquals(Boolean.TRUE, conn(cn, "smtp_send", mail, "{}"));
        MimeMessage[] received = smtp.getReceivedMessages();
        // GreenMail keeps one copy per recipient, so two to-addresses plus one cc give 3 messages.
        assertEquals(3, received.length);
        assertEquals("你好", received[0].getSubject());
        assertTrue(received[0].getContentType().contains("multipart"));
        // The content sits in the first body part of a multipart message.
        assertEquals("正文内容", ((MimeMultipart) received[0].getContent()).getBodyPart(0).getContent());

        // A bill with one attachment-field row pointing at a bd_attachment whose url is
        // /demo/f.txt, plus one panel file p.txt attached through Fixtures.
        DynamicObject att = save("bd_attachment", "name", "f.txt", "url", "/demo/f.txt");
        DynamicObject bill = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("isc_demo_bill");
        bill.set("billno", "M" + TAG);
        bill.getDynamicObjectCollection("attachments").addNew().set("fbasedataId", att.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bill});
        Fixtures.attach(bill, "p.txt", "panel");
        String billMap = "{\"entityName\":\"isc_demo_bill\",\"id\":\"" + bill.getPkValue() + "\",\"attPanel\":\"attachmentpanel\",\"attField\":\"attachments\"}";
        // Purging makes index 0 below the message from the next send.
        smtp.purgeEmailFromAllMailboxes();
        conn(cn, "smtp_send", "{\"to\":\"a@localhost\",\"subject\":\"s\",\"content\":\"c\"}", billMap);
        MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
        // Three parts: the text content, then the panel file's download link with path
        // /isc_demo_bill/<bill id>/p.txt, then the field attachment's link built from its stored
        // url.
        assertEquals(3, parts.getCount());
        assertTrue(((String) parts.getBodyPart(1).getContent()).matches("http://localhost:8080/attachment/download.do\\?path=/isc_demo_bill/\\d+/p.txt"));
        assertEquals("http://localhost:8080/attachment/download.do?path=/demo/f.txt", parts.getBodyPart(2).getContent());
        smtp.purgeEmailFromAllMailboxes();
        // Without a subject key the mail is still sent, just with no Subject header.
        assertEquals(Boolean.TRUE, conn(cn, "smtp_send", "{\"to\":\"a@localhost\",\"content\":\"c\"}", "{}"));
        assertNull(smtp.getReceivedMessages()[0].getSubject());

        // Input errors come back as text: an empty to field, and an attField without entityName.
        assertTrue(((String) conn(cn, "smtp_send", "{\"to\":\"\"}", "{}")).contains("邮件发送，收件人邮箱为空。"));
        assertTrue(((String) conn(cn, "smtp_send", "{\"to\":\"a@localhost\",\"subject\":\"s\"}", "{\"attField\":\"attachments\"}")).contains("单据标识entityName不能为空。"));
        // Only two arguments follow the action, so the host rejects the call before sending.
        assertEquals("error: 参数个数不匹配。", conn(cn, "smtp_send", "{}"));
    }

    @Test
    void searchesFilterBySeenAndDate() throws Exception {
        String id = append("search@localhost", "查找");
        String imap = config("isearch", "IMAP", dovecot.imapPort, "search@localhost");
        String pop3 = config("psearch", "POP3", dovecot.pop3Port, "search@localhost");
        // imap_search takes a seen flag, dateFrom and dateTo as JSON strings: "false" finds the
        // unread appended message, "true" finds nothing, and a range ending 2000-01-02 excludes a
        // message dated now.
        assertEquals(Collections.singletonList(id), conn(imap, "imap_search", "\"false\"", "\"2000-01-01\"", "\"\""));
        assertEquals(Collections.emptyList(), conn(imap, "imap_search", "\"true\"", "\"2000-01-01\"", "\"\""));
        assertEquals(Collections.emptyList(), conn(imap, "imap_search", "\"\"", "\"2000-01-01\"", "\"2000-01-02\""));
        // A dateTo of today still returns the message, so the end day counts as inside the range.
        assertEquals(Collections.singletonList(id), conn(pop3, "pop3_search", "\"\"", "\"2000-01-01\"", "\"2999-01-01\""));
        assertEquals(Collections.singletonList(id), conn(pop3, "pop3_search", "\"\"", "\"2000-01-01\"", Json.toString(LocalDate.now().toString())));
        String noId = config("gsearch", "IMAP", greenImapPort, "sender@localhost");
        // The GreenMail sender mailbox holds no mail here, so the search yields an empty list
        // rather than an error.
        assertEquals(Collections.emptyList(), conn(noId, "imap_search", "\"\"", "\"2000-01-01\"", "\"\""));
        // A dateFrom in the future excludes everything, and an empty dateFrom is rejected with an
        // error.
        assertEquals(Collections.emptyList(), conn(pop3, "pop3_search", "\"\"", "\"2999-01-01\"", "\"\""));
        assertTrue(((String) conn(imap, "imap_search", "\"\"", "\"\"", "\"\"")).contains("开始日期dateFrom不能为空。"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void imapReceiveReadsTheWholeMessageAndMarksItSeen() throws Exception {
        String id = append("imap@localhost", "收件");
        // attr8 READ_WRITE lets the receive change the message's flags, and attr9 is JSON whose
        // name reaches dovecot, which logs it because of imap_id_log.
        String cn = config("irecv", "IMAP", dovecot.imapPort, "imap@localhost", "attr8", "READ_WRITE", "attr9", "{\"name\":\"isc-test\"}");
        Map<String, Object> msg = conn(cn, "imap_receive", Json.toString(id));
        assertEquals("收件", msg.get("subject"));
        assertEquals("from@localhost", msg.get("from"));
        assertEquals("to@localhost", msg.get("to"));
        assertEquals("cc@localhost", msg.get("cc"));
        assertTrue(msg.get("sentDate") instanceof Number);
        // contents keeps the alternative parts in order: the plain text first, then the HTML part
        // flagged isPlain false; attachment bytes arrive Base64-encoded in fileByte.
        List<Map<String, Object>> contents = (List<Map<String, Object>>) msg.get("contents");
        assertEquals("纯文本", contents.get(0).get("text"));
        assertEquals(false, contents.get(1).get("isPlain"));
        Map<String, Object> file = ((List<Map<String, Object>>) msg.get("attachments")).get(0);
        assertEquals("a.bin", file.get("fileName"));
        assertEquals("file bytes", new String(Base64.getDecoder().decode((String) file.get("fileByte")), StandardCharsets.UTF_8));
        // The unread-only search is now empty, showing that the receive marked the message seen.
        assertEquals(Collections.emptyList(), conn(cn, "imap_search", "\"false\"", "\"2000-01-01\"", "\"\""));
        assertTrue(dovecot.log().contains("isc-test"));
        // An unknown Message-ID yields JSON null rather than an error.
        assertEquals(null, (Object) conn(cn, "imap_receive", "\"<none@x>\""));
        // A tiny attr5 limit makes the 10-byte a.bin too large; the error reports the limit as 1
        // byte and names the file.
        String small = config("ismall", "IMAP", dovecot.imapPort, "imap@localhost", "attr5", "0.000001");
        assertTrue(((String) conn(small, "imap_receive", Json.toString(id))).contains("最大支持获取文件大小为[1 字节], 文件名为[a.bin]"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void pop3ReceiveReadsTheMessageAndDeletesItWhenWritable() throws Exception {
        String id = append("pop@localhost", "邮局");
        // Without attr8 the POP3 receive leaves the message on the server, so a later search still
        // finds it.
        String read = config("precv", "POP3", dovecot.pop3Port, "pop@localhost");
        Map<String, Object> msg = conn(read, "pop3_receive", Json.toString(id));
        assertEquals("邮局", msg.get("subject"));
        assertEquals("a.bin", ((List<Map<String, Object>>) msg.get("attachments")).get(0).get("fileName"));
        assertEquals(Collections.singletonList(id), conn(read, "pop3_search", "\"\"", "\"2000-01-01\"", "\"\""));
        // With attr8 READ_WRITE the receive deletes the message, after which the read-only
        // config's search is empty and its receive returns null.
        String write = config("pdel", "POP3", dovecot.pop3Port, "pop@localhost", "attr8", "READ_WRITE");
        assertEquals("邮局", ((Map<String, Object>) conn(write, "pop3_receive", Json.toString(id))).get("subject"));
        assertEquals(Collections.emptyList(), conn(read, "pop3_search", "\"\"", "\"2000-01-01\"", "\"\""));
        assertEquals(null, (Object) conn(read, "pop3_receive", "\"<none@x>\""));
    }
}
