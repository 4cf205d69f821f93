/*
 * The replacement of the app's gone backend: a stand-in written for tests and runs.
 * The in-memory state: app users, their network accounts, the people on each network, follows,
 * blocks, posts with comments, likes and favourites, streams, mutes, places, albums, sign-in SDK
 * tokens and uploaded objects. Loaded from seed.txt; every answer is computed from it.
 * Callers lock the store (synchronized (store)) around reads and writes.
 */
package com.calbevo.stubs.backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

public final class Store {

    /** A network the service aggregates (ids as the app numbers them: 0, 1, 4, 7, 9 ...). */
    public static final class Network {
        public int id, accounts, auth;
        public String name, description;
        public final List<String> capabilities = new ArrayList<>();
    }

    /** A stream a user can subscribe to; type 1 account feed, 3 network feed, 4 notifications, 5 messages. */
    public static final class Stream {
        public int id, network, type;
        public boolean accountRequired, autoAdd;
        public String name, description;
    }

    /** Someone on a network; when owner is set, it is a network account of that app user. */
    public static final class Person {
        public int net;
        public String uid, username, name, description = "", location = "", owner, authToken, picture;
        public boolean verified, needsReauth;
        public long created;
        public String ssId() { return net + ":" + uid; }
    }

    /** An app user of the service. */
    public static final class User {
        public String username, password, email, first, last, phone, token, referrer;
        public int invites;
        public long created, proExpiration;
        public int profileVersion = 1, deliveredProfileVersion = 0, contactVersion = 1;
        /** Stream subscriptions: {stream id, value}. */
        public final List<String[]> streams = new ArrayList<>();
        public final List<String> invitesSent = new ArrayList<>();
        public final List<String[]> purchases = new ArrayList<>();
        public final List<Mute> mutes = new ArrayList<>();
        public int openCount;
        public String md5() { return md5hex(password); }
        public String profileToken() { return "p" + profileVersion; }
        public void profileChanged() { profileVersion++; }
    }

    public static final class Comment {
        public long id, postId, created;
        public int net;
        public String author, text;
        public final Set<String> likes = new LinkedHashSet<>();
        public String cursor() { return "cm" + id; }
    }

    /** An update: status, photo, checkin, private message or place tip. */
    public static final class Post {
        public long id, created, modified;
        public int net;
        public Integer streamTag;
        public String author, kind = "status", text = "", placeId, picture, albumId, title;
        public int picW = 480, picH = 360;
        public Long inReplyTo, forwardOf;
        public final List<String> to = new ArrayList<>();
        public final Set<String> likes = new LinkedHashSet<>();
        public final Set<String> favorites = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
        public int forwards;
        public boolean deleted;
        public String key() { return "itm" + id; }
        public String cursor() { return "z" + id; }
        public String photoId() { return "ph" + id; }
        public boolean isPrivate() { return "private".equals(kind); }
    }

    public static final class Mute {
        public String id, title, content, userId, userName, source;
        public int network = -1;
        public long created, timeout = -1, expires = 0;
        public boolean expired(long now) { return timeout >= 0 && expires > 0 && now >= expires; }
    }

    public static final class Place {
        public String id, name, address, category;
        public double lat, lon;
    }

    public static final class Album {
        public String id, owner, title;
        public int net;
        public long created;
        public final List<Long> posts = new ArrayList<>();
    }

    /** A sign-in SDK access token and the network-1 accounts (uids) it stands for. */
    public static final class SdkToken {
        public String token, email;
        public final List<String> uids = new ArrayList<>();
    }

    /** An app-ads campaign (/getAds). */
    public static final class AppAd {
        public int productId, campaignId;
        public double price;
        public String packageName, title, description, category;
    }

    public static final class StoredObject {
        public byte[] data;
        public String contentType;
    }

