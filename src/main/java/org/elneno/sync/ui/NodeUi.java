/*
 * Runs one sync node behind a small HTTP server on 127.0.0.1. GET / builds an HTML page from files
 * in the node's folder. Form POSTs to /post, /publish, /receive and /offline change state, then
 * answer with a 303 redirect back to /. Posts are JSON files under posts/, pictures are listed
 * from a media.json manifest and served by /media, and pulled peers appear as subfolders of
 * peers/. The constructor opens the SyncService before start() binds the port, and lastError
 * carries the result of an action to the next render.
 */
package org.elneno.sync.ui;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.elneno.sync.Sync;
import org.elneno.sync.SyncConfig;
import org.elneno.sync.SyncService;

/**
 * A minimal, browser-driven node: one folder of posts, a plain HTML interface
 * on a local port, and one {@link SyncService}. Write a post, Publish, paste a
 * friend's address, Pull, and view what you got.
 */
public class NodeUi {

  protected final String name;
  protected final Path folder;
  protected final SyncService sync;
  protected final int port;
  /**
   * Null until start() runs, which is why stop() checks it.
   */
  protected HttpServer server;

  /** Last error or status message, shown on the next render. */
  protected volatile String lastError;

  public NodeUi(String name, Path folder, int port, Path naming) throws Exception {
    this.name = name;
    this.folder = folder;
    this.port = port;
    // The cache sits next to the node folder, not inside it: for folder root/alpha it is
    // root/alpha-cache.
    Path cache = folder.resolveSibling(folder.getFileName() + "-cache");
    this.sync = Sync.open(SyncConfig.folder(folder).identity(name).naming(naming).cache(cache));
  }

  public String address() { return sync.getAddress(); }

  public void start() throws Exception {
    // Binds only the loopback interface, so only browsers on this machine can reach the page; a
    // backlog of 0 lets the system pick its default.
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    // HttpServer routes by longest matching prefix, so any path not claimed by the contexts below,
    // such as /foo, also renders the index.
    server.createContext("/", this::index);
    server.createContext("/post", this::post);
    server.createContext("/publish", this::publish);
    server.createContext("/receive", this::receive);
    server.createContext("/media", this::media);
    server.createContext("/offline", this::offline);
    // Four handler threads can run at once and share sync, the folder and lastError, which is why
    // lastError is volatile.
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
  }

  /** Take this node offline by closing its sync service. */
  protected void offline(HttpExchange ex) throws IOException {
    // The HTTP server keeps running after this, and the status message stays until a publish or
    // receive overwrites it.
    sync.close();
    lastError = "this node is OFFLINE (sync stopped)";
    redirect(ex);
  }

  /**
   * Stops the server with no grace delay, then closes sync; the null check lets this run even if
   * start() was never called.
   */
  public void stop() { if (server != null) server.stop(0); sync.close(); }

  protected void index(HttpExchange ex) throws IOException {
    send(ex, 200, render());
  }

  /** Add a post from the form (a json file in this node's posts folder). */
  protected void post(HttpExchange ex) throws IOException {
    Map<String, String> form = readForm(ex);
    // A missing field gives "", and text that is only whitespace writes nothing but still
    // redirects.
    String text = form.getOrDefault("text", "").trim();
    if (!text.isEmpty()) {
      Path posts = folder.resolve("posts");
      Files.createDirectories(posts);
      // The name carries the current millisecond time, so listPosts' name sort lists these posts
      // in creation order.
      String stamp = "post-" + System.currentTimeMillis() + ".json";
      // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
      // not doubled again: a"b\ becomes a\"b\\.
      Files.writeString(posts.resolve(stamp),
          "{\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}\n",
          StandardCharsets.UTF_8);
    }
    redirect(ex);
  }

  /** Publish this node's folder. */
  protected void publish(HttpExchange ex) throws IOException {
    // Success clears any earlier message; a failure stores it, and the page is shown again either
    // way.
    try { sync.publish(); lastError = null; }
    catch (Exception e) { lastError = "publish: " + e.getMessage(); }
    redirect(ex);
  }

  /** Receive: pull a peer given their address. */
  protected void receive(HttpExchange ex) throws IOException {
    // An empty address does nothing and leaves lastError unchanged.
    String peer = readForm(ex).getOrDefault("peer", "").trim();
    if (!peer.isEmpty()) {
      try { sync.receive(peer); lastError = null; }
      catch (Exception e) { lastError = "receive: " + e.getMessage(); }
    }
    redirect(ex);
  }

