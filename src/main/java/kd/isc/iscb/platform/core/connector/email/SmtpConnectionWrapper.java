/*
 * Sends mail through SMTP for the connector. test only opens and closes a transport. send first
 * builds a MimeMessage through buildMessage, then connects with the configured user and newpwd and
 * delivers to every TO and CC address. Each call creates its own Session from getProps and the
 * config, and closeTransport runs in a finally block, so the transport is closed whether sending
 * succeeds or fails. Failures surface as IscBizException rather than as a false return.
 */
package kd.isc.iscb.platform.core.connector.email;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;

public class SmtpConnectionWrapper extends ConnectionWrapper {

    private static final String DEFAULT_CHARSET = "utf-8";
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final String PROTOCOL = "smtp";

    public SmtpConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
    }

    public void test() {
        Transport ts = null;
        DynamicObject cfg = getConfig();
        Session session = EmailUtil.getSession(getProps(), cfg);

        try {
            ts = session.getTransport();
            ts.connect();
        } catch (MessagingException e) {
            throw new IscBizException(ResManager.loadKDString("邮件连接失败，原因是：", "SmtpConnectionWrapper_test",
                    "isc-iscb-connector-email", new Object[0]), e);
        } finally {
            closeTransport(ts);
        }
    }

    /**
     * toEmailMap supplies to, cc, subject and content; billMap must be non-null because
     * buildMessage calls isEmpty on it. True is returned only after sendMessage completes.
     */
    public boolean send(Map<String, Object> toEmailMap, Map<String, String> billMap) {
        DynamicObject cfg = getConfig();
        Session session = EmailUtil.getSession(getProps(), cfg);
        Transport ts = null;

        try {
            // The message is built before connecting, so a missing recipient or a malformed
            // address fails without opening a connection.
            MimeMessage message = buildMessage(session, toEmailMap, billMap);
            ts = session.getTransport();
            // Unlike test, which connects with no arguments, sending passes the user and newpwd
            // config values explicitly.
            ts.connect(cfg.getString("user"), cfg.getString("newpwd"));
            ts.sendMessage(message, message.getAllRecipients());
            return true;
        } catch (MessagingException e) {
            throw new IscBizException(ResManager.loadKDString("邮件发送失败，原因是：", "SmtpConnectionWrapper_send",
                    "isc-iscb-connector-email", new Object[0]), e);
        }  finally {
            closeTransport(ts);
        }
    }

    /**
     * Assembles a multipart message: one body part with the content, then whatever
     * EmailUtil.buildMultipart adds from billMap. The configured user is the sender, and one
     * charset serves subject, body type and added parts.
     */
    private MimeMessage buildMessage(Session session, Map<String, Object> toEmailMap, Map<String, String> billMap)
            throws MessagingException {

        DynamicObject cfg = getConfig();
        // An empty charset setting falls back to utf-8.
        String charset = StringUtil.isEmpty(cfg.getString("charset")) ? DEFAULT_CHARSET : cfg.getString("charset");

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(cfg.getString("user")));

        String to = D.s(toEmailMap.get("to"));
        // A missing TO list is rejected with its own message before any recipient is set; cc is
        // optional.
        if (StringUtil.isEmpty(to)) {
            throw new IscBizException(ResManager.loadKDString("邮件发送，收件人邮箱为空。", "SmtpConnectionWrapper_cc",
                    "isc-iscb-connector-email", new Object[0]));
        }
        String cc = D.s(toEmailMap.get("cc"));

        try {
            // InternetAddress.parse accepts a comma-separated list, so one string can carry
            // several recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (!StringUtil.isEmpty(cc)) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            // A null encoding lets MimeUtility choose B or Q encoding; a plain ASCII subject is
            // left as it is, and a blank one leaves the header out.
            String subject = D.s(toEmailMap.get("subject"));
            message.setSubject(subject == null ? null : MimeUtility.encodeText(subject, charset, null), charset);
        } catch (UnsupportedEncodingException e) {
            throw new IscBizException(ResManager.loadKDString("邮件标题encode失败是：", "SmtpConnectionWrapper_encode",
                    "isc-iscb-connector-email", new Object[0]), e);
        }

        String type = EmailUtil.getType(charset);

        MimeBodyPart content = new MimeBodyPart();
        // Json2.toString turns the content value into text, and EmailUtil.getType supplies the
        // content type for the chosen charset.
        content.setContent(Json2.toString(toEmailMap.get("content")), type);
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(content);

        if (!billMap.isEmpty()) {
            EmailUtil.buildMultipart(multipart, billMap, charset);
        }
        message.setContent(multipart);
        message.setSentDate(new Date());
        // saveChanges updates headers such as Content-Type and Message-ID from the final content,
        // so it has to follow setContent.
        message.saveChanges();
        return message;
    }

    private Properties getProps() {

        DynamicObject cfg = getConfig();
        // attr1 is seconds converted to milliseconds, e.g. 10 becomes 10000; 0 or below uses 3000
        // ms for both connect and read timeouts.
        int timeout = D.i(cfg.get("attr1")) <= 0 ? DEFAULT_TIMEOUT : D.i(cfg.get("attr1")) * 1000;

        //配置连接参数
        Properties props = new Properties();

        props.setProperty("mail.transport.protocol", PROTOCOL);
        props.setProperty("mail.smtp.host", D.s(cfg.get("server_ip")));
        props.setProperty("mail.smtp.port", D.s(cfg.get("server_port")));
        // Authentication is always switched on, which matches send passing credentials to connect.
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.smtp.connectiontimeout", D.s(timeout));
        props.setProperty("mail.smtp.timeout", D.s(timeout));

        // attr2 turns on SSL through an SSL socket factory on the server port; fallback is false,
        // so the connection does not drop back to a plain socket.
        if (D.x(cfg.get("attr2"))) {
            props.setProperty("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.smtp.ssl.enable", "true");
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.setProperty("mail.smtp.socketFactory.fallback", "false");
            props.setProperty("mail.smtp.socketFactory.port", D.s(cfg.get("server_port")));
        }
        return props;
    }

    /**
     * Accepts null so it can run in a finally block when no transport was obtained; a close
     * failure is reported as an IscBizException.
     */
    private void closeTransport(Transport ts) {
        if (ts != null) {
            try {
                ts.close();
            } catch (MessagingException e) {
                throw new IscBizException(ResManager.loadKDString("关闭邮件发送失败，原因是：", "SmtpConnectionWrapper_sendClose",
                        "isc-iscb-connector-email", new Object[0]), e);
            }
        }
    }
}
