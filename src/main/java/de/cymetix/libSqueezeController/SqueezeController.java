/*
 * Keeps one lazily opened socket to the server and runs each command over it as a blocking request
 * with a one-line reply. sendPoolCommand connects and logs on when no socket is open, and a
 * timeout, I/O error or refused login closes the socket, so the next command reconnects and logs
 * on again. setCredentials also closes it, so new credentials take effect on the next command.
 * getResultGroups parses a reply into tag groups, and getServerStatus reads the first of them into
 * a ServerItem. The socket methods are synchronized, so commands from several threads never
 * interleave their lines.
 */
package de.cymetix.libSqueezeController;

import de.cymetix.BaseTypes;
import de.cymetix.Types.Parser;
import de.cymetix.Types.ResultPairGroup;
import de.cymetix.libSqueezeController.Types.ServerItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Talks to the server's command-line interface: one command a line, each answer one line that echoes
 * the command and adds URL-encoded "tag:value" tokens. Each connection logs on first; the server closes it
 * when it refuses the credentials.
 */
public class SqueezeController {
    private static final int DEFAULT_TIMEOUT = 8000;
    private final String host;
    private final int port;
    private String username;
    private String password;
    /**
     * Null means no open connection: connect sets it, disconnect clears it, and reader and writer
     * belong to the socket currently set.
     */
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    private BaseTypes.BaseItem<String> currentPlayer;

    public SqueezeController(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Null counts as empty and both values are URL-encoded, so spaces cannot split the command:
     * user "a b" with no password gives "login a+b " with an empty last token.
     */
    public static String getLoginCommand(String username, String password) {
        try {
            return "login " + URLEncoder.encode(username != null ? username : "", "UTF-8") + " " + URLEncoder.encode(password != null ? password : "", "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public synchronized void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        disconnect();
    }

    public BaseTypes.BaseItem<String> getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(BaseTypes.BaseItem<String> player) {
        currentPlayer = player;
    }

    public synchronized String sendPoolCommand(String command, int timeoutMs) throws InvalidCredentialsException, IOException, TimeoutException {
        try {
            if (socket == null) {
                connect(timeoutMs);
            }
            // Set on every call, since a caller may pass a different timeout than the one the
            // connection was opened with.
            socket.setSoTimeout(timeoutMs);
            writer.println(command);
            String answer = reader.readLine();
            if (answer == null) {
                throw new IOException("Connection closed by the server");
            }
            return answer;
        } catch (SocketTimeoutException ex) {
            disconnect();
            throw new TimeoutException("No answer within " + timeoutMs + " ms: " + command);
        } catch (IOException | InvalidCredentialsException ex) {
            disconnect();
            throw ex;
        }
    }

    /**
     * The socket field is set before connecting, so a failure here leaves it non-null;
     * sendPoolCommand's catch blocks close and clear it.
     */
    private void connect(int timeoutMs) throws IOException, InvalidCredentialsException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Auto-flush sends each println at once, which the blocking readLine after it depends on.
        writer = new PrintWriter(socket.getOutputStream(), true);

        // The login reply's content is not checked: any line counts as success, only end of stream
        // as refusal.
        writer.println(getLoginCommand(username, password));
        if (reader.readLine() == null) {
            throw new InvalidCredentialsException("Server denied login");
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                // closing anyway
            }
            socket = null;
        }
    }

    /**
     * Sends the request and splits its answer into groups: a first group for the tags before the first
     * groupAttribute, then a new group at each groupAttribute. Only the given attributes are kept
     * (all when null); the tokens after endAttribute are left out.
     */
    public List<ResultPairGroup> getResultGroups(String request, List<String> attributes, String groupAttribute, String endAttribute) throws InvalidCredentialsException, IOException, InterruptedException, TimeoutException {
        String[] tokens = sendPoolCommand(request, DEFAULT_TIMEOUT).split(" ");
        List<ResultPairGroup> groups = new ArrayList<>();
        ResultPairGroup group = new ResultPairGroup();
        groups.add(group);

        // The reply echoes the request first, so parsing starts after as many tokens as the
        // request has words: "albums 0 10 artist_id:1" skips four, and the echoed artist_id never
        // reaches a group.
        for (int i = request.split(" ").length; i < tokens.length; i++) {
            // Splitting precedes decoding, so encoded spaces stay inside one token; only the first
            // colon separates tag from value, so "playerid%3A00%3A04" becomes tag playerid with
            // value "00:04".
            String token = URLDecoder.decode(tokens[i], "UTF-8");
            int pos = token.indexOf(':');
            if (pos <= 0) {
                continue;
            }
            String tag = token.substring(0, pos);
            // A null endAttribute never matches; a match stops before storing, so the end tag's
            // value is never kept.
            if (tag.equals(endAttribute)) {
                break;
            }
            // The group tag goes into the group it opens, if the filter keeps it. With
            // groupAttribute playerid and filter [name], a reply listing two players yields three
            // groups: an empty one for the tags before the first playerid, then one name each.
            if (tag.equals(groupAttribute)) {
                group = new ResultPairGroup();
                groups.add(group);
            }
            if (attributes == null || attributes.contains(tag)) {
                group.put(tag, token.substring(pos + 1));
            }
        }

        return groups;
    }

    public ServerItem getServerStatus() throws InvalidCredentialsException, IOException, InterruptedException, TimeoutException {
        // Only the first group is read, the tags before the first playerid; tags like "info total
        // artists" carry spaces restored by decoding, and 0 is passed to the parser as the
        // fallback.
        ResultPairGroup status = getResultGroups("serverstatus 0 0", null, "playerid", null).get(0);
        ServerItem server = new ServerItem(status.getString("uuid"));
        server.title = status.getString("name");
        server.status = new ServerItem.Status();
        server.status.totalArtists = Parser.parseInteger(status.getString("info total artists"), 0);
        server.status.totalAlbums = Parser.parseInteger(status.getString("info total albums"), 0);
        server.status.totalGenres = Parser.parseInteger(status.getString("info total genres"), 0);
        server.status.totalSongs = Parser.parseInteger(status.getString("info total songs"), 0);
        server.status.lastScanTimestamp = Parser.parseInteger(status.getString("lastscan"), 0);
        server.status.updateTimestamp = server.status.lastScanTimestamp;
        return server;
    }
}