  /** Render the plain-html page: my posts, a post box, friends + their posts. */
  protected String render() throws IOException {
    StringBuilder h = new StringBuilder();
    h.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
      .append(name).append("</title><style>")
      .append("body{background:#0b0d12;color:#cdd6e0;font-family:ui-monospace,monospace;")
      .append("padding:2rem;max-width:60rem}")
      .append("h1{color:#8fd0ff;margin-bottom:.2rem}h2{color:#8fd0ff;margin-top:1.5rem}")
      .append(".addr{color:#9fb0c0;font-size:.85rem;word-break:break-all}")
      .append("form{margin:.6rem 0}button{padding:.35rem .8rem;background:#1d4;border:0;border-radius:4px}")
      .append("textarea,input{background:#0b0d12;color:#cdd6e0;border:1px solid #334;")
      .append("padding:.3rem;width:100%}")
      .append("li{margin:.2rem 0}code{color:#7fb3d5}.err{color:#e57373}")
      .append("</style></head><body>");
    h.append("<h1>").append(esc(name)).append("</h1>");
    h.append("<p class=\"addr\">address: ").append(esc(sync.getAddress())).append("</p>");
    String head = sync.getHead();
    // Shows only the first 12 characters of the head, or a placeholder when nothing has been
    // published.
    h.append("<p class=\"addr\">commit: ").append(head == null ? "(nothing published yet)" : esc(head.substring(0, 12))).append("</p>");
    if (lastError != null) h.append("<p class=\"err\">").append(esc(lastError)).append("</p>");

    h.append("<h2>My posts</h2>");
    listPosts(h, folder.resolve("posts"));
    h.append("<form method=\"post\" action=\"/post\">")
      .append("<textarea name=\"text\" rows=\"2\" placeholder=\"write a post\"></textarea>")
      .append("<button type=\"submit\">Add post</button></form>");
    h.append("<form method=\"post\" action=\"/publish\"><button type=\"submit\">Publish</button></form>");

    // My pics, as images (served back out of this node's own folder).
    h.append("<h2>My pics</h2>");
    // A null peer makes the image URLs point at this node's own media folder.
    mediaImages(h, folder.resolve("media.json"), null);

    h.append("<h2>Follow a friend</h2>");
    h.append("<p style=\"color:#9fb0c0;font-size:.85rem\">pull their repo over the swarm and show their posts — their repo stays theirs</p>");
    h.append("<form method=\"post\" action=\"/receive\">")
      .append("<input name=\"peer\" placeholder=\"friend's address = their public key hex\"/>")
      .append("<button type=\"submit\">Pull</button></form>");

    h.append("<h2>Friends</h2>");
    // Each pulled peer has its own folder under peers/.
    Path peers = folder.resolve("peers");
    // Without a peers folder the Friends heading stands alone; "(nobody yet)" appears only when
    // the folder exists but is empty.
    if (Files.isDirectory(peers)) {
      try (Stream<Path> s = Files.list(peers)) {
        // Sorting by path keeps the friends in the same order on every render.
        List<Path> dirs = s.sorted().collect(Collectors.toList());
        if (dirs.isEmpty()) h.append("<p>(nobody yet)</p>");
        for (Path dir : dirs) {
          String peerName = dir.getFileName().toString();
          boolean online = sync.isOnline(peerName);   // reachable on the swarm?
          // A long id such as a 64-character hex key shows as its first 12 characters plus an
          // ellipsis.
          String shortId = peerName.length() > 12 ? peerName.substring(0, 12) + "…" : peerName;
          h.append("<h3>").append(online ? "● " : "○ ").append(esc(shortId))
            .append(" <span style=\"font-size:.8rem;color:")
            .append(online ? "#4caf50" : "#7a8794").append("\">")
            .append(online ? "online" : "offline").append("</span></h3>");
          listPosts(h, dir.resolve("posts"));
          mediaImages(h, dir.resolve("media.json"), peerName); // show their pics
        }
      }
    }
    h.append("</body></html>");
    return h.toString();
  }

