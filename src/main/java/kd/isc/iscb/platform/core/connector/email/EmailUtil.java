/*
 * Turns received JavaMail messages into plain maps, builds the search terms used to pick messages,
 * and builds outgoing text parts from a bill's attachment URLs; it also creates authenticated
 * sessions and closes stores. parsePop3Message reads the header fields, then walks the MIME tree
 * twice: getEmailContents collects text bodies and getEmailAtts collects attachments as name plus
 * bytes. Attachment size is capped by handleEmailAtt. buildPop3Terms and buildImapTerms AND
 * together an optional SEEN flag test, a required start day and an end bound. buildMultipart loads
 * a bill and adds one text/plain part per attachment URL it finds.
 */
package kd.isc.iscb.platform.core.connector.email;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.HttpDownloadFile;

public class EmailUtil {

    /**
     * 最大支持获取文件大小为3M
     */
    private final static long MAX_SIZE = 3 * 1024 * 1024;

    /**
     * 转换成map
     *
     * @param message
     * @param maxSize
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    public static Map<String, Object> parsePop3Message(Message message, String maxSize) throws MessagingException, IOException {
        // A null message yields null, not an empty map.
        if (message == null) {
            return null;
        }
        Map<String, Object> msg = new HashMap<>();
        // The cast requires a MimeMessage, and any other Message subtype throws ClassCastException
        // here.
        MimeMessage mimeMessage = (MimeMessage) message;
        String messageID = mimeMessage.getMessageID();
        msg.put("messageID", messageID);
        getEmailHead(msg, mimeMessage);
        List<Map<String, Object>> contents = new ArrayList<>();
        // Text bodies go into the contents list passed in, and the method's return value is not
        // used.
        getEmailContents(message, contents);
        msg.put("contents", contents);
        List<Map<String, Object>> attachments = new ArrayList<>();
        getEmailAtts(mimeMessage, attachments, maxSize);
        // The "attachments" key is present only when at least one attachment was found. "contents"
        // is always set, even when it is empty.
        if (!attachments.isEmpty()) {
            msg.put("attachments", attachments);
        }
        return msg;
    }

    /**
     * 解析IMAP邮件，转换成map
     *
     * @param message
     * @param maxSize
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    public static Map<String, Object> parseImapMessage(Message message, String maxSize) throws MessagingException, IOException {
        if (message == null) {
            return null;
        }
        // IMAP messages go through the same parsing as POP3, so both connectors return maps of the
        // same shape.
        return parsePop3Message(message, maxSize);
    }

    /**
     * 获取邮件的文本内容
     *
     * @param part
     * @param contents
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    private static List<Map<String, Object>> getEmailContents(Part part, List<Map<String, Object>> contents) throws MessagingException, IOException {
        // This list is returned unfilled. Results accumulate in the caller's contents argument as
        // the recursion descends.
        List<Map<String, Object>> parts = new ArrayList<>();
        // A text part whose content type mentions "name" after its first character, such as
        // "text/plain; name=a.txt", counts as a named file and is not read as body text. The HTML
        // branch has no such check.
        boolean isContainTextAttach = part.getContentType().indexOf("name") > 0;
        if (part.isMimeType("text/plain") && !isContainTextAttach) {
            handleContent(contents, D.s(part.getContent()), true);
        } else if (part.isMimeType("text/html")) {
            handleContent(contents, D.s(part.getContent()), false);
        } else if (isMessage(part)) {
            // An embedded message/rfc822 is opened and its text is appended to the same list, so
            // forwarded text follows the outer text.
            getEmailContents((Part) part.getContent(), contents);
        } else if (isMultipart(part)) {
            Multipart multipart = (Multipart) part.getContent();
            int partCount = multipart.getCount();
            // Parts are visited in order, so a multipart/alternative with plain and HTML bodies
            // produces two entries, one with each isPlain value.
            for (int i = 0; i < partCount; i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                getEmailContents(bodyPart, contents);
            }
        }
        return parts;
    }

    /**
     * 获取邮件头内容
     *
     * @param msg
     * @param mimeMessage
     * @throws MessagingException
     */
    private static void getEmailHead(Map<String, Object> msg, MimeMessage mimeMessage) throws MessagingException {
        // Each address list is joined into one string by InternetAddress.toUnicodeString, which
        // decodes non-ASCII names.
        msg.put("subject", mimeMessage.getSubject());
        Address[] from = mimeMessage.getFrom();
        msg.put("from", InternetAddress.toUnicodeString(from));
        Address[] to = mimeMessage.getRecipients(Message.RecipientType.TO);
        msg.put("to", InternetAddress.toUnicodeString(to));
        Address[] cc = mimeMessage.getRecipients(Message.RecipientType.CC);
        msg.put("cc", InternetAddress.toUnicodeString(cc));
        msg.put("sentDate", mimeMessage.getSentDate());
    }

