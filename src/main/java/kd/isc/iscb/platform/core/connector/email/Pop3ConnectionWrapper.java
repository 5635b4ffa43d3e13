/*
 * Reads mail from a POP3 inbox for the connector. test only proves that a store connection opens.
 * search returns the Message-IDs of inbox messages that match status and date filters. receive
 * fetches one message by Message-ID and hands it to EmailUtil for parsing. Each call builds its
 * own Session from getProps and the config, opens a fresh store, and closes store and folder in a
 * finally block, so no connection state is kept between calls. Config field attr8 chooses
 * read-write or read-only folder access.
 */
package kd.isc.iscb.platform.core.connector.email;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Pop3ConnectionWrapper extends ConnectionWrapper {

    private static final Log LOGGER = LogFactory.getLog(Pop3ConnectionWrapper.class);

    private static final int DEFAULT_TIMEOUT = 3000;
    private static final String PROTOCOL = "pop3";
    private static final String INBOX = "INBOX";

    public Pop3ConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
    }

    /**
     * Opens and closes a store connection only to check the settings; a MessagingException becomes
     * an IscBizException with the cause attached, and the store is closed even on failure.
     */
    public void test() {
        DynamicObject cfg = getConfig();
        Session session = EmailUtil.getSession(getProps(), cfg);

        Store store = null;

        try {
            store = session.getStore();
            store.connect();
        } catch (MessagingException e) {
            throw new IscBizException(ResManager.loadKDString("邮件连接失败，原因是：", "Pop3ConnectionWrapper_test",
                    "isc-iscb-connector-email", new Object[0]), e);
        } finally {
            EmailUtil.close(store, null, false);
        }
    }

    /**
     * Filter terms come from EmailUtil.buildPop3Terms; when nothing matches, the result is an
     * empty list rather than null.
     */
    public List<String> search(Object status, Object dateFrom, Object dateTo) {

        DynamicObject cfg = getConfig();
        Session session = EmailUtil.getSession(getProps(), cfg);

        Store store = null;
        Folder folder = null;

        try {
            store = session.getStore();
            store.connect();

            folder = store.getFolder(INBOX);
            // Any attr8 value other than exactly READ_WRITE, including null, opens the folder
            // read-only.
            int type = "READ_WRITE".equals(cfg.getString("attr8")) ? Folder.READ_WRITE : Folder.READ_ONLY;
            folder.open(type);
            Message[] messages = folder.search(EmailUtil.buildPop3Terms(status, dateFrom, dateTo));

            List<String> msgList =  new ArrayList<String>(messages.length);
            for (Message msg : messages) {
                MimeMessage mimeMsg = (MimeMessage) msg;
                msgList.add(mimeMsg.getMessageID());
            }
            return msgList;
        } catch (MessagingException e) {
            throw new IscBizException(ResManager.loadKDString("邮件查询失败，原因是：", "Pop3ConnectionWrapper_search",
                    "isc-iscb-connector-email", new Object[0]), e);
        } finally {
            EmailUtil.close(store, folder, false);
        }
    }

    /**
     * Returns the parsed form of the inbox message whose Message-ID equals msgID, or null when
     * none matches; when several match, only the first is used. msgID must not be null, since
     * equals is called on it.
     */
    public Map<String, Object> receive(final String msgID) {

        DynamicObject cfg = getConfig();
        Session session = EmailUtil.getSession(getProps(), cfg);

        Store store = null;
        Folder folder = null;
        boolean isDelMsg = false;

        try {
            store = session.getStore();
            store.connect();
            folder = store.getFolder(INBOX);
            int type = "READ_WRITE".equals(cfg.getString("attr8")) ? Folder.READ_WRITE : Folder.READ_ONLY;
            folder.open(type);

            SearchTerm searchTerm = new SearchTerm() {
                @Override
                public boolean match(Message msg) {
                    try {
                        MimeMessage mimeMsg = (MimeMessage) msg;
                        // Comparing from msgID means a message without a Message-ID header simply
                        // fails to match.
                        return msgID.equals(mimeMsg.getMessageID());
                    } catch (MessagingException e) {
                        LOGGER.error("kd.isc.iscb.platform.core.connector.email.Pop3ConnectionWrapper.receive", e);
                        // An unreadable header is logged and treated as a non-match, so one bad
                        // message does not abort the whole search.
                        return false;
                    }
                }
            };

            Message[] messages = folder.search(searchTerm);
            if (messages.length == 0) {
                return null;
            }
            Message message = messages[0];
            // The deleted flag is set before parsing and only in read-write mode; isDelMsg is what
            // EmailUtil.close receives on exit.
            if (type == Folder.READ_WRITE) {
                message.setFlag(Flags.Flag.DELETED, true);
                isDelMsg = true;
            }
            return EmailUtil.parsePop3Message(message, D.s(cfg.getString("attr5")));
        } catch (MessagingException | IOException e) {
            // Reset so that a failure after the flag was set still passes false to
            // EmailUtil.close.
            isDelMsg = false;
            throw new IscBizException(ResManager.loadKDString("邮件接收失败，原因是：", "Pop3ConnectionWrapper_receive",
                    "isc-iscb-connector-email", new Object[0]), e);
        } finally {
            EmailUtil.close(store, folder, isDelMsg);
        }
    }

    private Properties getProps() {
        DynamicObject cfg = getConfig();
        // attr1 holds seconds, so 5 gives 5000 ms, while 0 or a negative value gives the 3000 ms
        // default; the same value bounds both connecting and socket reads.
        int timeout = D.i(cfg.get("attr1")) <= 0 ? DEFAULT_TIMEOUT : D.i(cfg.get("attr1")) * 1000;

        //配置连接参数
        Properties props = new Properties();

        props.setProperty("mail.store.protocol", PROTOCOL);
        props.setProperty("mail.pop3.host", D.s(cfg.get("server_ip")));
        props.setProperty("mail.pop3.port", D.s(cfg.get("server_port")));
        props.setProperty("mail.pop3.connectiontimeout", D.s(timeout));
        props.setProperty("mail.pop3.timeout", D.s(timeout));

        // attr2 switches the POP3 connection to SSL; otherwise the property stays unset.
        if (D.x(cfg.get("attr2"))) {
            props.setProperty("mail.pop3.ssl.enable", "true");
        }
        return props;
    }
}
