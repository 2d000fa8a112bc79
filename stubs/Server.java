/*
 * Stand-in for the messenger server, which can't be had. It takes any sign-on, hands each user the
 * others as contacts and tells them of it, relays messages and authorisation requests and replies,
 * and answers INFO, STATUS and SEARCH from what it holds.
 */
import java.io.*;
import java.net.*;
import java.util.*;

public class Server {
    static class User {
        String uin, name;
        DataOutputStream out;
    }

    static Map<String, User> users = new LinkedHashMap<>();
    // "a>b": a has authorised b
    static Set<String> granted = new HashSet<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 5190, 50, InetAddress.getLoopbackAddress());
        for (;;) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        User me = new User();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            for (;;) {
                String[] w = in.readUTF().split(" ", 3);
                String text = w.length > 2 ? w[2] : "";
                synchronized (users) {
                    User to = users.get(w[1]);
                    if (w[0].equals("LOGIN")) {
                        me = users.computeIfAbsent(w[1], k -> new User());
                        me.uin = w[1];
                        me.name = text;
                        me.out = new DataOutputStream(socket.getOutputStream());
                        for (User u : users.values()) {
                            if (u != me) {
                                send(me, contact(u, me));
                                send(u, contact(me, u));
                            }
                        }
                    } else if (to == null || w[0].equals("SEARCH")) {
                        send(me, "INFO " + w[1] + (to == null ? " ?" : " " + to.name));
                    } else if (w[0].equals("INFO") || w[0].equals("STATUS")) {
                        send(me, "INFO " + w[1] + (w[0].equals("INFO") ? " " + to.name : "") + (to.out != null ? " online" : " offline"));
                    } else {
                        // MSG, AUTHREQ and AUTHREPLY
                        if (w[0].equals("AUTHREPLY") && text.startsWith("1")) {
                            granted.add(me.uin + ">" + to.uin);
                            send(to, contact(me, to));
                        }
                        send(to, w[0] + " " + me.uin + " " + text);
                    }
                }
            }
        } catch (IOException e) {
            me.out = null;
        }
    }

    // Capabilities: 4 once the user has authorised the one told, else 2
    static String contact(User user, User to) {
        return "CONTACT " + user.uin + " " + (granted.contains(user.uin + ">" + to.uin) ? 4 : 2) + " " + user.name;
    }

    static void send(User user, String line) {
        try {
            user.out.writeUTF(line);
            user.out.flush();
        } catch (Exception e) {
            user.out = null;
        }
    }
}