    /**
     * 处理邮件内容
     *
     * @param contents
     * @param content
     * @param isPlain
     */
    private static void handleContent(List<Map<String, Object>> contents, String content, boolean isPlain) {
        // Each content entry is {text, isPlain}, where isPlain false marks HTML.
        Map<String, Object> conMap = new HashMap<>(2);
        conMap.put("text", content);
        conMap.put("isPlain", isPlain);
        contents.add(conMap);
    }

    /**
     * 获取Email附件
     * -需要根据part类型做出不同的取值策略
     *
     * @param part        a message handled by javax mail
     * @param attachments save the attachments to a list
     * @throws MessagingException javax mail exception and I/O exception
     */
    private static void getEmailAtts(Part part, List<Map<String, Object>> attachments, String maxSize) throws MessagingException, IOException {
        // A part counts as an attachment if its disposition is attachment or inline. Without a
        // disposition, nested multiparts are searched, and a leaf counts if its content type
        // mentions "name" or "application". For example, a bare "application/pdf" part is taken.
        if (isMultipart(part)) {
            Multipart multipart = (Multipart) part.getContent();
            int partCount = multipart.getCount();
            for (int i = 0; i < partCount; i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                String disp = bodyPart.getDisposition();
                if (disp != null && (disp.equalsIgnoreCase(Part.ATTACHMENT) || disp.equalsIgnoreCase(Part.INLINE))) {
                    handleEmailAtt(bodyPart, attachments, maxSize);
                } else {
                    if (isMultipart(bodyPart)) {
                        getEmailAtts(bodyPart, attachments, maxSize);
                    } else {
                        String contentType = bodyPart.getContentType();
                        if (contentType.contains("name") || contentType.contains("application")) {
                            handleEmailAtt(bodyPart, attachments, maxSize);
                        }
                    }
                }
            }
        } else if (isMessage(part)) {
            getEmailAtts((Part) part.getContent(), attachments, maxSize);
        }
    }

    /**
     * 处理邮件中的附件
     *
     * @param bodyPart
     * @param attachments
     */
    private static void handleEmailAtt(BodyPart bodyPart, List<Map<String, Object>> attachments, String maxFsize) {
        // 当前最大文件大小
        long maxSize = Math.min(MAX_SIZE, FtpUtil.getMaxFileSize(maxFsize));
        try (InputStream in = bodyPart.getInputStream()) {
            // The check uses the size the part reports, which JavaMail gives as -1 when unknown.
            // Such a part passes the check.
            if (bodyPart.getSize() > maxSize) {
                // An oversized attachment throws, which aborts parsing of the whole message rather
                // than skipping this file.
                throw new IscBizException(String.format(ResManager.loadKDString("最大支持获取文件大小为[%1$s 字节], 文件名为[%2$s], 实际文件大小为[%3$s 字节]。", "EmailUtil_1", "isc-iscb-connector-email",
                        new Object[0]), maxSize, decodeText(bodyPart.getFileName()), bodyPart.getSize()));
            }
            Map<String, Object> files = new HashMap<>(2);
            // MIME-encoded file names are decoded, and a null name becomes "".
            files.put("fileName", decodeText(bodyPart.getFileName()));
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            // The whole attachment is buffered in memory, which is what the size cap bounds.
            HttpDownloadFile.copyStream(in, byteArray);
            files.put("fileByte", byteArray.toByteArray());
            attachments.add(files);
        } catch (IOException | MessagingException e) {
            // Checked mail and I/O errors are rethrown as IscBizException, so callers need not
            // declare them.
            throw new IscBizException(e);
        }
    }

