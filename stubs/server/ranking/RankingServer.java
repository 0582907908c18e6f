/*
 * Stand-in for the game's online ranking server, which can't be had. Plain Java SE, not part of the
 * game jar: it answers ServerConnection's binary request over HTTP on this machine's loopback and
 * keeps players, codes and best scores in memory while it runs.
 * Start: java stubs/server/ranking/RankingServer.java PORT
 */
package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RankingServer
{
	private final Map<String, String> codes = new LinkedHashMap<>();
	private final Map<String, Integer> bestScores = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException
	{
		RankingServer ranking = new RankingServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ranking::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		byte[] reply = answer(new DataInputStream(exchange.getRequestBody()));
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(reply);
		}
	}

	synchronized byte[] answer(DataInputStream in) throws IOException
	{
		in.readByte();
		in.readInt();
		in.readByte();
		in.readByte();
		in.readUTF(); // the name the phone has stored
		String name = in.readUTF();
		String code = in.readUTF();
		in.readInt(); // player id
		in.readInt(); // game id
		in.readInt();
		boolean login = in.readBoolean();
		int score = in.readInt();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (!login && codes.containsKey(name))
		{
			out.writeByte(-1);
			out.writeByte(0xFA);
			out.writeUTF("THE NAME " + name + " IS TAKEN.");
			return bytes.toByteArray();
		}
		if (login && !code.equals(codes.get(name)))
		{
			out.writeByte(-1);
			out.writeByte(-5);
			return bytes.toByteArray();
		}
		if (!login)
		{
			codes.put(name, code);
			bestScores.put(name, 0);
		}
		if (score > bestScores.get(name))
			bestScores.put(name, score);

		List<String> ranked = new ArrayList<>(bestScores.keySet());
		ranked.sort((a, b) -> bestScores.get(b) - bestScores.get(a));
		int own = ranked.indexOf(name);
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < Math.min(3, ranked.size()); i++)
			rows.add(i);
		if (own >= 3)
			rows.add(own);

		out.writeByte(11);
		out.writeUTF(name);
		out.writeUTF(name);
		out.writeByte(rows.size());
		for (int row : rows)
		{
			out.writeInt(row + 1);
			out.writeByte(row == own ? 1 : 0);
			out.writeUTF(ranked.get(row));
			out.writeInt(bestScores.get(ranked.get(row)));
		}
		return bytes.toByteArray();
	}
}
