/*
 * Stand-in for the update servlet (a server that cannot be had here).
 * Run: java stubs/UpdateServer.java PORT FOLDER
 * The servlet is any path with a "date" parameter, such as /ep/UpdateServlet?pro=ExpCNS&date=MILLIS
 * (GET or POST). It answers one line per file under FOLDER changed after date, oldest first, as
 * URL|time-in-ms, where URL is the servlet's folder (/ep/ here) followed by the file's path relative
 * to FOLDER; an empty date lists every file. Every other path /SOMEFOLDER/PATH serves FOLDER/PATH
 * with its Content-Length, or answers 404.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("update servlet stand-in on 127.0.0.1:" + args[0] + " serving " + folder);
		while (true) {
			try (Socket s = server.accept()) {
				answer(s, folder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void answer(Socket s, Path folder) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		String first = in.readLine();
		if (first == null)
			return;
		String[] request = first.split(" ");
		String host = "127.0.0.1";
		for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
			if (h.toLowerCase().startsWith("host:"))
				host = h.substring(5).trim();
		}
		String path = request[1], query = "";
		if (path.contains("?")) {
			query = path.substring(path.indexOf('?') + 1);
			path = path.substring(0, path.indexOf('?'));
		}
		if (("&" + query).contains("&date=")) {
			send(s, "200 OK", list(folder, "http://" + host + path.substring(0, path.lastIndexOf('/') + 1), date(query)));
			return;
		}
		Path file = folder.resolve(path.substring(path.indexOf('/', 1) + 1)).normalize();
		if (path.indexOf('/', 1) > 0 && file.startsWith(folder) && Files.isRegularFile(file))
			send(s, "200 OK", Files.readAllBytes(file));
		else
			send(s, "404 Not Found", "not found\n".getBytes(StandardCharsets.UTF_8));
	}

	private static long date(String query) {
		for (String p : query.split("&")) {
			if (p.startsWith("date=") && p.length() > 5)
				return Long.parseLong(p.substring(5));
		}
		return 0;
	}

	private static byte[] list(Path folder, String base, long date) throws IOException {
		StringBuilder out = new StringBuilder();
		try (Stream<Path> files = Files.walk(folder)) {
			List<File> newer = files.map(Path::toFile).filter(f -> f.isFile() && f.lastModified() > date)
					.sorted(Comparator.comparingLong(File::lastModified).thenComparing(File::getPath))
					.collect(Collectors.toList());
			for (File f : newer) {
				String rel = folder.relativize(f.toPath()).toString().replace('\\', '/');
				out.append(base).append(rel).append('|').append(f.lastModified()).append('\n');
			}
		}
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void send(Socket s, String status, byte[] body) throws IOException {
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
