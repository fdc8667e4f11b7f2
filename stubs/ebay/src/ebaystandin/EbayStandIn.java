// Stand-in for eBay's Trading API and sign-in page, written from the app's own calls: a small
// HTTP server on 127.0.0.1 that answers only the calls the app makes, with data held in memory
// and loaded at start from a plain data file (stubs/ebay/data.txt). It is not eBay.
package ebaystandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps users, messages, tokens, sessions and uploaded pictures in memory only, so every change
 * made through it is lost when the process stops, unlike eBay's servers.
 */
public class EbayStandIn {

    /** One message in one user's mailbox. */
    public static class Message {
        public String id, owner, folder, sender, recipient, itemId, subject, body, externalId;
        public boolean read, replied;
        public long received;
        public final Map<String, String> media = new LinkedHashMap<>();
    }

    private static class Token {
        String user;
        long expires;
    }

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String[]> items = new HashMap<>(); // id -> {title, seller}
    private final Map<String, Map<String, String>> ownFolders = new HashMap<>(); // user -> id -> name
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>(); // session -> signed-in user or ""
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private int nextId = 1;

    private EbayStandIn(int port, Path dataFile) throws IOException {
        load(dataFile);
        // Serves plain HTTP on the loopback address, whereas eBay's Trading API and sign-in pages
        // are served over HTTPS.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static EbayStandIn start(int port, Path dataFile) throws IOException {
        return new EbayStandIn(port, dataFile);
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's API calls and sign-in page at this stand-in. */
    public void pointAppHere() {
        System.setProperty("ebay.api.url", baseUrl() + "/ws/api.dll");
        System.setProperty("ebay.signin.url", baseUrl() + "/ws/eBayISAPI.dll");
    }

    public static void main(String[] args) throws IOException {
        EbayStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/ebay/data.txt"));
        System.out.println("eBay stand-in listening on " + standIn.baseUrl());
    }

    /** The messages of one user's folder, newest first. */
    public synchronized List<Message> mailbox(String user, String folder) {
        List<Message> result = new ArrayList<>();
        for (Message m : messages) {
            if (m.owner.equals(user) && m.folder.equals(folder)) {
                result.add(m);
            }
        }
        result.sort((a, b) -> Long.compare(b.received, a.received));
        return result;
    }

    // ----------------------------------------------------------------- data file
    private void load(Path dataFile) throws IOException {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user":
                    passwords.put(f[1], f[2]);
                    break;
                case "item":
                    items.put(f[1], new String[]{f[2], f[3]});
                    break;
                case "folder":
                    ownFolders.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], f[3]);
                    break;
                case "token":
                    Token t = new Token();
                    t.user = f[2];
                    t.expires = now + Long.parseLong(f[3]) * 86400000L;
                    tokens.put(f[1], t);
                    break;
                case "message":
                    Message m = newMessage(f[1], f[2], f[3], f[4], f[5], f[6], f[7]);
                    m.read = Boolean.parseBoolean(f[8]);
                    m.replied = Boolean.parseBoolean(f[9]);
                    m.received = now - Long.parseLong(f[10]) * 60000L;
                    m.externalId = f[11].isEmpty() ? null : f[11];
                    break;
                default:
                    throw new IOException("unknown line: " + line);
            }
        }
    }

    private Message newMessage(String owner, String folder, String sender, String recipient, String itemId,
                               String subject, String body) {
        Message m = new Message();
        m.id = String.valueOf(nextId++);
        m.owner = owner;
        m.folder = folder;
        m.sender = sender;
        m.recipient = recipient;
        m.itemId = itemId;
        m.subject = subject;
        m.body = body;
        m.received = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    // ----------------------------------------------------------------- HTTP
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/ws/api.dll") && "POST".equals(ex.getRequestMethod())) {
                // Only the call-name header is read; the developer-key, compatibility-level and
                // site-ID headers that eBay's Trading API requires are ignored, so requests
                // without them still succeed here.
                String call = ex.getRequestHeaders().getFirst("X-EBAY-API-CALL-NAME");
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                send(ex, 200, "text/xml", api(call, contentType, body));
            } else if (path.equals("/ws/eBayISAPI.dll")) {
                signIn(ex, body);
            } else if (path.startsWith("/pictures/") && pictures.containsKey(path.substring(10))) {
                send(ex, 200, "image/jpeg", pictures.get(path.substring(10)));
            } else if (path.startsWith("/itm/") && items.containsKey(path.substring(5))) {
                send(ex, 200, "text/html", page(escape(items.get(path.substring(5))[0])));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] page(String content) {
        return ("<html><body>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    // ----------------------------------------------------------------- sign-in page
    private void signIn(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String session = query.get("SessID");
        synchronized (this) {
            if (session == null || !sessions.containsKey(session)) {
                send(ex, 200, "text/html", page("Unknown session."));
                return;
            }
            if (query.containsKey("isAuthSuccessful")) {
                send(ex, 200, "text/html", page("You are signed in. You can close this window."));
                return;
            }
            String notice = "";
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, String> fields = form(new String(body, StandardCharsets.UTF_8));
                String user = fields.getOrDefault("userid", "");
                if (fields.getOrDefault("pass", "").equals(passwords.get(user))) {
                    sessions.put(session, user);
                    ex.getResponseHeaders().set("Location",
                            "/ws/eBayISAPI.dll?ThirdPartyAuthSucessFailure&isAuthSuccessful=true&SessID=" + session);
                    send(ex, 302, "text/html", page("Signed in."));
                    return;
                }
                notice = "<p>Your user ID or password is wrong.</p>";
            }
            send(ex, 200, "text/html", page(notice
                    + "<form method=\"post\" action=\"/ws/eBayISAPI.dll?SignIn&amp;SessID=" + escape(session) + "\">"
                    + "<input id=\"userid\" name=\"userid\" type=\"text\">"
                    + "<input id=\"pass\" name=\"pass\" type=\"password\">"
                    + "<input type=\"submit\" value=\"Sign in\"></form>"));
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // ----------------------------------------------------------------- Trading API
    /** A failed call: the error's code and long message. */
    private static class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized byte[] api(String call, String contentType, byte[] body) throws Exception {
        byte[] picture = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            List<byte[]> parts = multipart(contentType, body);
            body = parts.get(0);
            picture = parts.size() > 1 ? parts.get(1) : null;
        }
        Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        StringBuilder out = new StringBuilder();
        String ack = "Success";
        try {
            answer(call, request, picture, out);
        } catch (Failure f) {
            ack = "Failure";
            out.setLength(0);
            out.append("<Errors><ShortMessage>").append(escape(f.getMessage())).append("</ShortMessage><LongMessage>")
                    .append(escape(f.getMessage())).append("</LongMessage><ErrorCode>").append(f.code)
                    .append("</ErrorCode><SeverityCode>Error</SeverityCode></Errors>");
        }
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + call + "Response xmlns=\"urn:ebay:apis:eBLBaseComponents\">"
                + "<Timestamp>" + time(System.currentTimeMillis()) + "</Timestamp><Ack>" + ack + "</Ack>" + out
                + "</" + call + "Response>").getBytes(StandardCharsets.UTF_8);
    }

    private void answer(String call, Document request, byte[] picture, StringBuilder out) throws Failure {
        if ("GetSessionID".equals(call)) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, "");
            out.append("<SessionID>").append(session).append("</SessionID>");
            return;
        }
        if ("FetchToken".equals(call)) {
            String user = sessions.get(text(request, "SessionID"));
            if (user == null || user.isEmpty()) {
                throw new Failure("21916017", "The end user has not completed Auth & Auth sign in flow.");
            }
            sessions.remove(text(request, "SessionID"));
            Token token = new Token();
            token.user = user;
            token.expires = System.currentTimeMillis() + 540L * 86400000L;
            String value = "AgAAAA" + UUID.randomUUID().toString().replace("-", "");
            tokens.put(value, token);
            out.append("<eBayAuthToken>").append(value).append("</eBayAuthToken><HardExpirationTime>")
                    .append(time(token.expires)).append("</HardExpirationTime>");
            return;
        }
        Token token = tokens.get(text(request, "eBayAuthToken"));
        if (token == null) {
            throw new Failure("931", "Auth token is invalid.");
        }
        boolean expired = token.expires < System.currentTimeMillis();
        if ("GetTokenStatus".equals(call)) {
            out.append("<TokenStatus><Status>").append(expired ? "Expired" : "Active")
                    .append("</Status><ExpirationTime>").append(time(token.expires)).append("</ExpirationTime></TokenStatus>");
            return;
        }
        if (expired) {
            throw new Failure("932", "Auth token is hard expired.");
        }
        String user = token.user;
        switch (call) {
            case "GetUser":
                out.append("<User><UserID>").append(escape(user)).append("</UserID></User>");
                break;
            case "GeteBayOfficialTime":
                break;
            case "GetMyMessages":
                getMyMessages(user, request, out);
                break;
            case "ReviseMyMessages":
                List<Message> revised = owned(user, texts(request, "MessageID"));
                String folder = text(request, "FolderID");
                if (folder != null && !folders(user).containsKey(folder)) {
                    throw new Failure("20116", "Folder " + folder + " was not found.");
                }
                for (Message m : revised) {
                    if ("true".equals(text(request, "Read"))) {
                        m.read = true;
                    }
                    if (folder != null) {
                        m.folder = folder;
                    }
                }
                break;
            case "DeleteMyMessages":
                messages.removeAll(owned(user, texts(request, "MessageID")));
                break;
            case "AddMemberMessageRTQ":
                answerQuestion(user, request);
                break;
            case "AddMemberMessageAAQToPartner":
                askPartner(user, request);
                break;
            case "UploadSiteHostedPictures":
                if (picture == null) {
                    throw new Failure("10007", "No picture was sent.");
                }
                // The picture is kept in this process and served from this server's /pictures/
                // path, not hosted on eBay's picture servers.
                String id = UUID.randomUUID() + ".jpg";
                pictures.put(id, picture);
                out.append("<SiteHostedPictureDetails><PictureName>").append(escape(text(request, "PictureName")))
                        .append("</PictureName><FullURL>").append(baseUrl()).append("/pictures/").append(id)
                        .append("</FullURL></SiteHostedPictureDetails>");
                break;
            case "GetItem":
                String itemId = text(request, "ItemID");
                String[] item = item(itemId);
                out.append("<Item><ItemID>").append(escape(itemId)).append("</ItemID><Title>").append(escape(item[0]))
                        .append("</Title><ViewItemURL>").append(baseUrl()).append("/itm/").append(escape(itemId))
                        .append("</ViewItemURL></Item>");
                break;
            default:
                throw new Failure("2", "Unsupported API call " + call + ".");
        }
    }

    private Map<String, String> folders(String user) {
        Map<String, String> folders = new LinkedHashMap<>();
        folders.put("0", "Inbox");
        folders.put("1", "Sent");
        folders.put("6", "Archive");
        folders.putAll(ownFolders.getOrDefault(user, new HashMap<>()));
        return folders;
    }

    private String[] item(String itemId) throws Failure {
        String[] item = items.get(itemId);
        if (item == null) {
            throw new Failure("17", "No item with ID \"" + itemId + "\".");
        }
        return item;
    }

    private List<Message> owned(String user, List<String> ids) throws Failure {
        List<Message> found = new ArrayList<>();
        for (String id : ids) {
            Message m = null;
            for (Message candidate : messages) {
                if (candidate.owner.equals(user) && candidate.id.equals(id)) {
                    m = candidate;
                }
            }
            if (m == null) {
                throw new Failure("20118", "Message " + id + " was not found.");
            }
            found.add(m);
        }
        return found;
    }

    private void getMyMessages(String user, Document request, StringBuilder out) throws Failure {
        String detail = text(request, "DetailLevel");
        String start = text(request, "StartTime");
        long since = start == null ? Long.MIN_VALUE : parseTime(start);
        if ("ReturnSummary".equals(detail)) {
            out.append("<Summary>");
            for (Map.Entry<String, String> folder : folders(user).entrySet()) {
                int total = 0, unread = 0;
                for (Message m : mailbox(user, folder.getKey())) {
                    if (m.received >= since) {
                        total++;
                        unread += m.read ? 0 : 1;
                    }
                }
                out.append("<FolderSummary><FolderID>").append(folder.getKey()).append("</FolderID>");
                if (Integer.parseInt(folder.getKey()) > 6) {
                    out.append("<FolderName>").append(escape(folder.getValue())).append("</FolderName>");
                }
                out.append("<NewMessageCount>").append(unread).append("</NewMessageCount><TotalMessageCount>")
                        .append(total).append("</TotalMessageCount></FolderSummary>");
            }
            out.append("</Summary>");
        } else if ("ReturnMessages".equals(detail)) {
            out.append("<Messages>");
            for (Message m : owned(user, texts(request, "MessageID"))) {
                header(m, out, true);
            }
            out.append("</Messages>");
        } else {
            List<Message> selected = new ArrayList<>();
            for (Message m : mailbox(user, text(request, "FolderID"))) {
                if (m.received >= since) {
                    selected.add(m);
                }
            }
            int perPage = Integer.parseInt(text(request, "EntriesPerPage"));
            int pageNumber = Integer.parseInt(text(request, "PageNumber"));
            out.append("<Messages>");
            for (int i = (pageNumber - 1) * perPage; i < Math.min(selected.size(), pageNumber * perPage); i++) {
                header(selected.get(i), out, false);
            }
            out.append("</Messages><PaginationResult><TotalNumberOfPages>")
                    .append((selected.size() + perPage - 1) / perPage).append("</TotalNumberOfPages><TotalNumberOfEntries>")
                    .append(selected.size()).append("</TotalNumberOfEntries></PaginationResult>");
        }
    }

    private void header(Message m, StringBuilder out, boolean withText) {
        String[] item = items.get(m.itemId);
        out.append("<Message><Sender>").append(escape(m.sender)).append("</Sender><SendingUserID>")
                .append(escape(m.sender)).append("</SendingUserID><SendToName>").append(escape(m.recipient))
                .append("</SendToName><Subject>").append(escape(m.subject)).append("</Subject><MessageID>")
                .append(m.id).append("</MessageID>");
        if (m.externalId != null) {
            out.append("<ExternalMessageID>").append(escape(m.externalId)).append("</ExternalMessageID>");
        }
        if (withText) {
            out.append("<Text>").append(escape(m.body)).append("</Text>");
        }
        out.append("<Read>").append(m.read).append("</Read><Replied>").append(m.replied).append("</Replied><ReceiveDate>")
                .append(time(m.received)).append("</ReceiveDate>");
        if (item != null) {
            out.append("<ItemID>").append(escape(m.itemId)).append("</ItemID><ItemTitle>").append(escape(item[0]))
                    .append("</ItemTitle>");
        }
        out.append("<Folder><FolderID>").append(m.folder).append("</FolderID></Folder>");
        for (Map.Entry<String, String> media : m.media.entrySet()) {
            out.append("<MessageMedia><MediaURL>").append(escape(media.getKey())).append("</MediaURL><MediaName>")
                    .append(escape(media.getValue())).append("</MediaName></MessageMedia>");
        }
        out.append("</Message>");
    }

    private void answerQuestion(String user, Document request) throws Failure {
        String itemId = text(request, "ItemID");
        String recipient = text(request, "RecipientID");
        Message question = null;
        for (Message m : messages) {
            if (m.owner.equals(user) && m.externalId != null && m.externalId.equals(text(request, "ParentMessageID"))
                    && m.sender.equals(recipient) && m.itemId.equals(itemId)) {
                question = m;
            }
        }
        if (question == null) {
            throw new Failure("20", "There is no question from " + recipient + " about item " + itemId + " to answer.");
        }
        deliver(user, recipient, itemId, "RE: " + question.subject, request);
        question.replied = true;
    }

    private void askPartner(String user, Document request) throws Failure {
        String itemId = text(request, "ItemID");
        String recipient = text(request, "RecipientID");
        boolean partner = item(itemId)[1].equals(recipient);
        for (Message m : messages) {
            partner |= m.owner.equals(user) && m.sender.equals(recipient) && itemId.equals(m.itemId);
        }
        if (!partner) {
            throw new Failure("21919144", recipient + " is not a trading partner of this item.");
        }
        deliver(user, recipient, itemId, text(request, "Subject"), request);
    }

    /** Stores a sent message in the recipient's Inbox and in the sender's Sent folder. */
    private void deliver(String sender, String recipient, String itemId, String subject, Document request) {
        for (String[] copy : new String[][]{{recipient, "0"}, {sender, "1"}}) {
            Message m = newMessage(copy[0], copy[1], sender, recipient, itemId, subject, text(request, "Body"));
            m.read = copy[1].equals("1");
            NodeList media = request.getElementsByTagName("MessageMedia");
            for (int i = 0; i < media.getLength(); i++) {
                Element e = (Element) media.item(i);
                m.media.put(e.getElementsByTagName("MediaURL").item(0).getTextContent(),
                        e.getElementsByTagName("MediaName").item(0).getTextContent());
            }
        }
    }

    // ----------------------------------------------------------------- helpers
    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static List<String> texts(Document doc, String tag) {
        List<String> values = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent());
        }
        return values;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String time(long millis) {
        return format().format(new Date(millis));
    }

    private static long parseTime(String value) throws Failure {
        try {
            return format().parse(value).getTime();
        } catch (java.text.ParseException e) {
            throw new Failure("37", "Input data for tag StartTime is invalid.");
        }
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** The parts of a multipart/form-data body, in order: the XML request, then the picture. */
    private static List<byte[]> multipart(String contentType, byte[] body) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int next = indexOf(body, boundary, pos + boundary.length);
            if (next < 0) {
                break;
            }
            byte[] part = Arrays.copyOfRange(body, pos + boundary.length + 2, next - 2);
            int headersEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            parts.add(Arrays.copyOfRange(part, headersEnd + 4, part.length));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
