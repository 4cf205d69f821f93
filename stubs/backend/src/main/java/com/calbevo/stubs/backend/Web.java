/*
 * The replacement of the app's gone backend: a stand-in written for tests and runs.
 * The account-management pages the app's web view loads: /manage (list, add, sign out, streams),
 * /create (sign up without credentials), /reauth.php (sign a network account in again) and
 * /clientauth (link the account of a sign-in SDK token). Plain HTML whose scripts call the page's
 * `account` bridge (done, managePage, signInToNetwork, loadingAuthPage, editAccount,
 * subscribeStream, unsubscribeStream, shouldClientAddAccount, clientAddAccount, displayError).
 * Every change is recorded in the Store, so /0.6/syncprofile returns it.
 */
package com.calbevo.stubs.backend;

import com.calbevo.stubs.backend.BackendServer.Req;
import com.calbevo.stubs.backend.BackendServer.Resp;
import com.calbevo.stubs.backend.Store.*;

import java.util.List;

final class Web {
    private Web() {
    }

    static Resp page(Store st, Req r, String path) {
        if (path.equals("/create")) return create(st, r);
        String[] cred = BackendServer.basic(r);
        User u = cred == null ? null : st.authenticate(cred[0], cred[1]);
        if (u == null) {
            Resp resp = html("Sign in required", "<p>Please sign in.</p>");
            resp.status = 401;
            resp.headers.put("WWW-Authenticate", "Basic realm=\"accounts\"");
            return resp;
        }
        int only = -1;
        try {
            only = Integer.parseInt(r.arg("only_net", "-1"));
        } catch (NumberFormatException ignored) {
        }
        String error = null;
        switch (path) {
            case "/reauth.php": {
                Person p = st.account(u, num(r.arg("network")), r.arg("uid", ""));
                if (p == null) {
                    error = "That account is not connected.";
                } else if (!"POST".equals(r.method)) {
                    return html("Sign in again", "<h2>Sign in to " + esc(netName(st, p.net)) + " again</h2>"
                            + "<form method='post' action='/reauth.php' onsubmit=\"call('loadingAuthPage','" + p.net + "')\">"
                            + hidden("network", "" + p.net) + hidden("uid", p.uid) + hidden("only_net", "" + only)
                            + "<p>Account: <b>" + esc(p.username) + "</b></p>"
                            + "<p><input type='password' name='password' placeholder='Password'></p>"
                            + "<p><button type='submit' id='reauth'>Sign in</button></p></form>");
                } else {
                    st.reauth(u, p);
                }
                break;
            }
            case "/clientauth": {
                String token = r.arg("fb_token");
                if (token == null || token.isEmpty()) error = "The sign-in did not complete.";
                else st.linkSdkToken(u, token);
                break;
            }
            default:
                if ("POST".equals(r.method)) error = manageAction(st, u, r);
        }
        return manage(st, u, only, error);
    }

    private static String manageAction(Store st, User u, Req r) {
        String action = r.arg("action", "");
        int net = num(r.arg("network"));
        Network nw = st.networks.get(net);
        if (nw == null) return "Unknown network.";
        if (action.equals("remove")) {
            Person p = st.account(u, net, r.arg("uid", ""));
            if (p == null) return "That account is not connected.";
            st.removeAccount(u, p);
            return null;
        }
        if (!action.equals("add")) return "Unknown action.";
        String name = r.arg("username", "").trim();
        if (name.isEmpty()) return "Please enter your " + nw.name + " user name.";
        int have = 0;
        for (Person p : st.accounts(u)) if (p.net == net) have++;
        if (have >= nw.accounts) return "No more " + nw.name + " accounts can be added.";
        Person p = st.personByName(net, name);
        if (p != null && p.owner != null && !p.owner.equals(u.username)) return "That account belongs to someone else.";
        String uid = p != null ? p.uid : String.valueOf(5000 + st.nextId());
        st.addAccount(u, net, uid, name, p != null ? null : name);
        return null;
    }