    /**
     * 组装POP3筛选条件
     *
     * @param status   邮件标志
     * @param dateFrom 发送日期，与此日期大于或等于起始日期
     * @param dateTo   发送日期，与此日期小于或等于结束日期
     * @return SearchTerm
     */
    public static SearchTerm buildPop3Terms(Object status, Object dateFrom, Object dateTo) {
        // Holds at most three terms: the optional SEEN flag test, the start bound and the end
        // bound.
        List<SearchTerm> termList = new ArrayList<>(3);
        String seen = D.s(status);
        // A blank status adds no flag term, so read and unread messages both match. Otherwise the
        // flag term is built from the status value.
        if (!StringUtil.isEmpty(seen)) {
            termList.add(new FlagTerm(new Flags(Flags.Flag.SEEN), D.x(seen)));
        }

        String df = D.s(dateFrom);
        // dateFrom is required, and a blank value fails before any term is used.
        if (StringUtil.isEmpty(df)) {
            throw new IscBizException(ResManager.loadKDString("开始日期dateFrom不能为空。", "EmailUtil_5", "isc-iscb-connector-email", new Object[0]));
        }
        // The start bound is midnight at the start of dateFrom in the JVM's default time zone,
        // compared with GE.
        termList.add(new SentDateTerm(ComparisonTerm.GE, createDate(df)));

        String dt = D.s(dateTo);
        if (StringUtil.isEmpty(dt)) {
            // Without dateTo, the range runs up to the moment the terms are built.
            termList.add(new SentDateTerm(ComparisonTerm.LE, new Date()));
        } else {
            // The end day is included: sent before midnight of the day after it.
            Calendar end = Calendar.getInstance();
            end.setTime(createDate(dt));
            end.add(Calendar.DATE, 1);
            termList.add(new SentDateTerm(ComparisonTerm.LT, end.getTime()));
        }
        // AndTerm makes a message match only if every collected term matches.
        return getSearchTerms(termList);
    }

    /**
     * 组装IMAP筛选条件
     *
     * @param status   邮件标志
     * @param dateFrom 接收日期，与此日期大于或等于起始日期
     * @param dateTo   接收日期，与此日期小于或等于结束日期
     * @return SearchTerm
     */
    public static SearchTerm buildImapTerms(Object status, Object dateFrom, Object dateTo) {
        // Follows the same structure as buildPop3Terms but compares the received date, and its end
        // bound is LE the parsed dateTo with no extra day added.
        List<SearchTerm> termList = new ArrayList<>(3);
        String seen = D.s(status);
        if (!StringUtil.isEmpty(seen)) {
            termList.add(new FlagTerm(new Flags(Flags.Flag.SEEN), D.x(seen)));
        }

        String df = D.s(dateFrom);
        if (StringUtil.isEmpty(df)) {
            throw new IscBizException(ResManager.loadKDString("开始日期dateFrom不能为空。", "EmailUtil_0", "isc-iscb-connector-email", new Object[0]));
        }
        termList.add(new ReceivedDateTerm(ComparisonTerm.GE, createDate(df)));

        String dt = D.s(dateTo);
        if (StringUtil.isEmpty(dt)) {
            termList.add(new ReceivedDateTerm(ComparisonTerm.LE, new Date()));
        } else {
            termList.add(new ReceivedDateTerm(ComparisonTerm.LE, createDate(dt)));
        }
        return getSearchTerms(termList);
    }

