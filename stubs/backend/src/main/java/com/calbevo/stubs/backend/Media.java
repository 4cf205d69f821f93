/*
 * The replacement of the app's gone backend: a stand-in written for tests and runs.
 * Objects and pictures: PUT object (photo uploads, path /<bucket>/<key>, any Host header; the
 * reply's ETag is the quoted MD5 hex of the stored bytes), GET of stored objects, and small
 * generated PNGs for every /img/<name>.png (GIFs for /img/<name>.gif) that items and profiles point at,
 * and the image resizing service the app asks for pictures (GET /?h=HEIGHT&u=URL: the picture at
 * URL's path, scaled down to HEIGHT when taller; for a URL on another host that it does not hold, a
 * picture drawn from the URL's file name).
 */
package com.calbevo.stubs.backend;

import com.calbevo.stubs.backend.BackendServer.Req;
import com.calbevo.stubs.backend.BackendServer.Resp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

final class Media {
    private Media() {
    }

    static Resp put(Store st, Req r) {
        byte[] data = unchunk(r.body);
        Store.StoredObject o = new Store.StoredObject();
        o.data = data;
        String ct = r.headers.get("content-type");
        o.contentType = ct == null || ct.isEmpty() ? "application/octet-stream" : ct;
        String path = r.path;
        st.objects.put(path, o);
        st.objects.put(BackendServer.decode(path.replace("+", "%2B")), o);
        // virtual-host style requests name the bucket in the Host header
        String host = r.host.contains(":") ? r.host.substring(0, r.host.indexOf(':')) : r.host;
        String[] labels = host.split("\\.");
        if (labels.length >= 3 && !labels[0].matches("\\d+")) st.objects.put("/" + labels[0] + path, o);
        Resp resp = new Resp();
        resp.headers.put("ETag", "\"" + Store.md5hex(data) + "\"");
        resp.contentType = "text/plain";
        return resp;
    }

    /**
     * Streaming uploads may frame the payload as signed chunks: "<hex size>;chunk-signature=...\r\n
     * <bytes>\r\n" ending with a zero-size chunk. Such a body is reduced to its payload bytes.
     */
    static byte[] unchunk(byte[] body) {
        String head = new String(body, 0, Math.min(body.length, 128), StandardCharsets.ISO_8859_1);
        if (!head.matches("(?s)^[0-9a-fA-F]+;chunk-signature=.*")) return body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int eol = indexOfCrlf(body, i);
            if (eol < 0) break;
            String line = new String(body, i, eol - i, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(line.split(";")[0].trim(), 16);
            i = eol + 2;
            if (size == 0 || i + size > body.length) break;
            out.write(body, i, size);
            i += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrlf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) if (b[i] == '\r' && b[i + 1] == '\n') return i;
        return -1;
    }

    static Resp get(Store st, Req r) throws IOException {
        String path = r.path;
        if (r.rawQuery != null && r.rawQuery.startsWith("location")) {
            return Resp.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><LocationConstraint></LocationConstraint>");
        }
        if (path.equals("/") && r.arg("u") != null) {
            String link = r.arg("u"), linkPath = link.replaceFirst("^https?://[^/]*", "");
            Resp img = get(st, linkPath);
            // a link on another host, which this machine cannot reach: a picture drawn from its name
            String linkHost = link.replaceFirst("^https?://([^/:]*).*$", "$1"), host = r.host.replaceFirst(":.*$", "");
            if (img.status == 404 && !linkPath.equals(link) && !linkHost.equalsIgnoreCase(host))
                img = get(st, "/img/" + linkPath.replaceFirst("^.*/", "").replaceFirst("\\.[^.]*$", "") + ".png");
            if (img.status == 200 && r.arg("h") != null && img.contentType.equals("image/png")) {
                BufferedImage in = ImageIO.read(new java.io.ByteArrayInputStream(img.body));
                int h = Integer.parseInt(r.arg("h"));
                if (in != null && h > 0 && in.getHeight() > h) {
                    BufferedImage out = new BufferedImage(in.getWidth() * h / in.getHeight(), h, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = out.createGraphics();
                    g.drawImage(in, 0, 0, out.getWidth(), h, null);
                    g.dispose();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ImageIO.write(out, "png", bytes);
                    img.body = bytes.toByteArray();
                }
            }
            return img;
        }
        return get(st, path);
    }

    /** A stored object or a generated picture at the path; 404 when none. */
    static Resp get(Store st, String path) throws IOException {
        Store.StoredObject o = st.objects.get(path);
        if (o == null) o = st.objects.get(BackendServer.decode(path.replace("+", "%2B")));
        if (o != null) {
            Resp resp = new Resp();
            resp.body = o.data;
            resp.contentType = o.contentType;
            resp.headers.put("ETag", "\"" + Store.md5hex(o.data) + "\"");
            return resp;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        if (path.startsWith("/img/") && (lower.endsWith(".png") || lower.endsWith(".gif"))) {
            String name = path.substring(5, path.length() - 4);
            boolean avatar = name.startsWith("avatar");
            Resp resp = new Resp();
            resp.body = png(name, avatar ? 96 : 480, avatar ? 96 : 360, lower.endsWith(".gif") ? "gif" : "png");
            resp.contentType = lower.endsWith(".gif") ? "image/gif" : "image/png";
            return resp;
        }
        Resp resp = new Resp().text("Not found: " + path);
        resp.status = 404;
        resp.contentType = "text/plain; charset=utf-8";
        return resp;
    }

    /** A picture drawn from its name: a coloured background with a few shapes, no fonts needed. */
    static byte[] png(String name, int w, int h, String format) throws IOException {
        int seed = name.hashCode();
        Color bg = Color.getHSBColor(((seed >>> 8) & 0xff) / 255f, 0.45f, 0.85f);
        Color fg = Color.getHSBColor(((seed >>> 16) & 0xff) / 255f, 0.6f, 0.55f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(fg);
        if (name.startsWith("avatar")) {
            g.fillOval(w / 4, h / 8, w / 2, h / 2);
            g.fillOval(w / 8, h * 5 / 8, w * 3 / 4, h * 3 / 4);
        } else {
            g.fillOval(w * 3 / 5, h / 8, h / 4, h / 4);
            g.fillPolygon(new int[] {0, w / 3, w * 2 / 3, w}, new int[] {h, h / 3 + (seed & 31), h * 2 / 3, h}, 4);
            g.setColor(bg.darker());
            g.fillRect(0, h * 7 / 8, w, h / 8);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
