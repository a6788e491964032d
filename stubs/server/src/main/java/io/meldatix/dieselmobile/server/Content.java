/*
 * Part of the stand-in forum server (see ForumServer): turns a stored BBCode message into the list of
 * content blocks the app's PostModel/PostContentItem read: {post_type: post|quote|spoiler,
 * type: text|image|url|name, content, original}. An image's content is its path under /uploads/ and its
 * original the [attachment=ID:name] tag, as the app rebuilds attachments from them.
 */
package io.meldatix.dieselmobile.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static io.meldatix.dieselmobile.server.ForumServer.map;

final class Content {
    private static final Pattern TAG = Pattern.compile("\\[(/?)([a-zA-Z*]+)(?:=([^\\]]*))?([^\\]]*)\\]");
    private static final Set<String> STRIPPED = Set.of("b", "i", "u", "s", "color", "size", "font", "center",
            "left", "right", "list", "*", "indent", "sup", "sub", "code");

    private final List<Object> items = new ArrayList<>();
    private final Deque<String> blocks = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();
    private final Store store;

    private Content(Store store) {
        this.store = store;
    }

    static List<Object> parse(String message, Store store) {
        Content c = new Content(store);
        c.run(message == null ? "" : message);
        return c.items;
    }

    private String postType() {
        return blocks.isEmpty() ? "post" : blocks.peek();
    }

    private void run(String message) {
        Matcher m = TAG.matcher(message);
        int pos = 0;
        while (m.find(pos)) {
            text.append(message, pos, m.start());
            pos = m.end();
            boolean close = !m.group(1).isEmpty();
            String tag = m.group(2).toLowerCase();
            String arg = m.group(3);
            switch (tag) {
                case "quote":
                case "spoiler":
                    flush();
                    if (close) {
                        if (!blocks.isEmpty()) blocks.pop();
                    } else {
                        blocks.push(tag);
                    }
                    break;
                case "attachment":
                    if (close || arg == null) break;
                    attachment(arg, m.group());
                    break;
                case "member":
                    if (close || arg == null) break;
                    add("name", arg.replace("\"", "").trim(), "");
                    break;
                case "url":
                case "img": {
                    if (close) break;
                    int end = message.toLowerCase().indexOf("[/" + tag + "]", pos);
                    String inner = end < 0 ? "" : message.substring(pos, end);
                    if (end >= 0) pos = end + tag.length() + 3;
                    String href = arg != null ? arg.replace("\"", "").trim() : inner.trim();
                    String label = inner.replaceAll("\\[[^\\]]*\\]", "").trim();
                    int uploads = href.indexOf("/uploads/");
                    if (tag.equals("img") && uploads >= 0) {
                        add("image", href.substring(uploads + "/uploads/".length()), m.group() + inner + "[/img]");
                    } else {
                        add("url", label.isEmpty() ? href : label, href);
                    }
                    break;
                }
                default:
                    if (!STRIPPED.contains(tag)) text.append(m.group());
            }
        }
        text.append(message.substring(pos));
        flush();
    }

    private void attachment(String arg, String tag) {
        String[] parts = arg.split(":", 2);
        Store.Upload up = null;
        try {
            up = store.uploads.get(Integer.parseInt(parts[0].trim()));
        } catch (NumberFormatException ignored) {
        }
        if (up == null) {
            text.append(parts.length > 1 ? parts[1] : tag);
        } else if (up.type.startsWith("image/")) {
            add("image", up.name, tag);
        } else {
            add("url", up.filename, store.base + "uploads/" + up.name);
        }
    }

    private void add(String type, String content, String original) {
        flush();
        items.add(map("post_type", postType(), "type", type, "content", content, "original", original));
    }

    private void flush() {
        String s = text.toString().replaceAll("^\\s*\\n", "").replaceAll("\\n\\s*$", "");
        text.setLength(0);
        if (s.trim().isEmpty()) return;
        items.add(map("post_type", postType(), "type", "text", "content", s, "original", ""));
    }
}
