/*
 * Stand-in for the browser's proxy server, which can't be had here. It speaks the client's protocol
 * exactly as BrowserScreen.java writes and reads it, over a socket and over HTTP POST: signed key
 * answers (its own signing key, stubs/signing.key, whose modulus the JAD gives as `key`), session
 * headers with the HMAC-SHA256 key chain and RC4, packets with their MACs, sessions with a token,
 * field diffs and a deflate dictionary kept across requests. Pages are fetched from web servers on
 * this machine and turned from HTML into the client's page format. Plain Java 17:
 *     java stubs/ProxyServer.java [socket port] [http port] [signing key file]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ProxyServer {
    static BigInteger signModulus;
    static BigInteger signExponent;
    static RSAPublicKey sessionPublic;
    static RSAPrivateKey sessionPrivate;
    static final SecureRandom random = new SecureRandom();
    // The nonce of the key request that each server id was given for.
    static final Map<String, byte[]> nonces = new ConcurrentHashMap<>();
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    // Account sync: each user's password, version, bookmarks and speed dials (slots 1 to 9).
    static final Map<String, Account> accounts = new ConcurrentHashMap<>();

    record Entry(byte[] id, byte[] id2, String url, String title, byte[] extra) {
    }

    static class Account {
        final String password;
        int version;
        final java.util.List<Entry> bookmarks = new java.util.ArrayList<>();
        final Entry[] speedDials = new Entry[10];

        Account(String password) {
            this.password = password;
        }
    }

    public static void main(String[] args) throws Exception {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 8070;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8071;
        var key = Files.readAllLines(Path.of(args.length > 2 ? args[2] : "stubs/signing.key"));
        signModulus = new BigInteger(key.get(0).trim(), 16);
        signExponent = new BigInteger(key.get(1).trim(), 16);
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
        var pair = generator.generateKeyPair();
        sessionPublic = (RSAPublicKey) pair.getPublic();
        sessionPrivate = (RSAPrivateKey) pair.getPrivate();

        // The socket port is open before the HTTP port, which tells starters that both are up.
        ServerSocket server = new ServerSocket(socketPort, 50, InetAddress.getLoopbackAddress());
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", exchange -> {
            var in = new DataInputStream(exchange.getRequestBody());
            var out = new ByteArrayOutputStream();
            try {
                new Conversation(in, out).run();
            } catch (IOException e) {
                // the answer ends where the request went wrong
            }
            exchange.sendResponseHeaders(200, out.size() == 0 ? -1 : out.size());
            exchange.getResponseBody().write(out.toByteArray());
            exchange.close();
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("proxy stand-in: socket port " + socketPort + ", http port " + httpPort);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (socket) {
                    new Conversation(new DataInputStream(socket.getInputStream()), socket.getOutputStream()).run();
                } catch (IOException e) {
                    // the client went away
                }
            }).start();
        }
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Cipher rc4(byte[] key) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "ARCFOUR"));
            cipher.update(new byte[1024]);
            return cipher;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[length];
        int count = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - count, result, length - count, count);
        return result;
    }

    static byte[] utf(String text) throws IOException {
        var bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    static byte[] intBytes(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    // Type 2: server id, signature over expiry and session key, the session key, its expiry.
    static byte[] keyAnswer(byte[] nonce) throws IOException {
        byte[] id = new byte[4];
        random.nextBytes(id);
        nonces.put(HexFormat.of().formatHex(id), nonce.clone());
        byte[] sessionKey = fixed(sessionPublic.getModulus(), 128);
        long expiry = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        var signed = new ByteArrayOutputStream();
        new DataOutputStream(signed).writeLong(expiry);
        signed.write(sessionKey);
        byte[] block = new byte[160];
        Arrays.fill(block, 2, 160 - 33, (byte) -1);
        block[1] = 1;
        try {
            System.arraycopy(MessageDigest.getInstance("SHA-256").digest(signed.toByteArray()), 0, block, 128, 32);
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] signature = fixed(new BigInteger(1, block).modPow(signExponent, signModulus), 160);
        var answer = new ByteArrayOutputStream();
        var out = new DataOutputStream(answer);
        out.write(new byte[] { 2, 0, (byte) id.length });
        out.write(id);
        out.write(signature);
        out.write(sessionKey);
        out.writeLong(expiry);
        return answer.toByteArray();
    }

    // A client's session: its token, its request fields and its deflate stream.
    static class Session {
        final byte[] token = new byte[8];
        final Object[] values = new Object[60];
        final int[] ints = new int[60];
        Compressor compressor;

        Session() {
            random.nextBytes(token);
            sessions.put(HexFormat.of().formatHex(token), this);
        }
    }

    // One deflate stream, as the client's decompressor keeps it across requests.
    static class Compressor {
        final Deflater deflater = new Deflater(9, true);
        boolean tail;

        // Raw deflate with a sync flush; the flush's empty stored block is sent with the next answer.
        synchronized byte[] compress(byte[] data) {
            var out = new ByteArrayOutputStream();
            if (tail) {
                out.writeBytes(new byte[] { 0, 0, -1, -1 });
            }
            deflater.setInput(data);
            byte[] buffer = new byte[4096];
            int count;
            do {
                count = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
                out.write(buffer, 0, count);
            } while (count == buffer.length);
            tail = true;
            byte[] all = out.toByteArray();
            return Arrays.copyOf(all, all.length - 4);
        }
    }

    // One connection: a socket's whole life, or one HTTP request and its answer.
    static class Conversation {
        final DataInputStream in;
        final OutputStream out;
        byte[] macFromClient;
        byte[] macToClient;
        Cipher fromClient;
        Cipher toClient;
        int countFromClient;
        int countToClient;
        Session session;
        byte[] token;
        boolean newDecompressor;
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        ByteArrayOutputStream sync;

        Conversation(DataInputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void run() throws IOException {
            byte[] start = in.readNBytes(3);
            if (start.length < 3 || start[0] != 1 || start[1] != 1) {
                return;
            }
            if (start[2] == 0) {
                out.write(keyAnswer(in.readNBytes(8)));
                return;
            }
            var header = new ByteArrayOutputStream();
            header.write(start[2]);
            byte[] clientNonce = in.readNBytes(8);
            int idLength = in.readUnsignedByte();
            byte[] id = in.readNBytes(idLength);
            int sequence = in.readUnsignedShort();
            byte[] nonce = nonces.get(HexFormat.of().formatHex(id));
            if (nonce == null) {
                out.write(keyAnswer(clientNonce));
                return;
            }
            byte[] secret = in.readNBytes(128);
            header.write(clientNonce);
            header.write(idLength);
            header.write(id);
            header.write(sequence >> 8);
            header.write(sequence);
            header.write(secret);
            byte[] padded = fixed(new BigInteger(1, secret).modPow(sessionPrivate.getPrivateExponent(),
                    sessionPrivate.getModulus()), 128);
            byte[] chainKey = Arrays.copyOfRange(padded, 96, 128);
            byte[] block = new byte[64];
            block[0] = (byte) (sequence >> 8);
            block[1] = (byte) (sequence & 255);
            byte[] state = hmac(chainKey, block);
            byte[][] keys = new byte[4][];
            for (int index = 0; index < 4; index++) {
                keys[index] = hmac(chainKey, state, block);
                state = hmac(chainKey, state);
            }
            macFromClient = keys[0];
            macToClient = keys[1];
            fromClient = rc4(keys[2]);
            toClient = rc4(keys[3]);
            byte[] length = fromClient.update(in.readNBytes(2));
            header.write(length);
            header.write(fromClient.update(in.readNBytes((length[0] & 255) << 8 | length[1] & 255)));
            byte[] mac = fromClient.update(in.readNBytes(16));
            if (!Arrays.equals(mac, Arrays.copyOf(hmac(macFromClient, nonce, header.toByteArray()), 16))) {
                return;
            }
            out.write(3);
            out.write(toClient.update(Arrays.copyOf(hmac(macToClient, nonce, header.toByteArray()), 4)));
            out.flush();
            while (readPacket()) {
            }
        }

        boolean readPacket() throws IOException {
            byte[] head = in.readNBytes(6);
            if (head.length < 6) {
                return false;
            }
            head = fromClient.update(head);
            int length = (head[4] & 255) << 8 | head[5] & 255;
            byte[] body = fromClient.update(in.readNBytes(length));
            byte[] mac = hmac(macFromClient, intBytes(countFromClient++), Arrays.copyOfRange(head, 4, 6), body);
            if (!Arrays.equals(Arrays.copyOf(mac, 4), Arrays.copyOf(head, 4))) {
                throw new IOException("packet MAC");
            }
            int type = body[0] & 255;
            int id = body[1] & 255;
            byte[] payload = Arrays.copyOfRange(body, 2, body.length);
            switch (type) {
                case 15 -> token = payload;
                case 16 -> newDecompressor = true;
                case 5 -> {
                    if (id == 0) {
                        sync = new ByteArrayOutputStream();
                    }
                }
                case 10 -> sync.write(payload);
                case 8 -> {
                    fields.write(payload);
                    byte[] all = fields.toByteArray();
                    if (all.length >= 4 && all.length - 4 >= new DataInputStream(new java.io.ByteArrayInputStream(all)).readInt()) {
                        fields = new ByteArrayOutputStream();
                        return answer(id, all);
                    }
                }
                default -> {
                }
            }
            return true;
        }

        synchronized void send(int type, int id, byte[] payload) throws IOException {
            byte[] packet = new byte[payload.length + 8];
            packet[4] = (byte) (payload.length + 2 >> 8);
            packet[5] = (byte) (payload.length + 2);
            packet[6] = (byte) type;
            packet[7] = (byte) id;
            System.arraycopy(payload, 0, packet, 8, payload.length);
            byte[] mac = hmac(macToClient, intBytes(countToClient++), Arrays.copyOfRange(packet, 4, packet.length));
            System.arraycopy(mac, 0, packet, 0, 4);
            out.write(toClient.update(packet));
        }

        // The sync record of stream 0: checks the user, applies the entries' changes ('A' added,
        // 'M' changed, 'R' removed) and opens a stream with one record that holds all of them.
        String synchronise(String url, byte[] record) throws IOException {
            var in = new DataInputStream(new java.io.ByteArrayInputStream(record));
            in.readUnsignedByte();
            String user = in.readUTF();
            in.readInt();
            int flags = in.readUnsignedByte();
            String password = in.readUTF();
            String device = in.readUTF();
            if ((flags & 8) != 0) {
                return "Logged out";
            }
            if ("myopera:signup".equals(url)) {
                accounts.putIfAbsent(user, new Account(password));
            }
            Account account = accounts.get(user);
            if (account == null || !account.password.equals(password)) {
                send(12, 0, utf("Wrong user name or password"));
                return "Not logged in";
            }
            var answer = new ByteArrayOutputStream();
            var out = new DataOutputStream(answer);
            synchronized (account) {
                int count = in.readUnsignedShort();
                for (int index = 0; index < count; index++) {
                    int slot = in.readUnsignedByte();
                    int status = in.readUnsignedByte();
                    int entryFlags = in.readUnsignedByte();
                    byte[] id = slot == 0 ? in.readNBytes(16) : null;
                    byte[] id2 = (entryFlags & 2) != 0 ? in.readNBytes(16) : new byte[16];
                    Entry entry = new Entry(id, id2, in.readUTF(), in.readUTF(), in.readNBytes(in.readUnsignedShort()));
                    if (slot > 0) {
                        account.speedDials[slot] = status == 'R' ? null : entry;
                        continue;
                    }
                    int at = 0;
                    while (at < account.bookmarks.size() && !Arrays.equals(account.bookmarks.get(at).id(), id)) {
                        at++;
                    }
                    if (at < account.bookmarks.size()) {
                        account.bookmarks.remove(at);
                    }
                    if (status != 'R') {
                        account.bookmarks.add(Math.min(at, account.bookmarks.size()), entry);
                    }
                }
                account.version += count > 0 ? 1 : 0;
                var entries = new java.util.ArrayList<Entry>(account.bookmarks);
                out.write(6);
                out.writeUTF(user);
                out.writeInt(account.version);
                out.write(flags);
                out.writeUTF(password);
                out.writeUTF(device);
                int slots = 0;
                for (int slot = 1; slot <= 9; slot++) {
                    slots += account.speedDials[slot] == null ? 0 : 1;
                }
                out.writeShort(entries.size() + slots);
                for (int slot = 0; slot <= 9; slot++) {
                    for (Entry entry : slot == 0 ? entries : account.speedDials[slot] == null ? java.util.List.<Entry>of()
                            : java.util.List.of(account.speedDials[slot])) {
                        out.write(slot);
                        out.write('S');
                        out.write(slot == 0 ? 31 : 28);
                        if (slot == 0) {
                            out.write(entry.id());
                            out.write(entry.id2());
                        }
                        out.writeUTF(entry.url());
                        out.writeUTF(entry.title());
                        out.writeShort(entry.extra().length);
                        out.write(entry.extra());
                    }
                }
            }
            byte[] lists = answer.toByteArray();
            send(5, 200, new byte[] { 1 });
            for (int offset = 0; offset < lists.length; offset += 1012) {
                send(10, 200, Arrays.copyOfRange(lists, offset, Math.min(offset + 1012, lists.length)));
            }
            send(6, 200, new byte[0]);
            return "Synchronised as " + user;
        }

        // Reads the request's field changes, then answers it with a page on the request's stream.
        // A token it doesn't know gets a new one and the connection closed: the client then starts
        // a new session (over a new connection) and sends the request again. So does a wrong
        // password, after its answer: the client sends its sync record again in the new session.
        boolean answer(int stream, byte[] data) throws IOException {
            if (session == null) {
                session = token == null ? null : sessions.get(HexFormat.of().formatHex(token));
                if (session == null) {
                    session = new Session();
                    send(15, 0, session.token);
                    if (token != null) {
                        out.flush();
                        return false;
                    }
                }
            }
            if (newDecompressor || session.compressor == null) {
                newDecompressor = false;
                session.compressor = new Compressor();
                send(17, 0, new byte[0]);
            }
            Compressor compressor = session.compressor;
            var fieldsIn = new DataInputStream(new java.io.ByteArrayInputStream(data, 4, data.length - 4));
            while (fieldsIn.available() > 0) {
                int first = fieldsIn.readUnsignedByte();
                int index = first & 63;
                switch (first >> 6) {
                    case 0 -> session.values[index] = new String(fieldsIn.readNBytes(fieldsIn.readUnsignedByte()),
                            StandardCharsets.UTF_8);
                    case 1 -> session.values[index] = new String(fieldsIn.readNBytes(fieldsIn.readInt()),
                            StandardCharsets.UTF_8);
                    case 2 -> {
                        session.values[index] = null;
                        session.ints[index] = fieldsIn.readUnsignedByte();
                    }
                    default -> {
                        session.values[index] = null;
                        session.ints[index] = fieldsIn.readInt();
                    }
                }
            }
            String url = (String) session.values[53];
            String form = (String) session.values[38];
            int flags = session.ints[33];
            String status = sync == null ? null : synchronise(url, sync.toByteArray());
            sync = null;
            System.out.println("request " + url + (status == null ? "" : ": " + status));
            boolean refused = "Not logged in".equals(status);
            if (refused) {
                sessions.remove(HexFormat.of().formatHex(session.token));
            }
            if ("server:reset".equals(url)) {
                // The session is forgotten: its token is not taken again.
                sessions.remove(HexFormat.of().formatHex(session.token));
                send(12, 0, utf("The session was reset"));
            }
            // Over a socket a slow page doesn't hold up the requests after it: the answers go out
            // in the order they are ready, each whole, so the deflate stream stays in order.
            Runnable reply = () -> {
                byte[] page = url.startsWith("myopera:") || url.equals("server:test")
                        ? Pages.notice("Account", status == null ? "Nothing to synchronise" : status)
                        : Pages.build(session, url, form, flags);
                try {
                    synchronized (this) {
                        byte[] compressed = compressor.compress(page);
                        for (int offset = 0; offset < compressed.length; offset += 1012) {
                            send(11, stream, Arrays.copyOfRange(compressed, offset,
                                    Math.min(offset + 1012, compressed.length)));
                        }
                        send(6, stream, new byte[0]);
                        send(9, 0, new byte[0]);
                        out.flush();
                    }
                } catch (IOException e) {
                    // the client went away
                }
            };
            if (out instanceof ByteArrayOutputStream || refused) {
                reply.run();
            } else {
                new Thread(reply).start();
            }
            return !refused;
        }
    }

    // Pages in the client's format, made from HTML fetched from a web server on this machine.
    static class Pages {
        static final Pattern TOKEN = Pattern.compile("<!--.*?-->|<(/?)([a-zA-Z0-9]+)([^>]*)>|([^<]+)", Pattern.DOTALL);
        static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

        final ByteArrayOutputStream itemBytes = new ByteArrayOutputStream();
        final DataOutputStream items = new DataOutputStream(itemBytes);
        final StringBuilder text = new StringBuilder();
        String title = "";
        String link;
        int widest;

        static byte[] build(Session session, String url, String form, int flags) {
            Pages page = new Pages();
            url = url == null ? "" : url.trim();
            try {
                if (url.equals("server:reset")) {
                    return notice("Session reset", "The server forgot this session.");
                }
                if (url.startsWith("server:gettitle?u=")) {
                    return page.bookmarkDialog(URLDecoder.decode(url.substring(18), StandardCharsets.UTF_8));
                }
                if (!url.contains("://")) {
                    url = "http://" + url;
                }
                // The client adds s=1 to a form it submits.
                form = form == null ? "" : form.replaceAll("(^|&)s=1(?=&|$)", "").replaceAll("^&", "");
                if (!form.isEmpty()) {
                    Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
                            .matcher(fetch(url).toString(StandardCharsets.UTF_8));
                    url = URI.create(url).resolve(action.find() ? action.group(1) : "").toString().replaceAll("\\?.*", "")
                            + "?" + form;
                }
                page.convert(url, fetch(url).toString(StandardCharsets.UTF_8), flags);
            } catch (Exception e) {
                page = new Pages();
                page.title = "Error";
                page.text.append(url).append(": ").append(e);
            }
            // Flag 8 (fits the screen): no image sent is wider than the screen that field 6 gives
            // ("176x220"), as in the other rendering, which leaves images out.
            String screen = String.valueOf(session.values[6]);
            boolean fits = !screen.matches("\\d+x\\d+")
                    || page.widest <= Integer.parseInt(screen.substring(0, screen.indexOf('x')));
            return page.toBytes(url, fits ? 8 : 0);
        }

        // The client's new-bookmark dialog (its text 101, with its texts 6, 5, 116 and 114) filled in
        // with the page's title and address.
        byte[] bookmarkDialog(String address) throws IOException {
            Pages fetched = new Pages();
            fetched.convert(address, fetch(address).toString(StandardCharsets.UTF_8), 2);
            String[][] fields = { { "Title", "t", fetched.title }, { "Address", "u", address } };
            for (String[] field : fields) {
                items.write(1);
                items.writeInt(0);
                items.writeUTF(field[0]);
                items.write(3);
                item(5, field[1], field[2]);
                items.write(3);
            }
            for (String command : new String[] { "Save", "Cancel" }) {
                item(2, command, command);
                items.write(3);
            }
            title = "New bookmark";
            return toBytes(title, 4);
        }

        static byte[] notice(String title, String text) {
            Pages page = new Pages();
            page.title = title;
            page.text.append(text);
            return page.toBytes("", 4);
        }

        static ByteArrayOutputStream fetch(String url) throws IOException {
            var connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                var data = new ByteArrayOutputStream();
                in.transferTo(data);
                return data;
            }
        }

        static String decode(String text) {
            Matcher entity = Pattern.compile("&(#x?)?([a-zA-Z0-9]+);").matcher(text);
            var result = new StringBuilder();
            while (entity.find()) {
                String name = entity.group(2);
                String value = switch (entity.group(1) == null ? name : entity.group(1)) {
                    case "#" -> String.valueOf((char) Integer.parseInt(name));
                    case "#x" -> String.valueOf((char) Integer.parseInt(name, 16));
                    case "amp" -> "&";
                    case "lt" -> "<";
                    case "gt" -> ">";
                    case "quot" -> "\"";
                    case "nbsp" -> "\u00a0";
                    default -> entity.group();
                };
                entity.appendReplacement(result, Matcher.quoteReplacement(value));
            }
            entity.appendTail(result);
            return result.toString();
        }

        static String attribute(String attributes, String name) {
            Matcher matcher = ATTRIBUTE.matcher(attributes);
            while (matcher.find()) {
                if (matcher.group(1).equalsIgnoreCase(name)) {
                    String value = matcher.group(2) != null ? matcher.group(2)
                            : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
                    return decode(value);
                }
            }
            return null;
        }

        // A link (2: address, label) or a field (5: name, value).
        void item(int tag, String first, String second) throws IOException {
            items.write(tag);
            items.writeUTF(first);
            items.writeUTF(second);
        }

        void flushText() throws IOException {
            String value = text.toString().replaceAll("\\s+", " ");
            text.setLength(0);
            if (link != null) {
                return;
            }
            if (!value.isBlank()) {
                items.write(1);
                items.writeInt(0);
                items.writeUTF(value);
            }
        }

        // Flags: 1 sends the images' data, 2 (the other rendering) leaves images out.
        void convert(String url, String html, int flags) throws IOException {
            URI base = URI.create(url);
            boolean inTitle = false;
            boolean skip = false;
            Matcher token = TOKEN.matcher(html);
            while (token.find()) {
                if (token.group(4) != null) {
                    if (inTitle) {
                        title += decode(token.group(4)).trim();
                    } else if (!skip) {
                        text.append(decode(token.group(4)));
                    }
                    continue;
                }
                if (token.group(2) == null) {
                    continue;
                }
                String tag = token.group(2).toLowerCase();
                boolean closing = !token.group(1).isEmpty();
                String attributes = token.group(3);
                switch (tag) {
                    case "title" -> inTitle = !closing;
                    case "script", "style" -> skip = !closing;
                    case "a" -> {
                        if (closing && link != null) {
                            String label = text.toString().replaceAll("\\s+", " ").trim();
                            text.setLength(0);
                            item(2, link, label.isEmpty() ? link : label);
                            link = null;
                        } else if (!closing) {
                            flushText();
                            String name = attribute(attributes, "name");
                            if (name != null) {
                                items.write(6);
                                items.writeUTF(name);
                            }
                            String href = attribute(attributes, "href");
                            if (href != null) {
                                link = href.startsWith("#") ? href : base.resolve(href.replace(" ", "%20")).toString();
                            }
                        }
                    }
                    case "br", "p", "li", "div", "tr", "h1", "h2", "h3", "h4", "h5", "h6", "form" -> {
                        flushText();
                        items.write(3);
                    }
                    case "input" -> {
                        flushText();
                        String type = String.valueOf(attribute(attributes, "type")).toLowerCase();
                        String value = attribute(attributes, "value");
                        if (type.equals("submit")) {
                            // A link to the client's submit command (its text 92).
                            item(2, "Submit", value == null ? "Submit" : value);
                        } else if (attribute(attributes, "name") != null) {
                            item(5, attribute(attributes, "name"), value == null ? "" : value);
                        }
                    }
                    case "img" -> {
                        flushText();
                        if ((flags & 2) != 0) {
                            continue;
                        }
                        String source = base.resolve(String.valueOf(attribute(attributes, "src"))).toString();
                        byte[] data = new byte[0];
                        if ((flags & 1) != 0) {
                            try {
                                data = fetch(source).toByteArray();
                                var image = ImageIO.read(new ByteArrayInputStream(data));
                                widest = Math.max(widest, image == null ? 0 : image.getWidth());
                            } catch (IOException e) {
                                // shown as a placeholder
                            }
                        }
                        items.write(4);
                        items.writeUTF(source);
                        items.writeInt(data.length);
                        items.write(data);
                    }
                    default -> {
                    }
                }
            }
            flushText();
        }

        byte[] toBytes(String url, int flags) {
            try {
                flushText();
                var page = new ByteArrayOutputStream();
                var out = new DataOutputStream(page);
                out.writeUTF(url);
                out.writeUTF(title);
                out.write(flags);
                out.write(-1);
                out.write(-1);
                out.write(itemBytes.toByteArray());
                out.write(0);
                return page.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
