// Server replacement (not the real portal): the portal's secure-messaging endpoints, answered from one in-memory
// store of people, their sessions, contacts, proxies and authorized viewers, messages in boxes, and uploads. A sent
// message lands in each recipient's inbox and in the sender's sent box; trash, restore and delete move copies
// between boxes; uploads are kept and answered with their media id. Changes need the CSRF cookie's token.
package server;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class MessagingEndpoints implements ServerReplacement.Endpoints {
    /** One person's copy of a message, in one of that person's boxes ("inbox", "sent", "trash"). */
    public static final class StoredMessage {
        public final String id;
        public final String owner;
        public String box;
        public final String senderId;
        public final List<String> recipientIds;
        public final String subject;
        public final String contents;
        public final String timeSent;
        public final List<String> viewableBy;
        public final List<String> mediaIds;
        public boolean reviewed;

        StoredMessage(String id, String owner, String box, String senderId, List<String> recipientIds, String subject,
                      String contents, List<String> viewableBy, List<String> mediaIds) {
            this.id = id;
            this.owner = owner;
            this.box = box;
            this.senderId = senderId;
            this.recipientIds = recipientIds;
            this.subject = subject;
            this.contents = contents;
            this.timeSent = Instant.now().toString();
            this.viewableBy = viewableBy;
            this.mediaIds = mediaIds;
            this.reviewed = owner.equals(senderId);
        }
    }

    /** A file uploaded for a message; deactivated uploads can't be attached. */
    public static final class Upload {
        public final String owner;
        public final String name;
        public final String contentType;
        public final byte[] bytes;
        public boolean active = true;

        Upload(String owner, String name, String contentType, byte[] bytes) {
            this.owner = owner;
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final Pattern MESSAGE_PATH =
            Pattern.compile("/messaging/(?:(sent|trash)/)?([^/]+)/([^/]+)/(trash|restore|delete|reply|forward|reply-all)/");

    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> csrfTokens = new HashMap<>();
    private final Map<String, List<String>> contacts = new HashMap<>();
    private final Map<String, List<String>> proxies = new HashMap<>();
    private final Map<String, List<String>> authorizedUsers = new HashMap<>();
    private final Map<String, StoredMessage> messages = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private int nextMessage = 1;
    private final Gson gson = new Gson();

    public synchronized void addPerson(String personId, String name) {
        names.put(personId, name);
    }

    /** [personId] signed in: the cloud-session cookie value [session], whose CSRF token is [csrfToken]. */
    public synchronized void addSession(String session, String personId, String csrfToken) {
        sessions.put(session, personId);
        csrfTokens.put(session, csrfToken);
    }

    public synchronized void addContact(String personId, String contactId) {
        contacts.computeIfAbsent(personId, k -> new ArrayList<>()).add(contactId);
    }

    /** [personId] may send messages as [proxyId]. */
    public synchronized void addProxy(String personId, String proxyId) {
        proxies.computeIfAbsent(personId, k -> new ArrayList<>()).add(proxyId);
    }

    /** [userId] may be chosen to view the sensitive messages of [personId]. */
    public synchronized void addAuthorizedUser(String personId, String userId) {
        authorizedUsers.computeIfAbsent(personId, k -> new ArrayList<>()).add(userId);
    }

    /** Sends a message as the portal's own compose page would; the sender's copy id. */
    public synchronized String deliver(String senderId, List<String> recipientIds, String subject, String contents) {
        return store(senderId, recipientIds, subject, contents, List.of(), List.of());
    }

    /** As [deliver], with one file the sender attached. */
    public synchronized String deliver(String senderId, List<String> recipientIds, String subject, String contents,
                                       String fileName, String contentType, byte[] bytes) {
        String mediaId = UUID.randomUUID().toString();
        uploads.put(mediaId, new Upload(senderId, fileName, contentType, bytes));
        return store(senderId, recipientIds, subject, contents, List.of(), List.of(mediaId));
    }

    /** The messages in one box of a person, oldest first. */
    public synchronized List<StoredMessage> box(String personId, String box) {
        List<StoredMessage> result = new ArrayList<>();
        for (StoredMessage message : messages.values()) {
            if (message.owner.equals(personId) && message.box.equals(box)) result.add(message);
        }
        return result;
    }

    public synchronized Upload upload(String mediaId) {
        return uploads.get(mediaId);
    }

    @Override
    public synchronized MockResponse serve(RecordedRequest request, ServerReplacement server) throws IOException {
        String path = request.getRequestUrl().encodedPath();
        if (!path.equals("/home") && !path.startsWith("/person/") && !path.startsWith("/messaging/")) {
            return null;
        }
        String session = cookies(request).get("cloud-session");
        String person = sessions.get(session);
        if (person == null) return status(401);
        if (request.getMethod().equals("GET")) {
            return get(request, path, person, server);
        }
        Map<String, String> form = new HashMap<>();
        Map<String, Upload> files = new HashMap<>();
        readForm(request, form, files);
        String token = csrfTokens.get(session);
        if (!token.equals(cookies(request).get("iqh_csrf")) || !token.equals(form.get("csrfmiddlewaretoken"))) {
            return status(403);
        }
        return post(path, person, form, files);
    }

    private MockResponse get(RecordedRequest request, String path, String person, ServerReplacement server) {
        if (path.equals("/home")) {
            return new MockResponse().setResponseCode(302).setHeader("Location", "/person/" + person + "/home");
        }
        if (path.equals("/person/" + person + "/home")) {
            return new MockResponse().setBody("<html><body>Home</body></html>");
        }
        switch (path) {
            case "/messaging/inbox/": return json(Map.of("items", summaries(person, "inbox", server, false)));
            case "/messaging/sent/": return json(Map.of("items", summaries(person, "sent", server, false)));
            case "/messaging/trash/": return json(Map.of("items", summaries(person, "trash", server, false)));
            case "/messaging/contacts/": {
                List<Map<String, String>> items = new ArrayList<>();
                for (String id : contacts.getOrDefault(person, List.of())) {
                    items.add(Map.of("contactId", id, "contactName", names.get(id)));
                }
                return json(Map.of("items", items));
            }
            case "/messaging/proxies/": {
                List<Map<String, String>> items = new ArrayList<>();
                for (String id : proxies.getOrDefault(person, List.of())) {
                    items.add(Map.of("personId", id, "name", names.get(id)));
                }
                return json(items);
            }
            default: break;
        }
        String[] segments = path.substring(1).split("/");
        if (path.startsWith("/messaging/message/") && segments.length >= 4 && segments.length <= 5) {
            StoredMessage message = owned(segments[2], segments[3], person);
            String box = segments.length == 5 ? segments[4] : "inbox";
            if (message == null || !message.box.equals(box)) return status(404);
            // Read from now on; this answer still tells how it stood.
            Map<String, Object> details = details(message, server, true);
            message.reviewed = true;
            return json(details);
        }
        if (path.startsWith("/messaging/authorized-users/") && segments.length == 3 && mayActAs(person, segments[2])) {
            List<Map<String, String>> users = new ArrayList<>();
            for (String id : authorizedUsers.getOrDefault(segments[2], List.of())) {
                users.add(Map.of("userId", id, "fullName", names.get(id), "formattedName", formattedName(id)));
            }
            return json(Map.of("userList", users));
        }
        if (path.startsWith("/messaging/attachment/") && segments.length == 3) {
            Upload upload = uploads.get(segments[2]);
            if (upload == null || !canSee(person, segments[2])) return status(404);
            return new MockResponse().setHeader("Content-Type", upload.contentType).setBody(new Buffer().write(upload.bytes));
        }
        Matcher matcher = MESSAGE_PATH.matcher(path);
        if (matcher.matches() && matcher.group(4).equals("reply-all")) {
            StoredMessage message = owned(matcher.group(2), matcher.group(3), person);
            if (message == null) return status(404);
            List<Map<String, String>> choices = new ArrayList<>();
            List<Map<String, String>> extra = new ArrayList<>();
            List<String> everyone = new ArrayList<>(List.of(message.senderId));
            everyone.addAll(message.recipientIds);
            for (String id : everyone) {
                if (id.equals(message.owner)) continue;
                choices.add(Map.of("id", id, "name", names.get(id)));
                extra.add(Map.of("contactId", id, "contactName", names.get(id)));
            }
            return json(Map.of("messageView", Map.of("messageRecipientChoices", choices, "recipientChoices", extra)));
        }
        return status(404);
    }

    private MockResponse post(String path, String person, Map<String, String> form, Map<String, Upload> files) {
        if (path.equals("/messaging/upload-attachment/")) {
            Upload file = files.get("attachment-formset-0-attachment");
            String sender = form.get("person");
            if (file == null || sender == null || !mayActAs(person, sender)) return status(400);
            String mediaId = UUID.randomUUID().toString();
            uploads.put(mediaId, new Upload(sender, file.name, file.contentType, file.bytes));
            return json(Map.of("media_identifier", mediaId, "name", file.name, "size", String.valueOf(file.bytes.length)));
        }
        if (path.equals("/messaging/deactivate-attachment/")) {
            String mediaId = form.getOrDefault("media_id", "").replaceAll("^\\{|\\}$", "");
            Upload upload = uploads.get(mediaId);
            if (upload == null || !mayActAs(person, upload.owner)) return status(404);
            upload.active = false;
            return json(Map.of("media_identifier", mediaId));
        }
        if (path.equals("/messaging/compose")) {
            return send(person, form, null);
        }
        Matcher matcher = MESSAGE_PATH.matcher(path);
        if (!matcher.matches()) return status(404);
        String box = matcher.group(1) == null ? "inbox" : matcher.group(1);
        StoredMessage message = owned(matcher.group(2), matcher.group(3), person);
        if (message == null || !message.box.equals(box)) return status(404);
        switch (matcher.group(4)) {
            case "trash":
                if (!box.equals("inbox")) return status(404);
                message.box = "trash";
                return json(Map.of("messageId", message.id));
            case "restore":
                message.box = "inbox";
                return json(Map.of("messageId", message.id));
            case "delete":
                messages.remove(message.id);
                return json(Map.of("messageId", message.id));
            default:
                return send(person, form, message);
        }
    }

    /** A compose, reply or forward form: checked like the portal's form, then stored. */
    private MockResponse send(String person, Map<String, String> form, StoredMessage original) {
        String sender = form.get("person");
        if (sender == null || !mayActAs(person, sender)) return status(403);
        if (original != null && !original.owner.equals(sender)) return status(403);
        List<String> recipients = values(form, "recipient");
        String subject = form.getOrDefault("subject", "");
        String contents = form.getOrDefault("message", "");
        if (recipients.isEmpty() || subject.isEmpty() || contents.isEmpty()) return status(400);
        for (String id : recipients) {
            if (!names.containsKey(id)) return status(400);
        }
        int forms = Integer.parseInt(form.getOrDefault("attachment-formset-TOTAL_FORMS", "-1"));
        if (forms < 0) return status(400);
        List<String> mediaIds = new ArrayList<>();
        for (int index = 0; index < forms; index++) {
            String mediaId = form.get("attachment-formset-" + index + "-media_identifier");
            if (mediaId == null) continue;
            Upload upload = uploads.get(mediaId);
            if (upload == null || !upload.active || !upload.owner.equals(sender)) return status(400);
            mediaIds.add(mediaId);
        }
        List<String> viewers = new ArrayList<>();
        for (String id : values(form, "authorized_users")) {
            if (!authorizedUsers.getOrDefault(sender, List.of()).contains(id)) return status(400);
            viewers.add(names.get(id));
        }
        return json(Map.of("messageId", store(sender, recipients, subject, contents, viewers, mediaIds)));
    }

    private String store(String senderId, List<String> recipientIds, String subject, String contents,
                         List<String> viewableBy, List<String> mediaIds) {
        String sentId = "m" + nextMessage++;
        messages.put(sentId, new StoredMessage(sentId, senderId, "sent", senderId, recipientIds, subject, contents,
                viewableBy, mediaIds));
        for (String recipient : recipientIds) {
            String id = "m" + nextMessage++;
            messages.put(id, new StoredMessage(id, recipient, "inbox", senderId, recipientIds, subject, contents,
                    viewableBy, mediaIds));
        }
        return sentId;
    }

    private List<Map<String, Object>> summaries(String person, String box, ServerReplacement server, boolean full) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (StoredMessage message : box(person, box)) items.add(details(message, server, full));
        return items;
    }

    private Map<String, Object> details(StoredMessage message, ServerReplacement server, boolean full) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("messageId", message.id);
        json.put("personId", message.owner);
        json.put("subject", message.subject);
        json.put("sender", Map.of("id", message.senderId, "name", names.get(message.senderId)));
        String firstRecipient = message.recipientIds.get(0);
        json.put("recipient", Map.of("id", firstRecipient, "name", names.get(firstRecipient)));
        json.put("timeSent", message.timeSent);
        json.put("viewableBy", message.viewableBy);
        json.put("hasAttachments", !message.mediaIds.isEmpty());
        json.put("isReviewed", message.reviewed);
        String base = "/messaging/" + (message.box.equals("inbox") ? "" : message.box + "/") + message.owner + "/" + message.id + "/";
        json.put("forwardUrl", base + "forward/");
        if (message.box.equals("inbox")) json.put("replyUrl", base + "reply/");
        if (full) {
            json.put("contents", message.contents);
            List<Map<String, String>> attachments = new ArrayList<>();
            for (String mediaId : message.mediaIds) {
                attachments.add(Map.of("mediaId", mediaId, "name", uploads.get(mediaId).name,
                        "downloadUrl", server.url("/messaging/attachment/" + mediaId + "/")));
            }
            json.put("attachments", attachments);
        }
        return json;
    }

    private StoredMessage owned(String personId, String messageId, String signedIn) {
        StoredMessage message = messages.get(messageId);
        return message != null && message.owner.equals(personId) && mayActAs(signedIn, personId) ? message : null;
    }

    private boolean mayActAs(String person, String other) {
        return person.equals(other) || proxies.getOrDefault(person, List.of()).contains(other);
    }

    private boolean canSee(String person, String mediaId) {
        for (StoredMessage message : messages.values()) {
            if (message.mediaIds.contains(mediaId) && mayActAs(person, message.owner)) return true;
        }
        return false;
    }

    private String formattedName(String id) {
        String[] parts = names.get(id).split(" ", 2);
        return parts.length == 2 ? parts[1] + ", " + parts[0] : parts[0];
    }

    private static List<String> values(Map<String, String> form, String name) {
        String joined = form.get(name);
        return joined == null ? List.of() : List.of(joined.split("\n"));
    }

    /** Form fields (repeated names joined by newlines) and files of a multipart or URL-encoded body. */
    private static void readForm(RecordedRequest request, Map<String, String> form, Map<String, Upload> files)
            throws IOException {
        MediaType type = MediaType.parse(String.valueOf(request.getHeader("Content-Type")));
        if (type != null && type.type().equals("multipart")) {
            try (MultipartReader reader = new MultipartReader(request.getBody(), type.parameter("boundary"))) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                    String name = parameter(disposition, "name");
                    String fileName = parameter(disposition, "filename");
                    if (fileName != null) {
                        String contentType = part.headers().get("Content-Type");
                        byte[] bytes = part.body().readByteArray();
                        if (!fileName.isEmpty()) {
                            files.put(name, new Upload(null, fileName, contentType, bytes));
                        }
                    } else {
                        form.merge(name, part.body().readUtf8(), (a, b) -> a + "\n" + b);
                    }
                }
            }
        } else {
            for (String pair : request.getBody().readUtf8().split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                form.merge(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "", (a, b) -> a + "\n" + b);
            }
        }
    }

    private static String parameter(String disposition, String name) {
        Matcher matcher = Pattern.compile("(?:^|;)\\s*" + name + "=\"([^\"]*)\"").matcher(disposition);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Map<String, String> cookies(RecordedRequest request) {
        Map<String, String> cookies = new HashMap<>();
        String header = request.getHeader("Cookie");
        if (header == null) return cookies;
        for (String cookie : header.split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            if (kv.length == 2) cookies.put(kv[0], kv[1]);
        }
        return cookies;
    }

    private MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }
}
