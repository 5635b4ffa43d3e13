/*
 * Connects to an IMAP server and works on its INBOX: it checks that a login succeeds, lists the
 * Message-IDs that match a flag and date filter, and fetches one message by Message-ID as a map
 * through EmailUtil. Each public call builds its own session from the connector configuration,
 * connects, and closes the folder and store in finally, so no connection is shared between calls.
 * Settings come from config fields: attr1 is the timeout in seconds, attr2 enables SSL, attr5 is
 * the attachment size limit, attr8 is the folder mode and attr9 holds ID JSON.
 */
package kd.isc.iscb.platform.core.connector.email;

import com.sun.mail.imap.IMAPStore;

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
import kd.isc.iscb.util.misc.Json;

public class ImapConnectionWrapper extends ConnectionWrapper {
	/**
	 * Used only to log errors from the Message-ID matcher in receive.
	 */
	private static final Log LOGGER = LogFactory.getLog(ImapConnectionWrapper.class);
	// 邮件服务协议
	private static final String PROTOCOL = "imap";
	// 连接超时时间，默认3秒
	private static final int DEFAULT_TIMEOUT = 3000;
	// 收件箱
	private static final String INBOX = "INBOX";

	public ImapConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	/**
	 * Only the store is opened, so a successful login is all this checks.
	 */
	public void test() {
		DynamicObject cfg = getConfig();
		Session session = EmailUtil.getSession(getProps(), cfg);
		Store store = null;
		try {
			store = session.getStore();
			// connect() takes host and port from getProps and credentials from the session's
			// Authenticator.
			store.connect();
		} catch (MessagingException e) {
			throw new IscBizException(ResManager.loadKDString("邮件连接失败，原因是：", "ImapConnectionWrapper_test", "isc-iscb-connector-email", new Object[0]), e);
		} finally {
			EmailUtil.close(store, null, false);
		}
	}

	/**
	 * imap服务的查询
	 *
	 * @param status   邮件标志
	 * @param dateFrom 接收日期，与此日期大于或等于起始日期
	 * @param dateTo   接收日期，与此日期小于或等于结束日期
	 * @return 满足条件的邮件的messageID
	 */
	@SuppressWarnings("resource")
	public List<String> search(Object status, Object dateFrom, Object dateTo) {
		DynamicObject cfg = getConfig();
		Session session = EmailUtil.getSession(getProps(), cfg);
		Store store = null;
		Folder folder = null;
		try {
			store = session.getStore();
			store.connect();
			Map<String, String> iam = getExtMap(cfg);
			// When ID fields are configured, an IMAP ID command is sent before the folder is
			// opened. The cast assumes the store is an IMAPStore.
			if (iam != null) {
				((IMAPStore) store).id(iam);
			}
			folder = store.getFolder(INBOX);
			// Only the exact value "READ_WRITE" opens the folder writable, and anything else opens
			// it read-only.
			int type = "READ_WRITE".equals(cfg.getString("attr8")) ? Folder.READ_WRITE : Folder.READ_ONLY;
			folder.open(type);

			Message[] messages = folder.search(EmailUtil.buildImapTerms(status, dateFrom, dateTo));
			List<String> msgList = new ArrayList<>(messages.length);
			// Messages without a Message-ID header add null entries to the result.
			for (Message msg : messages) {
				MimeMessage mimeMsg = (MimeMessage) msg;
				msgList.add(mimeMsg.getMessageID());
			}
			return msgList;
		} catch (MessagingException e) {
			throw new IscBizException(ResManager.loadKDString("邮件查询失败，原因是：", "ImapConnectionWrapper_search", "isc-iscb-connector-email", new Object[0]), e);
		} finally {
			EmailUtil.close(store, folder, false);
		}
	}

	/**
	 * imap服务接收邮件
	 *
	 * @param msgID 邮件id
	 * @return 返回邮件
	 */
	@SuppressWarnings("resource")
	public Map<String, Object> receive(final String msgID) {
		DynamicObject cfg = getConfig();
		Session session = EmailUtil.getSession(getProps(), cfg);
		Store store = null;
		Folder folder = null;
		try {
			store = session.getStore();
			store.connect();
			Map<String, String> iam = getExtMap(cfg);
			if (iam != null) {
				((IMAPStore) store).id(iam);
			}
			folder = store.getFolder(INBOX);
			int type = "READ_WRITE".equals(cfg.getString("attr8")) ? Folder.READ_WRITE : Folder.READ_ONLY;
			folder.open(type);

			// JavaMail cannot send a custom SearchTerm to the server, so it evaluates match on
			// each INBOX message on the client side.
			SearchTerm searchTerm = new SearchTerm() {
				@Override
				public boolean match(Message msg) {
					try {
						MimeMessage mimeMsg = (MimeMessage) msg;
						// Compares Message-IDs exactly and case-sensitively. A header that cannot
						// be read is logged and treated as no match.
						return msgID.equals(mimeMsg.getMessageID());
					} catch (MessagingException e) {
						LOGGER.error("kd.isc.iscb.platform.core.connector.email.ImapConnectionWrapper.receive", e);
					}
					return false;
				}
			};

			Message[] messages = folder.search(searchTerm);
			// An unknown Message-ID returns null rather than throwing.
			if (messages.length == 0) {
				return null;
			}
			// When several messages share the Message-ID, the first one returned by the search is
			// used.
			Message message = messages[0];
			// The SEEN flag is set only in read-write mode, and it is set before parsing.
			if (type == Folder.READ_WRITE) {
				message.setFlag(Flags.Flag.SEEN, true);
			}
			// attr5 is the configured attachment size limit, which EmailUtil caps at 3 MB.
			return EmailUtil.parseImapMessage(message, cfg.getString("attr5"));
		} catch (MessagingException | IOException e) {
			throw new IscBizException(ResManager.loadKDString("邮件接收失败，原因是：", "ImapConnectionWrapper_receive", "isc-iscb-connector-email", new Object[0]), e);
		} finally {
			EmailUtil.close(store, folder, false);
		}
	}

	/**
	 * The attr9 JSON is turned into the ID fields sent to the server.
	 */
	private Map<String, String> getExtMap(DynamicObject cfg) {
		String json = D.s(cfg.get("attr9"));
		if (json != null) {
			return Json.toObject(json);
		}
		// No ID command is sent when attr9 is blank.
		return null;
	}

	private Properties getProps() {
		DynamicObject cfg = getConfig();
		// attr1 is in seconds, so 10 becomes 10000 ms. A value of zero or less falls back to 3000
		// ms.
		int timeout = D.i(cfg.get("attr1")) <= 0 ? DEFAULT_TIMEOUT : D.i(cfg.get("attr1")) * 1000;

		Properties props = new Properties();
		props.setProperty("mail.store.protocol", PROTOCOL);// 设置协议
		props.setProperty("mail.imap.host", D.s(cfg.get("server_ip")));// 设置邮箱服务器
		props.setProperty("mail.imap.port", D.s(cfg.get("server_port")));// 设置端口号
		// 单位是ms
		props.setProperty("mail.imap.connectiontimeout", D.s(timeout));
		props.setProperty("mail.imap.timeout", D.s(timeout));

		// SSL is enabled only when attr2 is set, and otherwise the connection is plain.
		if (D.x(cfg.get("attr2"))) {// 是否启用SSL
			props.setProperty("mail.imap.ssl.enable", "true");
		}
		return props;
	}

}