  /** Render a media manifest's files as <img> tags (local folder or a peer's). */
  protected void mediaImages(StringBuilder h, Path manifest, String peer) {
    if (!Files.exists(manifest)) { h.append("<p>(none)</p>"); return; }
    try {
      // The manifest must be a JSON object with a "files" array of names; any other shape throws,
      // and the catch below shows that as an error paragraph.
      JSONObject doc = (JSONObject) JSONValue.parse(Files.readString(manifest, StandardCharsets.UTF_8));
      JSONArray list = (JSONArray) doc.get("files");
      if (list == null || list.isEmpty()) { h.append("<p>(none)</p>"); return; }
      h.append("<div>");
      for (Object f : list) {
        // String.valueOf turns entries that are not strings into text rather than failing.
        String nm = String.valueOf(f);
        // Both values are URL-encoded so they survive as query parameters, and query() decodes
        // them back: "my pic.png" travels as my+pic.png.
        String src = "/media?name=" + enc(nm) + (peer != null ? "&peer=" + enc(peer) : "");
        h.append("<img src=\"").append(src).append("\" style=\"max-width:220px;"
            + "border:1px solid #334;margin:.3rem;border-radius:4px\"/>");
      }
      h.append("</div>");
    } catch (Exception e) { h.append("<p class=\"err\">").append(esc(e.getMessage())).append("</p>"); }
  }

  /** Serve a media file's bytes: local when no peer, else from that peer. */
  protected void media(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex);
    String peer = q.get("peer"), file = q.get("name");
    // Rejected with 400 before any file is touched.
    if (file == null || file.isEmpty()) { send(ex, 400, "media: missing name"); return; }
    try {
      Path base = folder.resolve("media").normalize();
      // Local names resolve under the media folder; a peer's file is located by sync.fetchMedia,
      // which returns the path to read.
      Path p = (peer == null || peer.isEmpty())
          ? base.resolve(file).normalize()               // my own
          : sync.fetchMedia(peer, file);                 // followed peer's
      // Local names must stay inside the media folder.
      if ((peer == null || peer.isEmpty()) && !p.startsWith(base)) {
        // For example, name=../secret normalizes to the node folder itself, which is outside
        // media, so it is refused.
        throw new IOException("invalid name");
      }
      byte[] bytes = Files.readAllBytes(p);
      // The type comes only from the name's suffix, ignoring case; anything other than .png or
      // .gif is labelled image/jpeg.
      String type = file.toLowerCase().endsWith(".png") ? "image/png"
          : file.toLowerCase().endsWith(".gif") ? "image/gif" : "image/jpeg";
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(200, bytes.length);
      try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    } catch (Exception e) {
      // Every failure here, the refused name included, becomes a 404 with the escaped message.
      send(ex, 404, "media: " + esc(e.getMessage()));
    }
  }

  protected Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new LinkedHashMap<String, String>();
    // The raw query is split on & before decoding, so an encoded %26 inside a value does not split
    // a pair.
    String queryStr = ex.getRequestURI().getRawQuery();
    if (queryStr == null) return q;
    for (String pair : queryStr.split("&")) {
      // Pairs with no = or an empty key (eq of 0) are skipped; a repeated key keeps its last
      // value.
      int eq = pair.indexOf('=');
      if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  protected static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

  protected void listPosts(StringBuilder h, Path posts) throws IOException {
    // A missing posts folder shows "(none)" instead of an empty list.
    if (!Files.isDirectory(posts)) { h.append("<p>(none)</p>"); return; }
    h.append("<ol>");
    try (Stream<Path> s = Files.list(posts)) {
      for (Path p : s.sorted().collect(Collectors.toList())) {
        // Shows each file's raw text, trimmed and escaped, without parsing the JSON.
        h.append("<li><code>").append(esc(p.getFileName().toString())).append("</code> ")
          .append(esc(Files.readString(p).trim())).append("</li>");
      }
    }
    h.append("</ol>");
  }

  protected Map<String, String> readForm(HttpExchange ex) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> map = new LinkedHashMap<String, String>();
    for (String pair : body.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      // Unlike query(), a key with no = is kept, with "" as its value.
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      // URLDecoder also turns + into a space, matching how browsers encode form fields.
      map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return map;
  }

  protected void send(HttpExchange ex, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    // The byte length is sent up front, so the body must be written in full, exactly once.
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
  }

  protected void redirect(HttpExchange ex) throws IOException {
    ex.getResponseHeaders().set("Location", "/");
    // 303 with length -1 sends no body and makes the browser GET / after the POST, so a refresh
    // does not resubmit the form.
    ex.sendResponseHeaders(303, -1);
    // Closing here ends the exchange, because no response stream is opened.
    ex.close();
  }

  protected static String esc(String s) {
    // Null, such as an exception with no message, renders as nothing.
    if (s == null) return "";
    // & is replaced first so the entities made for < and > are not escaped a second time.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
