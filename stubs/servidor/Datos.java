// Part of the stand-in Twitter server (see ServidorTwitter): its in-memory state and the JSON it sends.
package servidor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Users, follows, statuses and access tokens, loaded from a seed file; not thread-safe by itself. */
class Datos {
	record Usuario(long id, String alias, String nombre, String descripcion) {}

	/** JSON that goes into other JSON as it is. */
	record Crudo(String json) {
		@Override
		public String toString() { return json; }
	}

	private static final Pattern ESCAPADOS = Pattern.compile("[\\x00-\\x1f\"\\\\]");
	private static final DateTimeFormatter FECHA =
			DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);

	final Map<String, Usuario> usuarios = new HashMap<>(); // by lower-case screen name
	final TreeMap<Long, Tuit> tuits = new TreeMap<>();
	final Set<String> seguimientos = new HashSet<>(); // "A>B": user id A follows user id B
	final Set<String> tokens = new HashSet<>(); // valid access tokens
	final long inicio = System.currentTimeMillis();
	String base; // the server's address, for image URLs
	Usuario cuenta;

	Datos(InputStream semilla) throws IOException {
		for (String linea : new String(semilla.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
			String[] orden = linea.strip().split("\\s+", 2);
			if (orden.length < 2 || orden[0].startsWith("#")) continue;
			String[] c = orden[1].split("\\|", orden[0].equals("usuario") ? 4 : 3);
			switch (orden[0]) {
				case "usuario" -> usuarios.put(c[1].toLowerCase(Locale.ROOT), new Usuario(Long.parseLong(c[0]), c[1], c[2], c[3]));
				case "cuenta" -> cuenta = usuario(c[0]);
				case "sigue" -> sigue(c.length == 1 ? cuenta : usuario(c[0]), usuario(c[c.length - 1]), true);
				case "tuit" -> publica(Long.parseLong(c[0]), usuario(c[1]), c[2], null);
				case "foto" -> tuits.get(Long.parseLong(c[0])).foto = true;
				case "retuit" -> retuitea(Long.parseLong(c[0]), usuario(c[1]), tuits.get(Long.parseLong(c[2])));
				case "token" -> tokens.add(c[0]);
			}
		}
		int n = tuits.size(); // seed statuses: ten minutes apart, the newest ten minutes ago
		for (Tuit t : tuits.values()) t.fecha = inicio - 600_000L * n--;
	}

	Usuario usuario(String alias) { return alias == null ? null : usuarios.get(alias.toLowerCase(Locale.ROOT)); }

	Usuario usuario(long id) { return usuarios.values().stream().filter(u -> u.id() == id).findFirst().orElse(null); }

	boolean sigue(Usuario quien, Usuario a) { return seguimientos.contains(quien.id() + ">" + a.id()); }

	void sigue(Usuario quien, Usuario a, boolean si) {
		if (si) seguimientos.add(quien.id() + ">" + a.id());
		else seguimientos.remove(quien.id() + ">" + a.id());
	}

	long siguienteId() { return tuits.isEmpty() ? 1 : tuits.lastKey() + 1; }

	Tuit publica(long id, Usuario autor, String texto, Tuit respondido) {
		Tuit t = new Tuit(id, autor, texto, respondido, null);
		tuits.put(id, t);
		return t;
	}

	/** Retweeting a retweet retweets its original, as Twitter does. */
	Tuit retuitea(long id, Usuario autor, Tuit retuiteado) {
		Tuit original = retuiteado.original != null ? retuiteado.original : retuiteado;
		original.retuits++;
		Tuit t = new Tuit(id, autor, "RT @" + original.autor.alias() + ": " + original.texto, null, original);
		tuits.put(id, t);
		return t;
	}

	/** Newest first, filtered, at most cuantos. */
	List<Tuit> recientes(Predicate<Tuit> filtro, int cuantos) {
		return tuits.descendingMap().values().stream().filter(filtro).limit(Math.max(cuantos, 0)).toList();
	}

	// ---- JSON as twitter4j 4.0.7 parses it

	Crudo json(Usuario u) {
		boolean seguido = sigue(cuenta, u);
		String imagen = base + "/img/" + u.alias() + "_normal.png";
		// follow_request_sent repeats following here; Twitter sets it only while a follow request
		// to a protected account is pending.
		return obj("id", u.id(), "id_str", String.valueOf(u.id()), "name", u.nombre(), "screen_name", u.alias(),
				"description", u.descripcion(), "created_at", FECHA.format(Instant.ofEpochMilli(inicio - 365 * 86_400_000L)),
				"followers_count", usuarios.values().stream().filter(o -> sigue(o, u)).count(),
				"friends_count", usuarios.values().stream().filter(o -> sigue(u, o)).count(),
				"statuses_count", tuits.values().stream().filter(t -> t.autor == u).count(),
				"favourites_count", u == cuenta ? tuits.values().stream().filter(t -> t.favorito).count() : 0,
				"profile_image_url", imagen, "profile_image_url_https", imagen,
				"following", seguido, "follow_request_sent", seguido);
	}

	Crudo json(Tuit t) {
		Tuit f = t.original != null ? t.original : t; // a retweet shows its original's picture and counts
		Tuit r = t.respondido;
		String url = base + "/media/" + f.id + ".png";
		int fin = t.texto.codePointCount(0, t.texto.length()); // the picture's entity: zero-length, at the end of the text
		Crudo tamano = obj("w", 640, "h", 360, "resize", "fit");
		// The media entity has no t.co link: url is the image's own address and its indices cover
		// no text, unlike Twitter's.
		Crudo medios = !f.foto ? null : new Crudo("[" + obj("id", f.id, "id_str", String.valueOf(f.id),
				"indices", new Crudo("[" + fin + "," + fin + "]"), "type", "photo", "media_url", url, "media_url_https", url,
				"url", url, "expanded_url", url, "display_url", url.substring("http://".length()),
				"sizes", obj("small", tamano, "medium", tamano, "large", tamano)) + "]");
		return obj("created_at", FECHA.format(Instant.ofEpochMilli(t.fecha)), "id", t.id, "id_str", String.valueOf(t.id),
				"text", html(t.texto), "in_reply_to_status_id", r == null ? null : r.id,
				"in_reply_to_user_id", r == null ? null : r.autor.id(),
				"in_reply_to_screen_name", r == null ? null : r.autor.alias(),
				"user", json(t.autor), "retweeted_status", t.original == null ? null : json(t.original),
				"retweet_count", f.retuits, "favorite_count", f.favoritos, "favorited", f.favorito,
				"retweeted", tuits.values().stream().anyMatch(o -> o.original == f && o.autor == cuenta),
				"entities", obj("media", medios), "extended_entities", medios == null ? null : obj("media", medios));
	}

	Crudo json(List<Tuit> lista) {
		return new Crudo(lista.stream().map(t -> json(t).json()).collect(Collectors.joining(",", "[", "]")));
	}

	/** {"k1":v1,...} from name/value pairs: strings are quoted, anything else (numbers, booleans, null, Crudo) goes as is. */
	static Crudo obj(Object... pares) {
		StringJoiner j = new StringJoiner(",", "{", "}");
		for (int i = 0; i < pares.length; i += 2) {
			Object v = pares[i + 1];
			j.add(cadena((String) pares[i]) + ":" + (v instanceof String s ? cadena(s) : String.valueOf(v)));
		}
		return new Crudo(j.toString());
	}

	/** A JSON string: quotes, backslashes and control characters go as \\u00XX. */
	static String cadena(String s) {
		return "\"" + ESCAPADOS.matcher(s).replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0))) + "\"";
	}

	/** Escapes as Twitter does in status text (twitter4j undoes it); also fit for HTML. */
	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
