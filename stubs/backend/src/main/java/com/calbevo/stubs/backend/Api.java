/*
 * The replacement of the app's gone backend: a stand-in written for tests and runs.
 * The API under /0.6: authentication, version and sync headers, and one method per endpoint.
 * Documents follow the app's handlers: short element names, empty elements left out, booleans
 * "1", times in unix seconds. App-level refusals are status 200 (201 where the app requires it
 * for success) with <error><code/><message/></error>; bad credentials are 401.
 */
package com.calbevo.stubs.backend;

import com.calbevo.stubs.backend.BackendServer.Req;
import com.calbevo.stubs.backend.BackendServer.Resp;
import com.calbevo.stubs.backend.Store.*;

import java.nio.charset.StandardCharsets;
import java.util.*;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Api {
    /** Paths the app calls without credentials. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList(
            "", "/", "/isInviteDisabled", "/create", "/fb_signin", "/getip", "/invitecode"));
    static final int PAGE = 25;

    private final Store st;

    Api(Store st) {
        this.st = st;
    }

    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    Resp handle(Req r, String path) throws Exception {
        String[] cred = BackendServer.basic(r);
        if (cred != null) r.user = st.authenticate(cred[0], cred[1]);
        if (r.user == null && !OPEN.contains(path)) {
            Resp resp = Resp.status(401, "Unauthorized");
            return resp;
        }
        Resp resp;
        try {
            resp = dispatch(r, path);
        } catch (Refusal e) {
            resp = Resp.error(e.code, e.getMessage());
        }
        String max = st.settings.get("max_version");
        if (max != null && r.appVersion != null && newer(max, r.appVersion)) resp.headers.put("SS-MAX-VERSION-AVAILABLE", max);
        if (r.user != null && r.user.deliveredProfileVersion != r.user.profileVersion
                && !isSignInFamily(path)) {
            resp.headers.put("US-PROFILE-SYNC-TOKEN", r.user.profileToken());
        }
        // every signed-in answer tells the contact version; the app syncs its contacts when it changes
        if (r.user != null) resp.headers.put("US-CONTACT-SYNC-TOKEN", "c" + r.user.contactVersion);
        return resp;
    }

    static boolean isSignInFamily(String p) {
        return p.equals("/signIn") || p.equals("/fb_signin") || p.equals("/syncprofile") || p.equals("/create");
    }

    /** Whether version a is newer than version b (dotted numbers). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? num(x[i]) : 0, v = i < y.length ? num(y[i]) : 0;
            if (u != v) return u > v;
        }
        return false;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Resp dispatch(Req r, String path) throws Exception {
        switch (path) {
            case "": case "/": return Resp.xml(new Xml().open("heartbeat").leaf("t", Store.now()).close("heartbeat").toString());
            case "/signIn": return signIn(r, false);
            case "/syncprofile": return signIn(r, true);
            case "/fb_signin": return sdkSignIn(r);
            case "/create": return create(r);
            case "/isInviteDisabled": return Resp.xml(new Xml().open("invite_status")
                    .leaf("disabled", "1".equals(st.settings.get("invite_disabled")) ? "1" : "0").close("invite_status").toString());
            case "/invitecode": return Resp.xml(new Xml().open("invitecode").leaf("valid", validInvite(r.arg("invitecode", r.arg("code"))) ? "1" : "0").close("invitecode").toString());
            case "/getip": { Resp p = new Resp().text(r.remote); p.contentType = "text/plain; charset=utf-8"; return p; }
            case "/stream/poke": return streamPoke(r);
            case "/poke": return poke(r);
            case "/stream/updates": return streamUpdates(r);
            case "/stream/subscribe": return subscribe(r, true);
            case "/stream/unsubscribe": return subscribe(r, false);
            case "/stream/mute": return addMute(r);
            case "/stream/mutes": return mutes(r.user, null);
            case "/stream/unmute": return unmute(r);
            case "/social/updatestatus": case "/social/postphoto": case "/social/checkin/add": return updateStatus(r, false);
            case "/social/privatemessage": return updateStatus(r, true);
            case "/social/detail": case "/social/photos/detail": return detail(r);
            case "/social/comments": return detail(r);
            case "/social/comment/add": return addComment(r);
            case "/social/like": return mark(r, true, true);
            case "/social/unlike": return mark(r, true, false);
            case "/social/favorite": return mark(r, false, true);
            case "/social/unfavorite": return mark(r, false, false);
            case "/social/likes": return likes(r);
            case "/social/delete": return delete(r);
            case "/social/repost": return repost(r);
            case "/contacts/sync": return contactsSync(r);
            case "/contacts": return contacts(r);
            case "/social/friends": return friends(r);
            case "/social/info": return info(r);
            case "/social/userupdates": return userUpdates(r, false);
            case "/twitter/favorites": return userUpdates(r, true);
            case "/social/useralbums": return userAlbums(r);
            case "/social/photos": return albumPhotos(r);
            case "/social/friends/create": return friendship(r, "follow");
            case "/social/friends/destroy": return friendship(r, "unfollow");
            case "/social/friends/create_block": return friendship(r, "block");
            case "/social/friends/destroy_block": return friendship(r, "unblock");
            case "/twitter/spam": return friendship(r, "spam");
            case "/search": return search(r);
            case "/social/photos/popular": return popular(r);
            case "/twitter/trends": return trends(r);
            case "/network/remove": return removeNetwork(r);
            case "/addsubscription": return addSubscription(r);
            case "/sendinvite": return sendInvite(r);
            case "/social/checkin/places": return places(r);
            case "/social/checkin/tips": return tips(r);
            case "/social/shortUrl": return shortUrl(r);
            case "/metrics/openapp": return openApp(r);
            default: return Resp.status(404, "No such API path: " + path);
        }
    }

    static Resp ok(String root) {
        return Resp.xml(new Xml().open(root).leaf("success", "1").close(root).toString());
    }

    static Resp created(String body) {
        Resp r = Resp.xml(body);
        r.status = 201;
        return r;
    }

    private static void need(boolean ok, int code, String message) {
        if (!ok) throw new Refusal(code, message);
    }

    // ------------------------------------------------------------------ sign-in family

    private boolean validInvite(String code) {
        if (code == null) return false;
        for (String c : st.inviteCodes) if (c.equalsIgnoreCase(code.trim())) return true;
        return false;
    }

    private void checkVersion(Req r) {
        String min = st.settings.get("min_version");
        if (min != null && r.appVersion != null && newer(min, r.appVersion))
            throw new Refusal(402, "This version of the app is no longer supported. Please update.");
    }

    private Resp signIn(Req r, boolean sync) {
        if (!sync) checkVersion(r);
        st.linkSdkToken(r.user, r.arg("fb_token"));
        return Resp.xml(profileDoc(r, r.user));
    }

    private Resp sdkSignIn(Req r) {
        checkVersion(r);
        String token = r.arg("token");
        need(token != null && !token.isEmpty(), 400, "Missing sign-in token");
        SdkToken t = st.sdkTokens.get(token);
        Set<String> owners = new LinkedHashSet<>();
        if (t != null) {
            for (String uid : t.uids) {
                Person p = st.person(1, uid);
                if (p != null && p.owner != null) owners.add(p.owner);
            }
        }
        if (owners.size() == 1) return Resp.xml(profileDoc(r, st.user(owners.iterator().next())));
        Xml x = new Xml().open("signin").open("fb_user")
                .leaf("ss_account_status", owners.isEmpty() ? "none" : "multiple")
                .leaf("email", t == null ? null : t.email).close("fb_user");
        return Resp.xml(x.close("signin").toString());
    }

    private Resp create(Req r) {
        boolean inviteOff = "1".equals(st.settings.get("invite_disabled"));
        need(inviteOff || validInvite(r.arg("invitecode")), 112, "Invalid invite code");
        String name = r.arg("username", "").trim();
        String pw = r.arg("password", "");
        need(name.length() >= 2, 113, "Please choose a user name of at least 2 characters");
        need(st.user(name) == null, 114, "That user name is taken");
        need(pw.length() >= 1, 115, "Please choose a password");
        need(pw.equals(r.arg("confirm_password", pw)), 116, "The passwords do not match");
        Element info = child(r.xml, "info");
        String email = text(info, "email");
        User u = st.addUser(name, pw, email);
        if (text(info, "first_name") != null) u.first = text(info, "first_name");
        if (text(info, "last_name") != null) u.last = text(info, "last_name");
        u.phone = text(info, "phone_number");
        String ref = r.arg("refer_username");
        if (ref != null && st.user(ref) != null) {
            u.referrer = st.user(ref).username;
            st.user(ref).invitesSent.add(u.username);
            st.user(ref).profileChanged();
        }
        st.linkSdkToken(u, r.arg("fb_token"));
        return Resp.xml(profileDoc(r, u));
    }

    /** The sign-in document: profile (with accounts and streams), supported networks, flags. */
    String profileDoc(Req r, User u) {
        u.deliveredProfileVersion = u.profileVersion;
        Xml x = new Xml().open("signin").open("profile");
        x.leaf("uid", "u-" + u.username).leaf("s", "ss-" + u.username).leaf("k", u.token)
                .leaf("f", u.first).leaf("l", u.last).leaf("u", u.username)
                .leaf("p", r.url("/img/avatar-user-" + u.username.replace(' ', '_') + ".png"))
                .leaf("email", u.email).leaf("x", u.phone).leaf("i", u.invites)
                .leaf("T", 5).leaf("r", 30);
        // an award of 30 days without ads for every 5 invited friends who joined, from the join that
        // earned it or from the end of the award before; its expiry goes out while it runs. U counts
        // the friends who joined and are not yet in an award, L the awards earned.
        long adFree = 0;
        int joined = 0;
        for (User f : st.users.values()) if (u.username.equals(f.referrer) && ++joined % 5 == 0) adFree = Math.max(adFree, f.created) + 30 * 86400L;
        x.leaf("U", joined % 5).leaf("L", joined / 5);
        if (adFree > Store.now()) x.leaf("A", adFree);
        for (Map.Entry<Integer, String> d : st.dayparts.entrySet()) x.leafAttr("M", d.getValue(), "h", String.valueOf(d.getKey()));
        if (u.proExpiration > 0) x.leafAttr("P", u.proExpiration, "p", u.purchases.isEmpty() ? "month"
                : u.purchases.get(u.purchases.size() - 1)[2].contains("year") ? "year" : "month");
        x.leaf("t", u.profileToken());
        for (Person a : st.accounts(u)) {
            x.open("a").leaf("i", a.uid).leaf("ss_uid", a.ssId()).leaf("u", a.username).leaf("n", a.net)
                    .leaf("p", r.url(a.picture)).leaf("K", a.authToken).close("a");
        }
        for (String[] s : u.streams) {
            x.open("R").leaf("I", s[0]);
            if (s[1].isEmpty()) x.raw("<V></V>"); else x.leaf("V", s[1]);
            x.close("R");
        }
        x.close("profile");
        for (Network n : st.networks.values()) {
            x.open("supported_network").leaf("i", n.id).leaf("n", n.name).leaf("d", n.description)
                    .leaf("a", n.accounts).leaf("h", n.auth);
            for (String c : n.capabilities) x.leaf("c", c);
            x.open("M");
            for (Stream s : st.streams.values()) {
                if (s.network != n.id) continue;
                x.open("m").leaf("I", s.id).leaf("N", s.name).leaf("d", s.description).leaf("k", s.network)
                        .leaf("T", s.type).flag("r", s.accountRequired).flag("A", s.autoAdd).close("m");
            }
            x.close("M").close("supported_network");
        }
        x.leaf("enAdv", "1").leaf("profile_sync_token", u.profileToken());
        return x.close("signin").toString();
    }

    // ------------------------------------------------------------------ items

    Network network(int id) { return st.networks.get(id); }

    /** Writes one <item> (or the element named tag) as the viewer sees it. */
    void item(Xml x, String tag, Req r, Post p, Person viewer, int streamId, String type, boolean detail) {
        Person author = st.person(p.net, p.author);
        x.open(tag).leaf("Q", p.key()).leaf("z", p.cursor()).leaf("t", type);
        if (streamId > 0) x.leaf("n", streamId);
        x.leaf("x", p.created).leaf("X", p.modified);
        Long root = p.inReplyTo;
        while (root != null && st.posts.get(root) != null && st.posts.get(root).inReplyTo != null) root = st.posts.get(root).inReplyTo;
        x.leaf("h", "th" + (root == null ? p.id : root));
        if ("checkin".equals(p.kind) && p.placeId != null && st.places.get(p.placeId) != null) x.leaf("T", "at " + st.places.get(p.placeId).name);
        x.leaf("s", p.text).leaf("b", p.text);
        Network nw = network(p.net);
        x.open("o").leaf("i", "app" + p.net).leaf("n", p.net).leaf("u", viewer == null ? null : viewer.uid)
                .leaf("N", nw == null ? null : nw.name).close("o");
        user(x, "f", r, author, p.net, p.author);
        for (String to : p.to) user(x, "J", r, st.person(p.net, to), p.net, to);
        x.leaf("c", p.comments.size()).leaf("l", p.likes.size()).leaf("w", p.forwards);
        boolean mine = viewer != null && viewer.uid.equals(p.author);
        if (viewer != null && (p.likes.contains(viewer.uid) || p.favorites.contains(viewer.uid))) x.leaf("v", "1");
        for (String c : commands(p, mine)) x.leaf("Z", c);
        x.leaf("g", st.categories(p));
        attachment(x, r, p, viewer);
        if (p.inReplyTo != null && st.posts.get(p.inReplyTo) != null) {
            Post q = st.posts.get(p.inReplyTo);
            x.open("I").leaf("Q", q.key());
            user(x, "f", r, st.person(q.net, q.author), q.net, q.author);
            x.leaf("t", q.text).leaf("c", q.created).close("I");
        }
        if (p.forwardOf != null && st.posts.get(p.forwardOf) != null) {
            Post q = st.posts.get(p.forwardOf);
            x.open("W").leaf("Q", q.key()).leaf("c", q.forwards);
            user(x, "f", r, st.person(q.net, q.author), q.net, q.author);
            x.close("W");
        }
        if (detail) {
            for (Comment c : p.comments) {
                x.open("m").leaf("i", c.cursor()).leaf("n", c.net);
                user(x, "f", r, st.person(c.net, c.author), c.net, c.author);
                x.leaf("t", c.text).leaf("c", c.created);
                x.leaf("Z", "LIKING");
                if (viewer != null && c.likes.contains(viewer.uid)) x.leaf("v", "1");
                x.leaf("l", c.likes.size()).leaf("C", c.cursor()).close("m");
            }
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("https?://\\S+").matcher(p.text);
        while (m.find()) x.open("e").leaf("u", m.group()).leaf("d", m.group().replaceFirst("https?://", "")).leaf("l", m.group()).close("e");
        x.close(tag);
    }

    List<String> commands(Post p, boolean mine) {
        List<String> c = new ArrayList<>(Arrays.asList("COMMENT", "SHOWDETAIL", "EXTERNAL_SHARING", "MUTING"));
        if (p.net == 0) c.addAll(Arrays.asList("FAVORITING", "FORWARD", "REPOSTING"));
        else c.addAll(Arrays.asList("LIKING", "SHARING"));
        if (mine) c.add("DELETE");
        if (p.isPrivate()) c.retainAll(Arrays.asList("COMMENT", "SHOWDETAIL", "DELETE"));
        return c;
    }

    /** A user element (f, J, H, u): ss id, uid, network, names, picture. */
    void user(Xml x, String tag, Req r, Person p, int net, String uid) {
        x.open(tag).leaf("i", net + ":" + uid).leaf("z", uid).leaf("n", net);
        if (p != null) x.leaf("d", p.name).leaf("U", p.username).leaf("p", r.url(p.picture));
        x.leaf("t", 1).close(tag);
    }

    void attachment(Xml x, Req r, Post p, Person viewer) {
        if (p.picture != null) {
            String url = r.url(p.picture);
            x.open("a").leaf("n", p.title).leaf("u", url).leaf("d", p.text).open("x");
            picture(x, r, p, viewer);
            x.close("x").close("a");
        } else if (p.placeId != null && st.places.get(p.placeId) != null) {
            Place pl = st.places.get(p.placeId);
            x.open("a").leaf("n", pl.name).leaf("d", pl.address).open("x").open("g")
                    .leaf("l", pl.lat).leaf("L", pl.lon).leaf("d", pl.name);
            place(x, "c", pl, Double.NaN, Double.NaN);
            x.close("g").close("x").close("a");
        }
    }

    /** A picture extension <P>. */
    void picture(Xml x, Req r, Post p, Person viewer) {
        String url = r.url(p.picture);
        x.open("P").leaf("x", p.photoId()).leaf("i", p.photoId()).leaf("n", p.net).leaf("t", p.title).leaf("d", p.text)
                .leafAttr("m", url, "w", String.valueOf(p.picW / 2), "h", String.valueOf(p.picH / 2))
                .leafAttr("l", url, "w", String.valueOf(p.picW), "h", String.valueOf(p.picH))
                .leaf("s", url).leaf("c", p.created).leaf("L", p.likes.size());
        if (viewer != null && p.likes.contains(viewer.uid)) x.leaf("v", "1");
        // each picture is a post, whose detail /social/photos/detail finds by the picture's id
        x.leaf("Z", "LIKING").leaf("Z", "COMMENT").leaf("Z", "SHOWDETAIL").leaf("S", url).close("P");
    }

    void place(Xml x, String tag, Place pl, double lat, double lon) {
        int checkins = 0, tips = 0;
        Set<String> people = new HashSet<>();
        for (Post p : st.posts.values()) {
            if (p.deleted || !pl.id.equals(p.placeId)) continue;
            if ("tip".equals(p.kind)) tips++;
            else if ("checkin".equals(p.kind)) {
                checkins++;
                people.add(p.author);
            }
        }
        x.open(tag).leaf("i", pl.id).leaf("n", pl.name).leaf("l", pl.lat).leaf("G", pl.lon).leaf("d", pl.address)
                .leaf("f", pl.name + ", " + pl.address).leaf("v", pl.id);
        if (!Double.isNaN(lat)) x.leaf("D", Math.round(distance(lat, lon, pl.lat, pl.lon)));
        x.leaf("K", checkins).leaf("z", people.size()).leaf("t", tips).leaf("x", "CHECKIN").close(tag);
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** The type the app files an item under, for a viewer account. */
    String typeFor(Post p, Person viewer, Stream s) {
        if (p.isPrivate()) return "private";
        if (s != null && s.type == 5) return "private";
        if (s != null && s.type == 4) return "mentioned";
        if (s == null && viewer != null && !viewer.uid.equals(p.author) && st.mentionsPerson(p, viewer)) return "mentioned";
        return "public";
    }

    Person viewerOn(User u, int net, String preferred) {
        if (u == null) return null;
        if (preferred != null && !preferred.isEmpty()) {
            Person p = st.account(u, net, preferred);
            if (p != null) return p;
        }
        return st.firstAccount(u, net);
    }

    private String items(String root, Req r, List<Post> posts, Stream s, String value, boolean detail) {
        return items(new Xml().open(root), r, posts, s, value, detail).close(root).toString();
    }

    private Xml items(Xml x, Req r, List<Post> posts, Stream s, String value, boolean detail) {
        for (Post p : posts) {
            Person v = s != null && s.accountRequired ? viewerOn(r.user, s.network, value) : viewerOn(r.user, p.net, null);
            item(x, "item", r, p, v, s == null ? 0 : s.id, s == null ? typeFor(p, v, null) : typeFor(p, v, s), detail);
        }
        return x;
    }

    /** A poke's statuses: "sign in again" (code 3) for each of the user's accounts whose network sign-in has lapsed. */
    private Xml statuses(Xml x, User u) {
        List<Person> lapsed = new ArrayList<>();
        for (Person a : st.accounts(u)) if (a.needsReauth) lapsed.add(a);
        if (lapsed.isEmpty()) return x;
        x.open("S");
        for (Person a : lapsed)
            x.open("s").leaf("n", a.net).leaf("i", a.uid).leaf("c", 3)
                    .leaf("m", "Your " + network(a.net).name + " account " + a.username + " needs you to sign in again.").close("s");
        return x.close("S");
    }

    // ------------------------------------------------------------------ feed

    private Stream stream(Req r) {
        Stream s = st.streams.get(r.intArg("stream_id", -1));
        need(s != null, 404, "Unknown stream");
        return s;
    }

    private Resp streamPoke(Req r) {
        Stream s = stream(r);
        long since = 0;
        try {
            since = Long.parseLong(r.arg("since_ts", "0"));
        } catch (NumberFormatException ignored) {
        }
        List<Post> l = st.streamItems(r.user, s, r.arg("value"), since, r.arg("since_id"), r.intArg("count", 90));
        return Resp.xml(statuses(items(new Xml().open("poke"), r, l, s, r.arg("value"), false), r.user).close("poke").toString());
    }

    /** The older combined poke: every subscribed stream of the user. */
    private Resp poke(Req r) {
        long since = 0;
        try {
            since = Long.parseLong(r.arg("since_ts", "0"));
        } catch (NumberFormatException ignored) {
        }
        Xml x = new Xml().open("poke");
        for (String[] sub : r.user.streams) {
            Stream s = st.streams.get(Integer.parseInt(sub[0]));
            if (s == null) continue;
            for (Post p : st.streamItems(r.user, s, sub[1], since, null, r.intArg("count", 90))) {
                Person v = s.accountRequired ? viewerOn(r.user, s.network, sub[1]) : null;
                item(x, "item", r, p, v, s.id, typeFor(p, v, s), false);
            }
        }
        return Resp.xml(statuses(x, r.user).close("poke").toString());
    }

    private Resp streamUpdates(Req r) {
        Stream s = stream(r);
        List<Post> l = st.streamItems(r.user, s, r.arg("value"), 0, null, r.intArg("count", 90));
        return Resp.xml(items("updates", r, l, s, r.arg("value"), false));
    }

    private Resp subscribe(Req r, boolean on) {
        Stream s = stream(r);
        String value = r.arg("value", "");
        // an account stream with no value (a network account's settings screen) follows the first account on its network
        if (s.accountRequired && on) need((value.isEmpty() ? st.firstAccount(r.user, s.network) : st.account(r.user, s.network, value)) != null, 404, "No such account for this stream");
        if (on) st.subscribe(r.user, s.id, s.accountRequired ? value : "");
        else st.unsubscribe(r.user, s.id, s.accountRequired ? value : "");
        r.user.deliveredProfileVersion = ++r.user.profileVersion;
        return ok("stream");
    }

    // ------------------------------------------------------------------ mutes

    private int networkArg(String v) {
        if (v == null || v.isEmpty()) return -1;
        for (Network n : st.networks.values()) if (n.name.equalsIgnoreCase(v)) return n.id;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Resp addMute(Req r) {
        Mute m = new Mute();
        m.id = String.valueOf(st.nextId()); // a number: the app's mute list uses it as the row id
        m.title = r.arg("title");
        m.content = r.arg("content");
        m.userId = r.arg("user_id");
        m.source = r.arg("source");
        m.network = networkArg(r.arg("network"));
        m.created = Store.now();
        String t = r.arg("timeout", "Forever");
        if (!t.equalsIgnoreCase("forever")) {
            try {
                m.timeout = Long.parseLong(t.trim());
                m.expires = m.created + m.timeout;
            } catch (NumberFormatException e) {
                throw new Refusal(400, "Invalid mute duration");
            }
        }
        need(m.content != null || m.userId != null || m.source != null, 400, "Nothing to mute");
        if (m.userId != null) {
            Person p = m.network >= 0 ? st.person(m.network, m.userId) : st.personBySsId(m.userId);
            if (p != null) {
                m.userName = p.username;
                m.network = p.net;
                m.userId = p.uid;
            }
        }
        if (m.title == null) m.title = m.userName != null ? m.userName : m.content;
        r.user.mutes.add(m);
        return mutes(r.user, m);
    }

    private Resp unmute(Req r) {
        String id = r.arg("id");
        need(r.user.mutes.removeIf(m -> m.id.equals(id)), 404, "Mute not found");
        return mutes(r.user, null);
    }

    private Resp mutes(User u, Mute only) {
        long now = Store.now();
        u.mutes.removeIf(m -> m.expired(now));
        Xml x = new Xml().open("mutes");
        for (Mute m : u.mutes) {
            if (only != null && m != only) continue;
            int count = 0;
            for (Post p : st.posts.values()) if (!p.deleted && (m.network < 0 || p.net == m.network) && st.muted(List.of(m), p)) count++;
            Person who = m.userId == null ? null : st.person(m.network, m.userId);
            x.open("mute").leaf("i", m.id).leaf("t", m.title).leaf("s", now).leaf("c", m.created)
                    .leaf("o", m.timeout < 0 ? "forever" : String.valueOf(m.timeout));
            if (m.expires > 0) x.leaf("e", m.expires);
            x.leaf("M", count).leaf("u", m.userName).leaf("z", m.userId).leaf("y", who == null ? null : who.name)
                    .leaf("w", m.content).leaf("v", m.source).leaf("n", m.network < 0 ? null : m.network).close("mute");
        }
        return Resp.xml(x.close("mutes").toString());
    }

    // ------------------------------------------------------------------ posting

    static Element child(Element e, String name) {
        if (e == null) return null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
        return null;
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        if (c == null || BackendServer.hasElementChild(c)) return null;
        String t = c.getTextContent().trim();
        return t.isEmpty() ? null : t;
    }

    static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<>();
        if (e == null) return l;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || n.getNodeName().equals(name))) l.add((Element) n);
        return l;
    }

    /** updatestatus, postphoto, checkin/add and privatemessage: one new post per sending account. */
    private Resp updateStatus(Req r, boolean privateMessage) {
        Element us = child(r.xml, "update_status");
        need(us != null, 400, "Missing update");
        String type = text(us, "type");
        String message = text(us, "message");
        if (message != null) message = BackendServer.decode(message);
        List<Person> from = new ArrayList<>();
        for (Element u : children(child(us, "from"), "user")) {
            Person p = st.account(r.user, networkArg(u.getAttribute("network")), u.getAttribute("id"));
            if (p != null) from.add(p);
        }
        boolean direct = privateMessage || "direct".equals(type);
        List<String[]> to = new ArrayList<>();
        int refused = 0;
        for (Element u : children(child(us, "to"), "user")) {
            // an update names the accounts it goes out on under "to", and one the user no longer holds
            // fails alone; a message names its recipients there and its sender under "from"
            Person own = direct ? null : st.account(r.user, networkArg(u.getAttribute("network")), u.getAttribute("id"));
            if (direct) to.add(new String[] {u.getAttribute("id"), u.getAttribute("network")});
            else if (own == null) refused++;
            else if (!from.contains(own)) from.add(own);
        }
        need(!from.isEmpty(), 400, "Choose an account to post from");
        need(!direct || !to.isEmpty(), 400, "Choose who gets the message");
        String picture = null;
        for (Element ph : children(child(us, "photos"), "photo")) {
            String b = text(ph, "bucket"), id = text(ph, "id");
            if (b != null && id != null && picture == null) picture = "/" + b + "/" + id;
        }
        Place place = null;
        Element pl = child(us, "place");
        if (pl != null) {
            String pid = text(pl, "id");
            place = pid == null ? null : st.places.get(pid);
            if (place == null && text(pl, "name") != null) {
                place = new Place();
                place.id = pid != null ? pid : "pl" + st.nextId();
                place.name = text(pl, "name");
                place.address = "";
                place.category = "Place";
                try {
                    place.lat = Double.parseDouble(text(pl, "lat"));
                    place.lon = Double.parseDouble(text(pl, "long"));
                } catch (Exception ignored) {
                }
                st.places.put(place.id, place);
            }
        }
        Element ref = child(us, "reference");
        Post original = null, repliedTo = null;
        if (ref != null && BackendServer.hasElementChild(ref)) original = st.post(text(ref, "id") != null ? text(ref, "id") : text(ref, "cursor"));
        else if (ref != null) repliedTo = st.post(ref.getTextContent().trim());
        // a forward may go out without words of its own
        need((message != null && !message.isEmpty()) || picture != null || place != null || original != null, 400, "Nothing to post");
        Xml x = new Xml().open("updates");
        for (Person acct : from) {
            String kind = direct ? "private" : picture != null ? "photo" : place != null ? "checkin" : "status";
            Post p = st.addPost(acct.net, acct.uid, kind, message);
            for (String[] t : to) {
                int net = networkArg(t[1]);
                if (net < 0 || net == acct.net) p.to.add(t[0]);
            }
            if (picture != null) {
                p.picture = picture;
                p.title = "Photo";
                Album a = uploads(acct);
                a.posts.add(p.id);
                p.albumId = a.id;
            }
            if (place != null) p.placeId = place.id;
            if (repliedTo != null && repliedTo.net == acct.net) {
                p.inReplyTo = repliedTo.id;
                if (!p.to.contains(repliedTo.author) && !repliedTo.author.equals(acct.uid)) p.to.add(repliedTo.author);
            }
            if (original != null) {
                p.forwardOf = original.id;
                original.forwards++;
                original.modified = p.created;
            }
            item(x, "item", r, p, acct, 0, typeFor(p, acct, null), false);
        }
        // some accounts failed: a partial success (200), the items of the accounts that posted
        return refused == 0 ? created(x.close("updates").toString()) : Resp.xml(x.close("updates").toString());
    }

    private Album uploads(Person acct) {
        String id = "up-" + acct.net + "-" + acct.uid;
        Album a = st.albums.get(id);
        if (a == null) {
            a = new Album();
            a.id = id;
            a.net = acct.net;
            a.owner = acct.uid;
            a.title = "Mobile Uploads";
            a.created = Store.now();
            st.albums.put(id, a);
        }
        return a;
    }

    private Post visiblePost(Req r, String ref) {
        Post p = st.post(ref);
        if (p == null) {
            Comment c = st.comment(ref);
            if (c != null) p = st.posts.get(c.postId);
        }
        need(p != null && !p.deleted, 404, "The update was not found");
        need(st.visible(p, viewerOn(r.user, p.net, r.arg("source"))), 403, "You cannot see this update");
        return p;
    }

    private Resp detail(Req r) {
        Post p = visiblePost(r, r.arg("id", r.arg("inreply")));
        Person v = viewerOn(r.user, p.net, null);
        Xml x = new Xml().open("updates");
        item(x, "item", r, p, v, 0, typeFor(p, v, null), true);
        return Resp.xml(x.close("updates").toString());
    }

    private Resp addComment(Req r) {
        Post p = visiblePost(r, r.arg("id"));
        String text = r.arg("message", "").trim();
        need(!text.isEmpty(), 400, "The comment is empty");
        Person from = viewerOn(r.user, p.net, r.arg("from"));
        need(from != null, 403, "You have no account on this network");
        if (p.isPrivate()) {
            Post m = st.addPost(p.net, from.uid, "private", text);
            if (!p.author.equals(from.uid)) m.to.add(p.author);
            for (String t : p.to) if (!t.equals(from.uid) && !m.to.contains(t)) m.to.add(t);
            m.inReplyTo = p.id;
            return created(new Xml().open("comment").leaf("id", m.key()).close("comment").toString());
        }
        Comment c = new Comment();
        c.id = st.nextId();
        c.postId = p.id;
        c.net = p.net;
        c.author = from.uid;
        c.text = text;
        c.created = Store.now();
        p.comments.add(c);
        p.modified = c.created;
        return created(new Xml().open("comment").leaf("id", c.cursor()).close("comment").toString());
    }

    private Resp mark(Req r, boolean like, boolean on) {
        String id = r.arg("id");
        Comment c = st.comment(id);
        Post p = c != null ? st.posts.get(c.postId) : visiblePost(r, id);
        Person who = viewerOn(r.user, p.net, r.arg("source"));
        need(who != null, 403, "You have no account on this network");
        Set<String> set = c != null ? c.likes : like ? p.likes : p.favorites;
        if (on) set.add(who.uid);
        else set.remove(who.uid);
        p.modified = Store.now();
        return ok(like ? "like" : "favorite");
    }

    private Resp likes(Req r) {
        Post p = visiblePost(r, r.arg("id"));
        Xml x = new Xml().open("users");
        for (String uid : p.likes) user(x, "u", r, st.person(p.net, uid), p.net, uid);
        return Resp.xml(x.close("users").toString());
    }

    private Resp delete(Req r) {
        Post p = st.post(r.arg("id"));
        need(p != null && !p.deleted, 404, "The update was not found");
        need(st.account(r.user, p.net, p.author) != null, 403, "You can only delete your own updates");
        p.deleted = true;
        p.modified = Store.now();
        return ok("delete");
    }

    private Resp repost(Req r) {
        Post orig = visiblePost(r, r.arg("id"));
        need(!orig.isPrivate(), 403, "Private messages cannot be reposted");
        Person acct = viewerOn(r.user, orig.net, r.arg("user"));
        need(acct != null, 403, "You have no account on this network");
        Post p = st.addPost(orig.net, acct.uid, orig.picture != null ? "photo" : "status", orig.text);
        p.picture = orig.picture;
        p.title = orig.title;
        p.forwardOf = orig.id;
        orig.forwards++;
        orig.modified = p.created;
        Xml x = new Xml().open("updates");
        item(x, "item", r, p, acct, 0, "public", false);
        return created(x.close("updates").toString());
    }

    // ------------------------------------------------------------------ people

    private Resp contactsSync(Req r) {
        r.user.contactVersion++;
        return ok("contacts");
    }

    /** Graph id of a person: the same for all network accounts of one app user. */
    String graphId(Person p) {
        return p.owner != null ? "g-" + p.owner : "g-" + p.net + "-" + p.uid;
    }

    void contact(Xml x, Req r, Person p, Person source, double weight) {
        x.open("user").leaf("i", graphId(p)).leaf("x", p.uid).leaf("n", p.net).leaf("m", p.name)
                .leaf("a", source.uid).leaf("c", p.username).leaf("u", p.username)
                .leaf("t", r.url(p.picture)).leaf("p", r.url(p.picture)).leaf("w", weight).close("user");
    }

    /** Paging state travels in the iterator: the original arguments plus an offset, base64url. */
    static String iterator(Map<String, String> args, int offset) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : args.entrySet()) {
            if (e.getKey().equals("iterator") || e.getKey().equals("offset")) continue;
            sb.append(java.net.URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(java.net.URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
        }
        sb.append("offset=").append(offset);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void expandIterator(Req r) {
        String it = r.arg("iterator");
        if (it == null || it.isEmpty()) return;
        try {
            BackendServer.parseForm(new String(Base64.getUrlDecoder().decode(it), StandardCharsets.UTF_8), r.args);
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, "Invalid iterator");
        }
    }

    private Resp contacts(Req r) {
        expandIterator(r);
        List<Person[]> all = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Person a : st.accounts(r.user)) {
            List<Person> people = new ArrayList<>(st.following(a.net, a.uid));
            people.addAll(st.followers(a.net, a.uid));
            for (Person p : people) {
                if (r.user.username.equals(p.owner) || !seen.add(a.ssId() + ">" + p.ssId())) continue;
                all.add(new Person[] {p, a});
            }
        }
        int off = Math.max(0, r.intArg("offset", 0));
        Xml x = new Xml().open("contacts");
        for (int i = off; i < Math.min(all.size(), off + PAGE); i++) {
            Person p = all.get(i)[0], a = all.get(i)[1];
            double w = (st.follows(a.net, a.uid, p.uid) ? 1 : 0) + (st.follows(a.net, p.uid, a.uid) ? 1 : 0);
            contact(x, r, p, a, w);
        }
        if (off + PAGE < all.size()) x.leaf("next_iterator", iterator(r.args, off + PAGE));
        else x.leaf("sync_token", "c" + r.user.contactVersion);
        if (off > 0) x.leaf("prev_iterator", iterator(r.args, Math.max(0, off - PAGE)));
        return Resp.xml(x.close("contacts").toString());
    }

    /** The person a request is about: ss_id, or network + uid/user. */
    private Person subject(Req r) {
        Person p = r.arg("ss_id") != null ? st.personBySsId(r.arg("ss_id")) : null;
        if (p == null) {
            int net = networkArg(r.arg("network"));
            String uid = r.arg("uid", r.arg("user"));
            if (uid != null) p = st.person(net, uid);
            if (p == null && uid != null) p = st.personByName(net, uid);
            if (p == null && uid == null) p = viewerOn(r.user, net, r.arg("source"));
        }
        need(p != null, 404, "User not found");
        return p;
    }

    private Resp friends(Req r) {
        expandIterator(r);
        Person p = subject(r);
        Person source = viewerOn(r.user, p.net, r.arg("source"));
        if (source == null) source = p;
        String type = r.arg("type", "friends");
        List<Person> list = type.equals("followers") ? st.followers(p.net, p.uid)
                : type.equals("mutual") ? intersect(st.following(p.net, p.uid), st.following(source.net, source.uid))
                : st.following(p.net, p.uid);
        list.removeIf(q -> q.uid.equals(p.uid));
        int off = Math.max(0, r.intArg("offset", 0));
        Xml x = new Xml().open("users");
        for (int i = off; i < Math.min(list.size(), off + PAGE); i++) contact(x, r, list.get(i), source, 1);
        if (off + PAGE < list.size()) x.leaf("next_iterator", iterator(r.args, off + PAGE));
        if (off > 0) x.leaf("prev_iterator", iterator(r.args, Math.max(0, off - PAGE)));
        return Resp.xml(x.close("users").toString());
    }

    static List<Person> intersect(List<Person> a, List<Person> b) {
        List<Person> r = new ArrayList<>(a);
        r.retainAll(b);
        return r;
    }

    private List<Post> postsBy(Person p, Person viewer) {
        List<Post> l = new ArrayList<>();
        for (Post q : st.posts.values()) if (q.net == p.net && q.author.equals(p.uid) && !q.isPrivate() && st.visible(q, viewer)) l.add(q);
        l.sort((a, b) -> Long.compare(b.created, a.created));
        return l;
    }

    private Resp info(Req r) {
        Person p = subject(r);
        Person viewer = viewerOn(r.user, p.net, r.arg("source"));
        Xml x = new Xml().open("profile").leaf("i", p.ssId()).leaf("t", 1).leaf("n", p.name).leaf("U", p.username)
                .leaf("pic", r.url(p.picture)).leaf("d", p.description).leaf("l", p.location);
        // The subject's account first, then the person's linked accounts (one graph id).
        List<Person> linked = new ArrayList<>(List.of(p));
        if (p.owner != null && st.user(p.owner) != null) for (Person o : st.accounts(st.user(p.owner))) if (o != p) linked.add(o);
        for (Person a : linked)
            x.open("a").leaf("i", a.ssId()).leaf("z", a.uid).leaf("n", a.net).leaf("U", a.username).leaf("d", a.name).flag("v", a.verified).close("a");
        List<Post> posts = postsBy(p, viewer);
        // Friend networks (friendships go both ways) count friends only: the app then shows
        // the mutual friends stat where follower networks show followers.
        if (p.net != 1 && p.net != 4) prop(x, "followers", st.followers(p.net, p.uid).size());
        prop(x, "friends", st.following(p.net, p.uid).size());
        prop(x, "status_count", posts.size());
        if (p.owner != null && st.user(p.owner) != null) prop(x, "email", st.user(p.owner).email);
        // the mutual list always comes (the contact screen reads it), empty for oneself
        List<Person> mutual = new ArrayList<>();
        if (viewer != null && !viewer.uid.equals(p.uid)) {
            mutual = intersect(st.following(p.net, p.uid), st.following(viewer.net, viewer.uid));
            prop(x, "mutual_friends", mutual.size());
        }
        x.open("M");
        for (Person m : mutual) user(x, "u", r, m, m.net, m.uid);
        x.close("M");
        if (viewer != null && !viewer.uid.equals(p.uid)) friendshipDoc(x, "f", viewer, p);
        // No <X> latest item: the app's item helper tests </X> as the modified-time key before
        // its root tag, so an X-rooted item never ends and would swallow the rest of the profile.
        return Resp.xml(x.close("profile").toString());
    }

    static void prop(Xml x, String key, Object value) {
        x.open("Y").leaf("k", key).leaf("t", value).close("Y");
    }

    private void friendshipDoc(Xml x, String tag, Person source, Person p) {
        boolean follows = st.follows(p.net, source.uid, p.uid);
        boolean blocked = st.blocked(p.net, source.uid, p.uid);
        x.open(tag).leaf("n", p.net).leaf("s", source.uid).leaf("u", p.uid)
                .leaf("t", follows ? 1 : 0).leaf("g", blocked ? "Blocked" : follows ? "Following" : "Not following")
                .flag("b", blocked).leaf("c", "FOLLOWING").leaf("c", "BLOCKING").leaf("c", "MUTING");
        if (p.net == 0) x.leaf("c", "REPORT_SPAM");
        x.close(tag);
    }

    private Resp friendship(Req r, String action) {
        Person p = subject(r);
        Person source = viewerOn(r.user, p.net, r.arg("source"));
        need(source != null, 403, "You have no account on this network");
        need(!source.uid.equals(p.uid), 400, "That is your own account");
        String a = p.net + "|" + source.uid + "|" + p.uid, b = p.net + "|" + p.uid + "|" + source.uid;
        boolean mutual = p.net == 1 || p.net == 4;
        switch (action) {
            case "follow":
                need(!st.blocked(p.net, p.uid, source.uid), 403, "This user has blocked you");
                st.follows.add(a);
                if (mutual) st.follows.add(b);
                break;
            case "unfollow":
                st.follows.remove(a);
                if (mutual) st.follows.remove(b);
                break;
            case "block":
                st.blocks.add(a);
                st.follows.remove(a);
                st.follows.remove(b);
                break;
            case "unblock":
                st.blocks.remove(a);
                break;
            default:
                st.spamReports.add(a);
                st.blocks.add(a);
                st.follows.remove(a);
        }
        if (p.owner != null && st.user(p.owner) != null) st.user(p.owner).contactVersion++;
        r.user.contactVersion++;
        Xml x = new Xml();
        friendshipDoc(x, "friendship", source, p);
        Resp resp = Resp.xml(x.toString());
        if (action.equals("follow") || action.equals("unfollow")) resp.status = 201;
        return resp;
    }

    /** The contacts named in a userupdates/useralbums/favorites body: children named after a network. */
    private List<Person> namedContacts(Req r) {
        List<Person> l = new ArrayList<>();
        for (Element e : children(r.xml, null)) {
            int net = networkArg(e.getNodeName());
            if (net < 0) continue;
            for (Element u : children(e, "user")) {
                Person p = st.person(net, u.getAttribute("id"));
                if (p != null && !l.contains(p)) l.add(p);
            }
        }
        if (l.isEmpty() && r.arg("ss_id") != null) l.add(subject(r));
        return l;
    }

    private Resp userUpdates(Req r, boolean favorites) {
        int max = r.intArg("mct", 90);
        List<Post> all = new ArrayList<>();
        for (Person p : namedContacts(r)) {
            Person viewer = viewerOn(r.user, p.net, null);
            if (favorites) {
                for (Post q : st.posts.values())
                    if (q.net == p.net && (q.favorites.contains(p.uid) || q.likes.contains(p.uid)) && !q.isPrivate() && st.visible(q, viewer)) all.add(q);
            } else {
                all.addAll(postsBy(p, viewer));
            }
        }
        all.sort((a, b) -> Long.compare(b.created, a.created));
        if (all.size() > max) all = all.subList(0, max);
        return Resp.xml(items(favorites ? "favorites" : "updates", r, all, null, null, false));
    }

    private Resp userAlbums(Req r) {
        Xml x = new Xml().open("albums");
        for (Person p : namedContacts(r)) {
            for (Album a : st.albums.values()) {
                if (a.net != p.net || !a.owner.equals(p.uid)) continue;
                List<Post> photos = albumPosts(a);
                x.open("a").leaf("A", a.id).leaf("n", a.net).leaf("i", a.id).leaf("m", a.title);
                if (!photos.isEmpty()) x.leafAttr("c", r.url(photos.get(0).picture), "w", "240", "h", "180");
                long updated = a.created;
                for (Post q : photos) updated = Math.max(updated, q.created);
                x.leaf("s", photos.size()).leaf("t", a.created).leaf("u", updated).close("a");
            }
        }
        return Resp.xml(x.close("albums").toString());
    }

    private List<Post> albumPosts(Album a) {
        List<Post> l = new ArrayList<>();
        for (Long id : a.posts) {
            Post p = st.posts.get(id);
            if (p != null && !p.deleted && p.picture != null) l.add(p);
        }
        return l;
    }

    private Resp albumPhotos(Req r) {
        Album a = st.albums.get(r.arg("id", ""));
        need(a != null, 404, "Album not found");
        int limit = r.intArg("limit", 300);
        Person viewer = viewerOn(r.user, a.net, null);
        Xml x = new Xml().open("photos");
        int n = 0;
        for (Post p : albumPosts(a)) if (n++ < limit) picture(x, r, p, viewer);
        return Resp.xml(x.close("photos").toString());
    }

    // ------------------------------------------------------------------ search and popular

    private Resp search(Req r) {
        Element search = child(r.xml, "search");
        if (search == null) search = child(child(r.xml, "searches"), "search");
        String q = search != null ? text(search, "q") : r.arg("q", r.arg("query"));
        int net = search != null && !search.getAttribute("network").isEmpty() ? networkArg(search.getAttribute("network")) : networkArg(r.arg("network"));
        int count = 90;
        try {
            count = Integer.parseInt(search != null ? text(search, "ct") : r.arg("ct", "90"));
        } catch (Exception ignored) {
        }
        need(q != null && !q.trim().isEmpty(), 400, "Please enter something to search for");
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Post> hits = new ArrayList<>();
        for (Post p : st.posts.values()) {
            if (p.isPrivate() || "tip".equals(p.kind) || (net >= 0 && p.net != net)) continue;
            if (!st.visible(p, viewerOn(r.user, p.net, null)) || st.muted(r.user, p)) continue;
            Person a = st.person(p.net, p.author);
            String hay = (p.text + " " + (a == null ? "" : a.username + " " + a.name)).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= hay.contains(w);
            if (all) hits.add(p);
        }
        hits.sort((a, b) -> Long.compare(b.created, a.created));
        if (hits.size() > count) hits = hits.subList(0, count);
        return Resp.xml(items("searches", r, hits, null, null, false));
    }

    private Resp popular(Req r) {
        List<Post> l = new ArrayList<>();
        for (Post p : st.posts.values())
            if (p.picture != null && !p.isPrivate() && st.visible(p, viewerOn(r.user, p.net, null))) l.add(p);
        l.sort((a, b) -> a.likes.size() != b.likes.size() ? b.likes.size() - a.likes.size() : Long.compare(b.created, a.created));
        int count = r.intArg("count", 50);
        if (l.size() > count) l = l.subList(0, count);
        return Resp.xml(items("photos", r, l, null, null, false));
    }

    private Resp trends(Req r) {
        Map<String, Integer> freq = new HashMap<>();
        Map<String, Long> last = new HashMap<>();
        for (Post p : st.posts.values()) {
            if (p.deleted || p.isPrivate() || "tip".equals(p.kind)) continue;
            for (String t : Store.hashtags(p.text)) {
                String k = t.toLowerCase(Locale.ROOT);
                freq.merge(k, 1, Integer::sum);
                last.merge(k, p.created, Math::max);
            }
        }
        List<String> tags = new ArrayList<>(freq.keySet());
        tags.sort((a, b) -> !freq.get(a).equals(freq.get(b)) ? freq.get(b) - freq.get(a) : Long.compare(last.get(b), last.get(a)));
        Xml x = new Xml().open("trends");
        int n = 0;
        for (String t : tags) {
            if (n++ >= r.intArg("count", 10)) break;
            x.open("property").leaf("u", r.url(BackendServer.API + "/search?q=" + java.net.URLEncoder.encode(t, StandardCharsets.UTF_8)))
                    .leaf("t", t).leaf("k", t).close("property");
        }
        return Resp.xml(x.close("trends").toString());
    }

    // ------------------------------------------------------------------ accounts and the rest

    private Resp removeNetwork(Req r) {
        Person p = st.account(r.user, networkArg(r.arg("network")), r.arg("uid", ""));
        need(p != null, 404, "Account not found");
        st.removeAccount(r.user, p);
        r.user.deliveredProfileVersion = r.user.profileVersion;
        return ok("network");
    }

    private Resp addSubscription(Req r) {
        String product = r.arg("product_id", "");
        need(!product.isEmpty() && r.arg("token") != null, 400, "Missing purchase details");
        // The store would confirm the token as a paid order; the replacement has no store, and the
        // store's stand-in sells nothing: the attempt is kept, and no token makes the user Pro.
        r.user.purchases.add(new String[] {r.arg("store", ""), r.arg("token"), product});
        throw new Refusal(403, "The store has no paid order for this purchase");
    }

    private Resp sendInvite(Req r) {
        int sent = 0;
        // each <contact> (InviteRecipient) names a network friend (source, uid, network) or an
        // e-mail address (URL-encoded)
        for (Element c : children(r.xml, "contact")) {
            String uid = text(c, "uid"), email = text(c, "email");
            if (uid == null && email == null) continue;
            r.user.invitesSent.add(uid != null ? text(c, "network") + ":" + text(c, "source") + ">" + uid
                    : java.net.URLDecoder.decode(email, java.nio.charset.StandardCharsets.UTF_8));
            sent++;
        }
        need(sent > 0, 400, "Choose someone to invite");
        if (r.user.invites > 0) r.user.invites = Math.max(0, r.user.invites - sent);
        return Resp.xml(new Xml().open("invite", "invites_available", String.valueOf(r.user.invites)).raw("1").close("invite").toString());
    }

    private Resp places(Req r) {
        double lat, lon;
        try {
            lat = Double.parseDouble(r.arg("lat"));
            lon = Double.parseDouble(r.arg("long", r.arg("lon")));
        } catch (Exception e) {
            throw new Refusal(400, "Missing location");
        }
        String q = r.arg("query", "").toLowerCase(Locale.ROOT).trim();
        List<Place> l = new ArrayList<>();
        for (Place p : st.places.values()) {
            if (distance(lat, lon, p.lat, p.lon) > 50000) continue;
            if (!q.isEmpty() && !(p.name + " " + p.category + " " + p.address).toLowerCase(Locale.ROOT).contains(q)) continue;
            l.add(p);
        }
        l.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.lat, p.lon)));
        Xml x = new Xml().open("places").leaf("request_id", "rq" + st.nextId()).leaf("request_lat", lat).leaf("request_lon", lon);
        for (Place p : l) place(x, "c", p, lat, lon);
        return Resp.xml(x.close("places").toString());
    }

    private Resp tips(Req r) {
        String id = r.arg("id", "");
        Place pl = st.places.get(id);
        if (pl == null) {
            Post p = st.post(id);
            if (p != null && p.placeId != null) pl = st.places.get(p.placeId);
        }
        need(pl != null, 404, "Place not found");
        List<Post> l = new ArrayList<>();
        for (Post p : st.posts.values()) if ("tip".equals(p.kind) && !p.deleted && pl.id.equals(p.placeId)) l.add(p);
        l.sort((a, b) -> Long.compare(b.created, a.created));
        Xml x = new Xml().open("tips");
        for (Post p : l) item(x, "item", r, p, viewerOn(r.user, p.net, null), 0, "public", false);
        return Resp.xml(x.close("tips").toString());
    }

    /** A short link of this host for a long one, kept (the same code for the same link) and redirected to it when fetched. */
    private Resp shortUrl(Req r) {
        String url = r.arg("url", "").trim();
        need(url.matches("(?i)https?://\\S+"), 400, "Not a link");
        String code = null;
        for (Map.Entry<String, String> e : st.shortUrls.entrySet()) if (e.getValue().equals(url)) code = e.getKey();
        if (code == null) st.shortUrls.put(code = Long.toString(st.nextId(), 36), url);
        return Resp.xml(new Xml().open("shorten_url").leaf("original", url).leaf("short", r.url("/s/" + code)).close("shorten_url").toString());
    }

    private Resp openApp(Req r) {
        r.user.openCount++;
        st.appOpens.add(r.user.username + "@" + Store.now());
        return ok("metrics");
    }
}