    public final Map<String, String> settings = new LinkedHashMap<>();
    public final Set<String> inviteCodes = new LinkedHashSet<>();
    public final Map<Integer, Network> networks = new LinkedHashMap<>();
    public final Map<Integer, Stream> streams = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Person> persons = new LinkedHashMap<>();
    /** "net|from|to": from follows to. A mutual friendship is two follows. */
    public final Set<String> follows = new LinkedHashSet<>();
    public final Set<String> blocks = new LinkedHashSet<>();
    public final List<String> spamReports = new ArrayList<>();
    public final Map<Long, Post> posts = new LinkedHashMap<>();
    public final Map<String, Place> places = new LinkedHashMap<>();
    public final Map<String, Album> albums = new LinkedHashMap<>();
    public final Map<String, SdkToken> sdkTokens = new LinkedHashMap<>();
    public final Map<String, StoredObject> objects = new LinkedHashMap<>();
    public final List<String> appOpens = new ArrayList<>();
    public final List<AppAd> appAds = new ArrayList<>();
    /** Time categories: from each hour of the day on, the item categories read then (comma list). */
    public final Map<Integer, String> dayparts = new TreeMap<>();
    /** Topics: a word (case ignored) and the item category of the posts that hold it. */
    public final Map<String, String> topics = new LinkedHashMap<>();
    /** Short links: code and the long link it leads back to. */
    public final Map<String, String> shortUrls = new LinkedHashMap<>();
    private long seq = 100;
    public final long startedAt = now();

    public static long now() { return System.currentTimeMillis() / 1000L; }
    public long nextId() { return ++seq; }

    public static String md5hex(String s) { return md5hex(s.getBytes(StandardCharsets.UTF_8)); }

    public static String md5hex(byte[] b) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- lookups

    public User user(String name) { return name == null ? null : users.get(name.toLowerCase(Locale.ROOT)); }

    /** The user whose password (its MD5 hex or the plain text) or profile token matches. */
    public User authenticate(String name, String secret) {
        User u = user(name);
        if (u == null || secret == null) return null;
        if (secret.equalsIgnoreCase(u.md5()) || secret.equals(u.token) || secret.equals(u.password)) return u;
        return null;
    }

    public Person person(int net, String uid) { return persons.get(net + ":" + uid); }

    public Person personBySsId(String ssId) {
        if (ssId == null) return null;
        Person p = persons.get(ssId);
        if (p != null) return p;
        for (Person q : persons.values()) if (ssId.equals(q.uid) || ssId.equalsIgnoreCase(q.username)) return q;
        return null;
    }

    public Person personByName(int net, String username) {
        for (Person p : persons.values())
            if (p.net == net && p.username != null && p.username.equalsIgnoreCase(username)) return p;
        return null;
    }

    public List<Person> accounts(User u) {
        List<Person> r = new ArrayList<>();
        for (Person p : persons.values()) if (u.username.equals(p.owner)) r.add(p);
        return r;
    }

    public Person account(User u, int net, String uid) {
        Person p = person(net, uid);
        return p != null && u.username.equals(p.owner) ? p : null;
    }

    public Person firstAccount(User u, int net) {
        for (Person p : accounts(u)) if (p.net == net) return p;
        return null;
    }

    public boolean follows(int net, String from, String to) { return follows.contains(net + "|" + from + "|" + to); }
    public boolean blocked(int net, String from, String to) { return blocks.contains(net + "|" + from + "|" + to); }

    public List<Person> following(int net, String uid) {
        List<Person> r = new ArrayList<>();
        for (Person p : persons.values()) if (p.net == net && follows(net, uid, p.uid)) r.add(p);
        return r;
    }

    public List<Person> followers(int net, String uid) {
        List<Person> r = new ArrayList<>();
        for (Person p : persons.values()) if (p.net == net && follows(net, p.uid, uid)) r.add(p);
        return r;
    }

    public List<Person> mutual(int net, String uid) {
        List<Person> r = new ArrayList<>();
        for (Person p : persons.values()) if (p.net == net && follows(net, p.uid, uid) && follows(net, uid, p.uid)) r.add(p);
        return r;
    }

