// Stand-in for the TV server (it can't be had here): a small working replacement, JDK only, on
// 127.0.0.1:20121, answering what the app calls from a data file of stations (stations.txt):
//   GET  /home.aspx                                      the channel guide page
//   GET  /tvapi.ashx?f=GetStationUrls&a={"stationid":N}  station N's sources, each Url encoded as TVStation2.FyDeCode reads it
//   POST /tvapi.ashx?m=tvpic&id=N                        a multipart snapshot (field tvimg), stored as N.jpg in the snapshot folder
//   GET  /stream/N/K                                     source K of station N: a live Y4M stream, or 404 for a dead one (after 30 s for a hanging one)
// It reads HTTP off a plain socket, since com.sun.net.httpserver refuses the raw braces in the app's request.
// Run: java stubs/server/tvserver/TVServer.java [stations file] [snapshot folder]
package tvserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TVServer implements Runnable {
	public static final int PORT = 20121;
	/** The frame rate that the streams' header gives. */
	private static final int FPS = 5;
	private static final Pattern STREAM = Pattern.compile("(\\d+)x(\\d+)(slow)?:(\\d+)");
	private final ServerSocket FSocket;
	private final List<String[]> FStations = new ArrayList<String[]>();
	private final File FPictures;
	private final Random FRandom = new Random();

	public TVServer(String stations, String pictures) throws IOException {
		for (String line : Files.readAllLines(new File(stations).toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.trim().isEmpty())
				FStations.add(line.trim().split("\\|"));
		}
		FPictures = new File(pictures);
		FPictures.mkdirs();
		FSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		TVServer server = new TVServer(args.length > 0 ? args[0] : "stubs/server/stations.txt",
				args.length > 1 ? args[1] : "target/tvpics");
		System.out.println("TV server stand-in on http://127.0.0.1:" + PORT);
		server.run();
	}

	/** Starts a server in the background. */
	public static TVServer Start(String stations, String pictures) throws IOException {
		TVServer server = new TVServer(stations, pictures);
		Thread thread = new Thread(server);
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Override
	public void run() {
		while (!FSocket.isClosed()) {
			try {
				final Socket socket = FSocket.accept();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Serve(socket);
					}
				});
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
			}
		}
	}

	private static String ReadLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) >= 0 && ch != '\n') {
			if (ch != '\r')
				line.write(ch);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private void Serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = ReadLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = ReadLine(in); !line.isEmpty(); line = ReadLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			String target = request[1];
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			Map<String, String> query = new HashMap<String, String>();
			if (target.contains("?")) {
				for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
			OutputStream out = s.getOutputStream();
			if (path.equals("/home.aspx")) {
				Send(out, 200, "text/html; charset=utf-8", HomePage().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/tvapi.ashx") && "GetStationUrls".equals(query.get("f"))) {
				Matcher m = Pattern.compile("\"stationid\"\\s*:\\s*(\\d+)").matcher(query.getOrDefault("a", ""));
				String json = m.find() ? StationUrls(m.group(1)) : "[]";
				Send(out, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/tvapi.ashx") && "tvpic".equals(query.get("m"))) {
				byte[] picture = FormField(body, headers.getOrDefault("content-type", ""), "tvimg");
				boolean stored = picture != null && query.getOrDefault("id", "").matches("\\d+");
				if (stored)
					Files.write(new File(FPictures, query.get("id") + ".jpg").toPath(), picture);
				Send(out, stored ? 200 : 400, "text/plain", (stored ? "OK" : "NO IMAGE").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/stream/")) {
				String[] parts = path.split("/");
				String stream = parts.length == 4 ? Source(parts[2], parts[3]) : null;
				if (stream != null && stream.startsWith("hang:"))
					Thread.sleep(30000);
				if (stream == null || !STREAM.matcher(stream).matches())
					Send(out, 404, "text/plain", "NO STREAM".getBytes(StandardCharsets.UTF_8));
				else
					Stream(out, stream);
			} else {
				Send(out, 404, "text/plain", "NOT FOUND".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
		}
	}

	private static void Send(OutputStream out, int status, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	private String[] Station(String id) {
		for (String[] station : FStations) {
			if (station[0].equals(id))
				return station;
		}
		return null;
	}

	/** Source place (1, 2, ...) of a station: its stream, with the station id after a colon, or null. */
	private String Source(String id, String place) {
		String[] station = Station(id);
		if (station == null || !place.matches("\\d+"))
			return null;
		String[] sources = station[3].split(",");
		int k = Integer.parseInt(place);
		return (k >= 1 && k <= sources.length) ? sources[k - 1].split(":")[1] + ":" + id : null;
	}

	private String StationUrls(String id) {
		String[] station = Station(id);
		if (station == null)
			return "[]";
		StringBuilder json = new StringBuilder("[");
		String[] sources = station[3].split(",");
		for (int k = 1; k <= sources.length; k++) {
			String url = "http://media.example:" + PORT + "/stream/" + id + "/" + k;
			json.append(k > 1 ? "," : "").append(String.format("{\"ID\":%d,\"IsHD\":%s,\"Url\":\"%s\"}",
					Integer.parseInt(id) * 10 + k, sources[k - 1].startsWith("1:"), FyEnCode(url)));
		}
		return json.append("]").toString();
	}

	/** The encoding TVStation2.FyDeCode reads: a letter telling how many filler letters follow, each character moved up by one, one letter after. */
	private String FyEnCode(String url) {
		int fill = FRandom.nextInt(5);
		StringBuilder sb = new StringBuilder().append((char) ('a' + fill));
		for (int i = 0; i < fill; i++)
			sb.append((char) ('a' + FRandom.nextInt(26)));
		for (char c : url.toCharArray())
			sb.append((char) (c + 1));
		return sb.append((char) ('a' + FRandom.nextInt(26))).toString().replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * A Y4M stream of grey bands whose count is the station id, on neutral colour, for as long as it is read:
	 * its frames are sent at the rate its header gives, a slow one's at a third of that rate.
	 */
	private static void Stream(OutputStream out, String stream) throws IOException, InterruptedException {
		Matcher m = STREAM.matcher(stream);
		m.matches();
		int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2)), bands = Integer.parseInt(m.group(4)) + 1;
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/x-yuv4mpeg\r\nConnection: close\r\n\r\n"
				+ String.format("YUV4MPEG2 W%d H%d F%d:1 Ip A1:1 C420jpeg\n", w, h, FPS)).getBytes(StandardCharsets.US_ASCII));
		byte[] frame = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++)
			frame[i] = (byte) (((i % w) * bands / w) % 2 == 0 ? 40 : 200);
		for (int i = w * h; i < frame.length; i++)
			frame[i] = (byte) 128;
		long interval = (m.group(3) != null ? 3000 : 1000) / FPS, start = System.currentTimeMillis();
		for (long f = 0;; f++) {
			Thread.sleep(Math.max(0, start + f * interval - System.currentTimeMillis()));
			out.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
			out.write(frame);
			out.flush();
		}
	}

	/** The bytes of a multipart/form-data field, or null. */
	private static byte[] FormField(byte[] body, String type, String name) {
		int b = type.indexOf("boundary=");
		if (b < 0)
			return null;
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(b + 9).trim();
		int part = text.indexOf("name=\"" + name + "\"");
		int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
		int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
		return end < 0 ? null : text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private String HomePage() {
		StringBuilder list = new StringBuilder();
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < FStations.size(); i++) {
			String[] station = FStations.get(i);
			data.append(String.format("{\"ID\":%s,\"Name\":\"%s\",\"Icon\":\"%s\"},", station[0], station[1], station[2]));
			list.append(String.format("<li><a href=\"javascript:play(%d)\">%s</a></li>\n", i, station[1]));
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">\n"
				+ "<style>body{background:url(/bkg-win8.jpg);color:#fff} a{color:#fff}</style>\n<script>\n"
				+ "var stations = [" + data + "];\n"
				+ "function play(i) { fyjs.Play(JSON.stringify(stations[i])); }\n"
				+ "function show(id, text) { document.getElementById(id).textContent = text; }\n"
				+ "function ShowPlayStatus(s) { show('status', s); }\n"
				+ "function OnPlayingUrl(id) { show('source', '源 ' + id); }\n"
				+ "function PlayError() { show('source', '播放失败'); }\n"
				+ "function RecUA(dev, id, ok, ver) { show('record', '源 ' + id + (ok ? ' 可播放' : ' 不能播放')); }\n"
				+ "function OnSpeed(s) { show('speed', s); }\n"
				+ "function OnPlayingInfo(code) { show('info', '信息 ' + code); }\n"
				+ "</script></head>\n<body>\n<ul>\n" + list + "</ul>\n"
				+ "<p id=\"status\"></p><p id=\"source\"></p><p id=\"record\"></p><p id=\"speed\"></p><p id=\"info\"></p>\n"
				+ "</body></html>\n";
	}
}
