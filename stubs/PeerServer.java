// Stand-in for the remote peer service that the app's native library signs in to (that service can't be had here).
// Run: java stubs/PeerServer.java PORT. Listens on 127.0.0.1; every line that a connected client writes goes to
// every connected client, the sender included.
import java.io.*;
import java.net.*;
import java.util.*;

public class PeerServer {
	static final List<PrintStream> clients = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true) {
			Socket client = server.accept();
			new Thread(() -> relay(client)).start();
		}
	}

	static void relay(Socket client) {
		PrintStream out = null;
		try (client) {
			out = new PrintStream(client.getOutputStream(), true, "UTF-8");
			clients.add(out);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			for (String line; (line = in.readLine()) != null; )
				synchronized (clients) {
					for (PrintStream c : clients) c.print(line + "\n");
				}
		} catch (IOException e) {
		} finally {
			clients.remove(out);
		}
	}
}