    /** Finds a post by key (Q), cursor (z), photo identifier, or a bare number. */
    public Post post(String ref) {
        if (ref == null) return null;
        String r = ref.trim();
        for (String prefix : new String[] {"itm", "ph", "z"}) {
            if (r.startsWith(prefix)) {
                try {
                    return posts.get(Long.parseLong(r.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        try {
            return posts.get(Long.parseLong(r));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Comment comment(String ref) {
        if (ref == null || !ref.startsWith("cm")) return null;
        for (Post p : posts.values()) for (Comment c : p.comments) if (ref.equals(c.cursor())) return c;
        return null;
    }

    /** Usernames mentioned with '@' in a text. */
    public static Set<String> mentions(String text) {
        Set<String> r = new LinkedHashSet<>();
        if (text == null) return r;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("@([A-Za-z0-9_.]+)").matcher(text);
        while (m.find()) r.add(m.group(1).toLowerCase(Locale.ROOT));
        return r;
    }

    public static Set<String> hashtags(String text) {
        Set<String> r = new LinkedHashSet<>();
        if (text == null) return r;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("#([A-Za-z0-9_]+)").matcher(text);
        while (m.find()) r.add("#" + m.group(1));
        return r;
    }

    public boolean mentionsPerson(Post p, Person who) {
        if (p.to.contains(who.uid) && !p.isPrivate()) return true;
        return who.username != null && mentions(p.text).contains(who.username.toLowerCase(Locale.ROOT));
    }

    /** The categories of a post's topics, as a comma list (empty when it has none). */
    public String categories(Post p) {
        Set<String> r = new LinkedHashSet<>();
        for (Map.Entry<String, String> t : topics.entrySet())
            if (java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(t.getKey()) + "\\b", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(p.text).find()) r.add(t.getValue());
        return String.join(",", r);
    }

    /** Whether an account (the viewer on that network) may see a post at all. */
    public boolean visible(Post p, Person viewer) {
        if (p.deleted || "tip".equals(p.kind)) return false;
        if (viewer != null && (blocked(p.net, viewer.uid, p.author) || blocked(p.net, p.author, viewer.uid))) return false;
        if (p.isPrivate()) return viewer != null && (viewer.uid.equals(p.author) || p.to.contains(viewer.uid));
        return true;
    }

    public boolean muted(User u, Post p) {
        return muted(u.mutes, p);
    }

    public boolean muted(List<Mute> mutes, Post p) {
        long now = now();
        Person a = person(p.net, p.author);
        for (Mute m : mutes) {
            if (m.expired(now)) continue;
            if (m.network >= 0 && m.network != p.net) continue;
            if (m.userId != null && !m.userId.isEmpty()) {
                if (m.userId.equals(p.author)) return true;
                continue;
            }
            if (m.userName != null && !m.userName.isEmpty() && a != null && m.userName.equalsIgnoreCase(a.username)) return true;
            // an item's source application is the name of its network (Api.item's <o><N>)
            if (m.source != null && !m.source.isEmpty() && networks.get(p.net) != null && m.source.equalsIgnoreCase(networks.get(p.net).name)) return true;
            if (m.content != null && !m.content.isEmpty() && p.text != null
                    && p.text.toLowerCase(Locale.ROOT).contains(m.content.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** The items of one stream for a user, newest first: what a poke or stream update returns. */
    public List<Post> streamItems(User u, Stream s, String value, long sinceTs, String sinceId, int count) {
        Person acct = null;
        if (s.accountRequired) {
            if (value != null && !value.isEmpty()) acct = account(u, s.network, value);
            if (acct == null) acct = firstAccount(u, s.network);
            if (acct == null) return new ArrayList<>();
        }
        Post since = sinceId == null || sinceId.isEmpty() ? null : post(sinceId);
        List<Post> r = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.net != s.network || !visible(p, acct)) continue;
            if (p.created <= sinceTs && !(since != null && p.created == sinceTs && p.id > since.id)) continue;
            boolean in;
            switch (s.type) {
                case 4: in = !p.isPrivate() && !p.author.equals(acct.uid) && mentionsPerson(p, acct); break;
                case 5: in = p.isPrivate(); break;
                case 3: in = !p.isPrivate() && (p.streamTag == null || p.streamTag == s.id); break;
                default:
                    in = !p.isPrivate() && (acct == null || p.author.equals(acct.uid) || follows(p.net, acct.uid, p.author)
                            || mentionsPerson(p, acct));
            }
            if (in && !p.author.equals(acct == null ? null : acct.uid) && muted(u, p)) in = false;
            if (in) r.add(p);
        }
        r.sort((a, b) -> a.created != b.created ? Long.compare(b.created, a.created) : Long.compare(b.id, a.id));
        return r.size() > count ? new ArrayList<>(r.subList(0, count)) : r;
    }

    public Post addPost(int net, String author, String kind, String text) {
        Post p = new Post();
        p.id = nextId();
        p.net = net;
        p.author = author;
        p.kind = kind;
        p.text = text == null ? "" : text;
        p.created = p.modified = Math.max(now(), lastCreated() + 1);
        posts.put(p.id, p);
        return p;
    }

    /** New posts get strictly increasing times, so "since" positions never hide one. */
    private long lastCreated() {
        long m = 0;
        for (Post p : posts.values()) m = Math.max(m, p.created);
        return m;
    }

    public Person addAccount(User owner, int net, String uid, String username, String name) {
        Person p = person(net, uid);
        if (p == null) {
            p = new Person();
            p.net = net;
            p.uid = uid;
            p.created = now();
            persons.put(p.ssId(), p);
        }
        if (username != null) p.username = username;
        if (name != null) p.name = name;
        if (p.username == null) p.username = uid;
        if (p.name == null) p.name = p.username;
        if (p.picture == null) p.picture = "/img/avatar-" + net + "-" + uid + ".png";
        if (owner != null) {
            p.owner = owner.username;
            p.authToken = "auth-" + md5hex(owner.username + net + uid).substring(0, 12);
            p.needsReauth = false;
            subscribeAuto(owner, p);
            owner.profileChanged();
            owner.contactVersion++;
        }
        return p;
    }

    /** Subscribes a user to the auto-added account streams of a new network account. */
    public void subscribeAuto(User u, Person acct) {
        for (Stream s : streams.values()) {
            if (s.network == acct.net && s.accountRequired && s.autoAdd) subscribe(u, s.id, streamValue(u, acct));
        }
    }

    /**
     * The value an account's streams are kept under: none for the network's first account (the
     * form the app's settings screens read and send), the uid for another.
     */
    public String streamValue(User u, Person acct) {
        return acct == firstAccount(u, acct.net) ? "" : acct.uid;
    }

    public boolean subscribe(User u, int streamId, String value) {
        String v = value == null ? "" : value;
        for (String[] x : u.streams) if (x[0].equals(String.valueOf(streamId)) && x[1].equals(v)) return false;
        u.streams.add(new String[] {String.valueOf(streamId), v});
        return true;
    }

    public boolean unsubscribe(User u, int streamId, String value) {
        String v = value == null ? "" : value;
        return u.streams.removeIf(x -> x[0].equals(String.valueOf(streamId)) && x[1].equals(v));
    }

    public void removeAccount(User u, Person acct) {
        String value = streamValue(u, acct);
        acct.owner = null;
        acct.authToken = null;
        Person next = firstAccount(u, acct.net);
        u.streams.removeIf(x -> {
            Stream s = streams.get(Integer.parseInt(x[0]));
            return s != null && s.network == acct.net && s.accountRequired && x[1].equals(value);
        });
        // the network's next account becomes its first: its streams are kept with no value
        if (value.isEmpty() && next != null)
            for (String[] x : u.streams) if (x[1].equals(next.uid) && streams.get(Integer.parseInt(x[0])).network == acct.net) x[1] = "";
        u.profileChanged();
        u.contactVersion++;
    }

    /** Signs a network account of the user in again: no longer lapsed, with a new token. */
    public void reauth(User u, Person p) {
        p.needsReauth = false;
        p.authToken = "auth-" + md5hex(p.authToken + now()).substring(0, 12);
        u.profileChanged();
    }

    /**
     * Links the network-1 accounts a sign-in SDK token stands for to a user (a new one if unknown);
     * those the user already holds are signed in again.
     */
    public void linkSdkToken(User u, String token) {
        if (u == null || token == null || token.isEmpty()) return;
        SdkToken t = sdkTokens.get(token);
        // the app hands back the auth token of a signed-in network-1 account as its SDK session
        for (Person p : persons.values()) if (t == null && p.net == 1 && token.equals(p.authToken)) return;
        if (t == null) {
            t = new SdkToken();
            t.token = token;
            t.email = u.email;
            t.uids.add("sdk" + Store.md5hex(token).substring(0, 8));
            sdkTokens.put(token, t);
        }
        for (String uid : t.uids) {
            Person p = person(1, uid);
            if (p == null || p.owner == null) {
                String name = ((u.first == null ? u.username : u.first) + (u.last == null ? "" : " " + u.last)).trim();
                addAccount(u, 1, uid, p == null ? u.username.toLowerCase(Locale.ROOT).replace(' ', '.') : null, p == null ? name : null);
            } else if (p.owner.equals(u.username)) {
                reauth(u, p);
            }
        }
    }

    public User addUser(String username, String password, String email) {
        User u = new User();
        u.username = username;
        u.password = password;
        u.email = email;
        u.created = now();
        u.invites = 5;
        u.token = "tok-" + md5hex("k|" + username + "|" + password).substring(0, 16);
        String[] names = username.split("[ ._]+", 2);
        u.first = names[0];
        u.last = names.length > 1 ? names[1] : null;
        users.put(username.toLowerCase(Locale.ROOT), u);
        for (Stream s : streams.values()) if (!s.accountRequired && s.autoAdd) subscribe(u, s.id, "");
        return u;
    }

    // ---------------------------------------------------------------- seed

    public static Store load(InputStream in) throws IOException {
        Store st = new Store();
        Map<String, Long> refs = new HashMap<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int n = 0;
        while ((line = r.readLine()) != null) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s*\\|\\s*", -1);
            try {
                st.seedLine(f, refs);
            } catch (RuntimeException e) {
                throw new IOException("seed line " + n + ": " + line, e);
            }
        }
        return st;
    }

    private static String opt(String s) { return s == null || s.isEmpty() || s.equals("-") ? null : s; }

    private void seedLine(String[] f, Map<String, Long> refs) {
        long now = startedAt;
        switch (f[0]) {
            case "setting": settings.put(f[1], f[2]); break;
            case "invitecode": inviteCodes.add(f[1]); break;
            case "daypart": dayparts.put(Integer.parseInt(f[1]), f[2]); break;
            case "topic": topics.put(f[1], f[2]); break;
            case "appad": {
                AppAd ad = new AppAd();
                ad.productId = Integer.parseInt(f[1]);
                ad.campaignId = Integer.parseInt(f[2]);
                ad.packageName = f[3];
                ad.title = f[4];
                ad.category = f[5];
                ad.price = Double.parseDouble(f[6]);
                ad.description = f[7];
                appAds.add(ad);
                break;
            }
            case "network": {
                Network nw = new Network();
                nw.id = Integer.parseInt(f[1]);
                nw.name = f[2];
                nw.description = f[3];
                nw.accounts = Integer.parseInt(f[4]);
                nw.auth = Integer.parseInt(f[5]);
                if (opt(f[6]) != null) nw.capabilities.addAll(Arrays.asList(f[6].split(",")));
                networks.put(nw.id, nw);
                break;
            }
            case "stream": {
                Stream s = new Stream();
                s.id = Integer.parseInt(f[1]);
                s.network = Integer.parseInt(f[2]);
                s.type = Integer.parseInt(f[3]);
                s.accountRequired = "1".equals(f[4]);
                s.autoAdd = "1".equals(f[5]);
                s.name = f[6];
                s.description = f[7];
                streams.put(s.id, s);
                break;
            }
            case "user": {
                User u = addUser(f[1], f[2], f[3]);
                u.first = opt(f[4]);
                u.last = opt(f[5]);
                if (opt(f[6]) != null) u.token = f[6];
                u.invites = Integer.parseInt(f[7]);
                u.created = now - 86400L * 30;
                break;
            }
            case "account": {
                User owner = user(opt(f[1]));
                Person p = addAccount(owner, Integer.parseInt(f[2]), f[3], f[4], f[5]);
                p.description = f.length > 6 ? f[6] : "";
                p.location = f.length > 7 ? f[7] : "";
                p.created = now - 86400L * 400;
                if (owner != null) owner.profileVersion = 1;
                break;
            }
            case "reauth": person(Integer.parseInt(f[1]), f[2]).needsReauth = true; break;
            case "subscribe": subscribe(user(f[1]), Integer.parseInt(f[2]), f.length > 3 ? f[3] : ""); break;
            case "follow": follows.add(f[1] + "|" + f[2] + "|" + f[3]); break;
            case "friend":
                follows.add(f[1] + "|" + f[2] + "|" + f[3]);
                follows.add(f[1] + "|" + f[3] + "|" + f[2]);
                break;
            case "block": blocks.add(f[1] + "|" + f[2] + "|" + f[3]); break;
            case "post": {
                // post | ref | network | author uid | minutes ago | kind | to uids | place | picture | stream | text
                Post p = new Post();
                p.id = nextId();
                p.net = Integer.parseInt(f[2]);
                p.author = f[3];
                p.created = p.modified = now - 60L * Long.parseLong(f[4]);
                p.kind = f[5];
                if (opt(f[6]) != null) p.to.addAll(Arrays.asList(f[6].split(",")));
                p.placeId = opt(f[7]);
                if (opt(f[8]) != null) p.picture = "/img/" + f[8] + (f[8].endsWith(".gif") ? "" : ".png");
                if (opt(f[9]) != null) p.streamTag = Integer.parseInt(f[9]);
                p.text = f[10];
                if (p.picture != null) p.title = f[8].replace(".gif", "");
                posts.put(p.id, p);
                refs.put(f[1], p.id);
                break;
            }
            case "reply": {
                Post p = posts.get(refs.get(f[1]));
                p.inReplyTo = refs.get(f[2]);
                break;
            }
            case "comment": {
                Post p = posts.get(refs.get(f[1]));
                Comment c = new Comment();
                c.id = nextId();
                c.postId = p.id;
                c.net = p.net;
                c.author = f[2];
                c.created = now - 60L * Long.parseLong(f[3]);
                c.text = f[4];
                p.comments.add(c);
                break;
            }
            case "like": posts.get(refs.get(f[1])).likes.add(f[2]); break;
            case "favorite": posts.get(refs.get(f[1])).favorites.add(f[2]); break;
            case "place": {
                Place pl = new Place();
                pl.id = f[1];
                pl.name = f[2];
                pl.lat = Double.parseDouble(f[3]);
                pl.lon = Double.parseDouble(f[4]);
                pl.address = f[5];
                pl.category = f[6];
                places.put(pl.id, pl);
                break;
            }
            case "tip": {
                Post p = new Post();
                p.id = nextId();
                p.net = 4;
                p.kind = "tip";
                p.placeId = f[1];
                p.author = f[2];
                p.created = p.modified = now - 60L * Long.parseLong(f[3]);
                p.text = f[4];
                posts.put(p.id, p);
                break;
            }
            case "album": {
                Album a = new Album();
                a.id = f[1];
                a.net = Integer.parseInt(f[2]);
                a.owner = f[3];
                a.title = f[4];
                a.created = now - 86400L;
                for (String ref : f[5].split(",")) {
                    Long id = refs.get(ref.trim());
                    if (id != null) {
                        a.posts.add(id);
                        posts.get(id).albumId = a.id;
                    }
                }
                albums.put(a.id, a);
                break;
            }
            case "sdktoken": {
                SdkToken t = new SdkToken();
                t.token = f[1];
                t.email = opt(f[2]);
                if (f.length > 3 && opt(f[3]) != null) t.uids.addAll(Arrays.asList(f[3].split(",")));
                sdkTokens.put(t.token, t);
                break;
            }
            case "mute": {
                User u = user(f[1]);
                Mute m = new Mute();
                m.id = String.valueOf(nextId());
                m.title = f[2];
                m.content = opt(f[3]);
                m.userId = opt(f[4]);
                m.network = f.length > 5 && opt(f[5]) != null ? Integer.parseInt(f[5]) : -1;
                m.created = now;
                u.mutes.add(m);
                break;
            }
            default: throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }
}