    /**
     * 创建日期
     *
     * @param dateStr 日期字符串
     * @return Date
     */
    private static Date createDate(String dateStr) {
        // A formatter is created per call because SimpleDateFormat instances must not be shared
        // between threads. parse reads a leading "yyyy-MM-dd" and ignores any text after it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            // Text that cannot be parsed throws IscBizException, naming the input and keeping the
            // ParseException as the cause.
            throw new IscBizException(String.format(ResManager.loadKDString("解析日期%1$s失败，原因是：", "EmailUtil_7", "isc-iscb-connector-email", new Object[0]), dateStr), e);
        }
    }

    /**
     * 获取SearchTerm
     *
     * @param termList SearchTerm列表
     * @return SearchTerm
     */
    private static SearchTerm getSearchTerms(List<SearchTerm> termList) {
        // Copies the list into the array AndTerm expects. Both builders always supply at least a
        // start and an end term.
        SearchTerm[] terms = new SearchTerm[termList.size()];
        for (int i = 0; i < termList.size(); i++) {
            terms[i] = termList.get(i);
        }
        return new AndTerm(terms);
    }

    /**
     * 发送邮件时获取附件集合组装成MimeMultipart
     *
     * @param multipart
     * @param billMap
     * @param charset
     * @throws MessagingException
     */
    public static void buildMultipart(MimeMultipart multipart, Map<String, String> billMap, String charset) throws MessagingException {
        // When the bill has no attField configured, getDynamicObject returns null and no parts are
        // added, not even from the attachment panel.
        DynamicObject dynamicObject = getDynamicObject(billMap);
        if (dynamicObject != null) {
            // Attachment-panel entries supply their location under "relativeUrl".
            List<Map<String, Object>> attPanels = AttachmentServiceHelper.getAttachments(billMap.get("entityName"), dynamicObject.getPkValue(), billMap.get("attPanel"));
            for (Map<String, Object> panel : attPanels) {
                multipartAddPart(multipart, charset, panel.get("relativeUrl"));
            }
            // attField names a collection of rows, and each row's "fbasedataId" object holds a
            // "url".
            DynamicObjectCollection attFields = (DynamicObjectCollection) dynamicObject.get(D.s(billMap.get("attField")));
            for (DynamicObject field : attFields) {
                DynamicObject basedata = field.getDynamicObject("fbasedataId");
                multipartAddPart(multipart, charset, basedata.get("url"));
            }
        }
    }

    /**
     * Requires entityName and throws if it is blank. A blank attField returns null instead of
     * loading anything.
     */
    private static DynamicObject getDynamicObject(Map<String, String> billMap) {
        String entityName = D.s(billMap.get("entityName"));
        if (StringUtil.isEmpty(entityName)) {
            throw new IscBizException(ResManager.loadKDString("单据标识entityName不能为空。", "EmailUtil_9", "isc-iscb-connector-email", new Object[0]));
        }
        String field = D.s(billMap.get("attField"));
        if (StringUtil.isEmpty(field)) {
            return null;
        }

        QFilter[] filters = {new QFilter("id", "=", billMap.get("id"))};
        // Only the attField property is loaded for the bill whose id matches billMap "id".
        return BusinessDataServiceHelper.loadSingle(entityName, D.s(billMap.get("attField")), filters);
    }

    /**
     * The message carries the decoded absolute URL as text, not the file's bytes.
     */
    private static void multipartAddPart(MimeMultipart multipart, String charset, Object url) throws MessagingException {
        String fileUrl = UrlService.getAttachmentFullUrl(D.s(url));
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setContent(decodeUrl(fileUrl, charset), getType(charset));
        multipart.addBodyPart(mbp);
    }

    /**
     * For example, "UTF-8" gives "text/plain;charset=UTF-8".
     */
    public static String getType(String charset) {
        return "text/plain;charset=" + charset;
    }

    private static boolean isMessage(Part part) throws MessagingException {
        return part.isMimeType("message/rfc822");
    }

    private static boolean isMultipart(Part part) throws MessagingException {
        return part.isMimeType("multipart/*");
    }

    private static String decodeUrl(String url, String charset) {
        try {
            return URLDecoder.decode(url, charset);
        } catch (UnsupportedEncodingException e) {
            // A charset name the JVM does not support is reported through
            // CommonError.INVALID_CHARSET.
            throw CommonError.INVALID_CHARSET.create(e, new String[]{charset});
        }
    }

    /**
     * Null or empty input returns "". Otherwise RFC 2047 encoded words are decoded.
     */
    private static String decodeText(String encodeText) throws UnsupportedEncodingException {
        if (encodeText == null || "".equals(encodeText)) {
            return "";
        } else {
            return MimeUtility.decodeText(encodeText);
        }
    }

    public static Session getSession(Properties props, final DynamicObject cfg) {
        // The Authenticator hands over credentials from cfg "user" and "newpwd" when the store
        // connects, so connect() needs no arguments.
        return Session.getInstance(props, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(cfg.getString("user"), cfg.getString("newpwd"));
            }
        });
    }

    /**
     * The nested finally closes the store even when closing the folder throws. isDelMsg is passed
     * to Folder.close as its expunge flag. If both closes fail, the store's exception is the one
     * reported.
     */
    public static void close(Store store, Folder folder, boolean isDelMsg) {
        try {
            try {
                if (folder != null) {
                    folder.close(isDelMsg);
                }
            } finally {
                if (store != null) {
                    store.close();
                }
            }
        } catch (MessagingException e) {
            throw new IscBizException(ResManager.loadKDString("关闭邮件失败，原因是：", "EmailUtil_3", "isc-iscb-connector-email", new Object[0]), e);
        }
    }
}