    private static Resp manage(Store st, User u, int only, String error) {
        StringBuilder b = new StringBuilder();
        b.append("<h2>Your accounts</h2>");
        if (error != null) b.append("<p class='error' id='error'>").append(esc(error)).append("</p>");
        List<Person> accounts = st.accounts(u);
        b.append("<ul id='accounts'>");
        for (Person p : accounts) {
            if (only >= 0 && p.net != only) continue;
            b.append("<li class='account' data-network='").append(p.net).append("' data-uid='").append(esc(p.uid)).append("'>")
                    .append(esc(netName(st, p.net))).append(": <b>").append(esc(p.username)).append("</b>");
            if (p.needsReauth) b.append(" <a href=\"javascript:call('reauthAccount',").append(p.net).append(",'").append(js(p.uid)).append("')\">sign in again</a>");
            b.append(" <button onclick=\"call('editAccount',").append(p.net).append(",'").append(js(p.uid)).append("')\">Edit</button>")
                    .append(" <form method='post' action='/manage' style='display:inline' onsubmit=\"call('loadingAuthPage','").append(p.net).append("')\">")
                    .append(hidden("action", "remove")).append(hidden("network", "" + p.net)).append(hidden("uid", p.uid)).append(hidden("only_net", "" + only))
                    .append("<button type='submit'>Sign out</button></form>");
            b.append("<ul class='streams'>");
            for (Stream s : st.streams.values()) {
                if (s.network != p.net || !s.accountRequired) continue;
                streamRow(b, u, s, st.streamValue(u, p));
            }
            b.append("</ul></li>");
        }
        b.append("</ul><h2>Add an account</h2><ul id='networks'>");
        for (Network nw : st.networks.values()) {
            if (nw.accounts <= 0 || (only >= 0 && nw.id != only)) continue;
            b.append("<li class='network' data-network='").append(nw.id).append("'>").append(esc(nw.name))
                    .append(" <form method='post' action='/manage' style='display:inline' id='add-").append(nw.id)
                    .append("' onsubmit=\"return addAccount(").append(nw.id).append(", this)\">")
                    .append(hidden("action", "add")).append(hidden("network", "" + nw.id)).append(hidden("only_net", "" + only))
                    .append("<input name='username' placeholder='User name'> <button type='submit'>Add</button></form></li>");
        }
        b.append("</ul><h2>Streams</h2><ul id='feeds'>");
        for (Stream s : st.streams.values()) if (!s.accountRequired && (only < 0 || s.network == only)) streamRow(b, u, s, "");
        b.append("</ul><p><button id='done' onclick=\"call('done')\">Done</button></p>");
        b.append("<script>window.onload=function(){call('managePage');").append(error != null ? "call('displayError','" + js(error) + "');" : "").append("};</script>");
        return html("Accounts", b.toString());
    }

    private static void streamRow(StringBuilder b, User u, Stream s, String value) {
        boolean on = false;
        for (String[] x : u.streams) if (x[0].equals(String.valueOf(s.id)) && x[1].equals(value)) on = true;
        b.append("<li class='stream' data-stream='").append(s.id).append("'>").append(esc(s.name)).append(" ")
                .append("<button onclick=\"call('").append(on ? "unsubscribeStream" : "subscribeStream").append("',").append(s.id)
                .append(",'").append(js(value)).append("')\">").append(on ? "Unsubscribe" : "Subscribe").append("</button></li>");
    }

    private static Resp create(Store st, Req r) {
        boolean inviteOff = "1".equals(st.settings.get("invite_disabled"));
        String error = null;
        if ("POST".equals(r.method)) {
            String name = r.arg("username", "").trim(), pw = r.arg("password", "");
            boolean codeOk = inviteOff;
            for (String c : st.inviteCodes) codeOk |= c.equalsIgnoreCase(r.arg("invitecode", "").trim());
            if (!codeOk) error = "Invalid invite code";
            else if (name.length() < 2) error = "Please choose a user name of at least 2 characters";
            else if (st.user(name) != null) error = "That user name is taken";
            else if (pw.isEmpty()) error = "Please choose a password";
            else {
                st.addUser(name, pw, r.arg("email"));
                return html("Welcome", "<h2>Welcome, " + esc(name) + "</h2><p id='created'>Your account is ready. Sign in with it in the app.</p>"
                        + "<p><button id='done' onclick=\"call('done')\">Done</button></p>");
            }
        }
        String b = "<h2>Create an account</h2>" + (error == null ? "" : "<p class='error' id='error'>" + esc(error) + "</p>"
                + "<script>call('displayError','" + js(error) + "');</script>")
                + "<form method='post' action='/create'>"
                + (inviteOff ? "" : "<p><input name='invitecode' placeholder='Invite code'></p>")
                + "<p><input name='username' placeholder='User name'></p><p><input type='password' name='password' placeholder='Password'></p>"
                + "<p><input name='email' placeholder='Email'></p><p><button type='submit' id='create'>Create</button></p></form>";
        return html("Create an account", b);
    }

    private static Resp html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                + "<title>" + esc(title) + "</title><script>"
                + "function call(m){var a=Array.prototype.slice.call(arguments,1);"
                + "if(typeof account!=='undefined'&&account[m]){return account[m].apply(account,a);}return false;}"
                + "function addAccount(n,f){if(typeof account!=='undefined'&&account.shouldClientAddAccount&&account.shouldClientAddAccount(n)){"
                + "account.clientAddAccount(n);return false;}call('signInToNetwork',''+n);return true;}"
                + "</script></head><body>" + body + "</body></html>";
        Resp r = new Resp().text(page);
        r.contentType = "text/html; charset=utf-8";
        return r;
    }

    private static String hidden(String name, String value) {
        return "<input type='hidden' name='" + name + "' value='" + esc(value) + "'>";
    }

    private static String netName(Store st, int id) {
        Network n = st.networks.get(id);
        return n == null ? "Network " + id : n.name;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    static String esc(String s) {
        return s == null ? "" : Xml.esc(s).replace("'", "&#39;");
    }

    static String js(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "&quot;").replace("<", "\\x3c");
    }
}
