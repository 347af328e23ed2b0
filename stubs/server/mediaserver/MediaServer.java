/*
 * Media server stand-in: a small working replacement for the music server that the app remote-controls,
 * which can't be had here. It serves the library in a plain-text data file (see library.txt) on the
 * server's command-line interface (TCP, one command a line) and its web port (cover art), both on 127.0.0.1.
 * Start: java stubs/server/mediaserver/MediaServer.java stubs/server/library.txt [cliPort] [httpPort]
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class MediaServer implements Closeable {
    private final Map<String, List<String[]>> records = new HashMap<>();
    private final long lastScan;
    private final ServerSocket cli;
    private final HttpServer web;
    private final Thread acceptor;

    public MediaServer(Path library, int cliPort, int httpPort) throws IOException {
        for (String line : Files.readAllLines(library, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split("\\|");
                records.computeIfAbsent(fields[0], kind -> new ArrayList<>()).add(fields);
            }
        }
        lastScan = Files.getLastModifiedTime(library).toMillis() / 1000;

        InetAddress loopback = InetAddress.getLoopbackAddress();
        cli = new ServerSocket(cliPort, 50, loopback);
        web = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        // Every known track gets a generated 64×64 single-colour JPEG instead of artwork taken
        // from the music files, as the real server would serve.
        web.createContext("/music/", this::serveCover);
        web.start();
        acceptor = new Thread(this::accept, "cli");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = new MediaServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 9090, args.length > 2 ? Integer.parseInt(args[2]) : 9000);
        System.out.println("Media server stand-in: CLI on 127.0.0.1:" + server.getCliPort() + ", web on 127.0.0.1:" + server.getHttpPort());
    }

    public int getCliPort() {
        return cli.getLocalPort();
    }

    public int getHttpPort() {
        return web.getAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        web.stop(0);
        cli.close();
        try {
            // the port stops listening only once the blocked accept has returned
            acceptor.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private List<String[]> all(String kind) {
        return records.getOrDefault(kind, List.of());
    }

    private String[] credentials() {
        List<String[]> list = all("credentials");
        return list.isEmpty() ? null : list.get(0);
    }

    private void accept() {
        while (!cli.isClosed()) {
            try {
                Socket socket = cli.accept();
                Thread connection = new Thread(() -> talk(socket), "cli-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException ex) {
                // closed
            }
        }
    }

    private void talk(Socket socket) {
        String[] credentials = credentials();
        boolean loggedIn = credentials == null;
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split(" +");
                if (words[0].equals("login")) {
                    String user = words.length > 1 ? decode(words[1]) : "";
                    String password = words.length > 2 ? decode(words[2]) : "";
                    if (credentials != null && !(credentials[1].equals(user) && credentials[2].equals(password))) {
                        return;
                    }
                    loggedIn = true;
                    out.println("login " + (words.length > 1 ? words[1] : "") + " ******");
                } else if (!loggedIn) {
                    return;
                } else {
                    out.println(answer(line.trim(), words));
                }
            }
        } catch (IOException ex) {
            // connection gone
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String tag(String tag, Object value) {
        return " " + URLEncoder.encode(tag + ":" + value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String answer(String line, String[] words) {
        StringBuilder answer = new StringBuilder(line);
        int start = words.length > 1 ? parse(words[1], 0) : 0;
        int count = words.length > 2 ? parse(words[2], Integer.MAX_VALUE) : Integer.MAX_VALUE;
        switch (words[0]) {
            case "version":
                return "version " + all("server").get(0)[3];
            case "serverstatus":
                answer.append(tag("uuid", all("server").get(0)[1])).append(tag("name", all("server").get(0)[2]));
                answer.append(tag("lastscan", lastScan)).append(tag("version", all("server").get(0)[3]));
                answer.append(tag("info total artists", all("artist").size())).append(tag("info total albums", all("album").size()));
                answer.append(tag("info total genres", all("genre").size())).append(tag("info total songs", all("track").size()));
                answer.append(tag("player count", all("player").size()));
                appendPlayers(answer, start, count);
                return answer.toString();
            case "players":
                answer.append(tag("count", all("player").size()));
                appendPlayers(answer, start, count);
                return answer.toString();
            case "playlists":
                List<String[]> playlists = page(all("playlist"), start, count);
                for (String[] playlist : playlists) {
                    answer.append(tag("id", playlist[1])).append(tag("playlist", playlist[2]));
                }
                return answer.append(tag("count", all("playlist").size())).toString();
            case "albums":
                Map<String, String> filters = new HashMap<>();
                // Only album_id and artist_id filters narrow the list; other filters such as
                // genre_id or search are collected but ignored, unlike the real albums query,
                // which applies them. The tags parameter is ignored too, so each album always
                // carries just id and album.
                for (int i = 3; i < words.length; i++) {
                    String[] filter = decode(words[i]).split(":", 2);
                    filters.put(filter[0], filter.length > 1 ? filter[1] : "");
                }
                List<String[]> albums = new ArrayList<>();
                for (String[] album : all("album")) {
                    if (filters.getOrDefault("album_id", album[1]).equals(album[1]) && filters.getOrDefault("artist_id", album[3]).equals(album[3])) {
                        albums.add(album);
                    }
                }
                for (String[] album : page(albums, start, count)) {
                    answer.append(tag("id", album[1])).append(tag("album", album[2]));
                }
                return answer.append(tag("count", albums.size())).toString();
            case "getstring":
                for (int i = 1; i < words.length; i++) {
                    for (String[] text : all("string")) {
                        if (text[1].equals(words[i])) {
                            answer.append(tag(text[1], text[2]));
                        }
                    }
                }
                return answer.toString();
            // Any other command, such as play, pause, status or mixer volume, is echoed back
            // unchanged and changes nothing, whereas the real server acts on it and answers status
            // with the player's state.
            default:
                return line;
        }
    }

    private void appendPlayers(StringBuilder answer, int start, int count) {
        List<String[]> players = all("player");
        for (String[] player : page(players, start, count)) {
            answer.append(tag("playerindex", players.indexOf(player))).append(tag("playerid", player[1])).append(tag("name", player[2]));
        }
    }

    private static List<String[]> page(List<String[]> list, int start, int count) {
        int from = Math.min(start, list.size());
        return list.subList(from, (int) Math.min(list.size(), (long) from + count));
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private void serveCover(HttpExchange exchange) throws IOException {
        String[] credentials = credentials();
        String[] path = exchange.getRequestURI().getPath().split("/");
        boolean known = path.length == 4 && path[3].equals("cover.jpg") && all("track").stream().anyMatch(track -> track[1].equals(path[2]));
        byte[] body = new byte[0];
        int status = known ? 200 : 404;

        if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString((credentials[1] + ":" + credentials[2]).getBytes(StandardCharsets.UTF_8)))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (known) {
            // a plain solid square, its colour taken from the track id
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(Integer.parseInt(path[2]) * 0x9E3779 & 0xFFFFFF));
            graphics.fillRect(0, 0, 64, 64);
            graphics.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            body = jpeg.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        }

        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
