// Stand-in for the Twitter REST API 1.1 and its OAuth 1.0a sign-in service, used only by the tests and
// the start programs (never by the app): an in-memory HTTP server on 127.0.0.1 that twitter4j 4.0.7 talks to.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import javax.imageio.ImageIO;

/** Serves the seed file's users and statuses (format in semilla.txt), every answer computed from the state. */
public class ServidorTwitter {
	private static final Pattern OAUTH = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"");
	private static final Pattern RETUIT = Pattern.compile("POST /statuses/retweet/(\\d+)\\.json");
	private static final Pattern PERFIL = Pattern.compile("/img/(\\w+)_(mini|normal)\\.png");
	private static final Pattern MEDIO = Pattern.compile("/media/(\\d{1,18})\\.png");

	private record Respuesta(int codigo, String tipo, byte[] cuerpo, String destino) {
		static Respuesta texto(int codigo, String tipo, Object texto) {
			return new Respuesta(codigo, tipo + ";charset=UTF-8", texto.toString().getBytes(StandardCharsets.UTF_8), null);
		}

		static Respuesta json(Object json) { return texto(200, "application/json", json); }

		static Respuesta error(int codigo, int codigoTwitter, String mensaje) {
			return texto(codigo, "application/json", "{\"errors\":[" + Datos.obj("code", codigoTwitter, "message", mensaje) + "]}");
		}
	}

	private static final Respuesta NO_EXISTE = Respuesta.error(404, 34, "Sorry, that page does not exist.");

	private final HttpServer http;
	private final Datos datos;
	private final Map<String, String> retornos = new HashMap<>(); // request token -> callback URL
	private final Map<String, String> verificadores = new HashMap<>(); // request token -> verifier, once accepted

	/** Listens on 127.0.0.1 at that port, or at a free one with 0. */
	public ServidorTwitter(InputStream semilla, int puerto) throws IOException {
		datos = new Datos(semilla);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		datos.base = getBase();
		http.createContext("/", this::atiende);
		http.start();
	}

	public static ServidorTwitter arranca(Path semilla, int puerto) throws IOException {
		try (InputStream entrada = Files.newInputStream(semilla)) {
			return new ServidorTwitter(entrada, puerto);
		}
	}

	public int getPuerto() { return http.getAddress().getPort(); }

	/** e.g. http://127.0.0.1:40123 (no trailing slash). */
	public String getBase() { return "http://127.0.0.1:" + getPuerto(); }

	public void para() { http.stop(0); }

	/** Points twitter4j here: every ConfigurationBuilder made afterwards reads these system properties. */
	public void ponPropiedades() {
		System.setProperty("twitter4j.restBaseURL", getBase() + "/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", getBase() + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", getBase() + "/oauth/access_token");
		System.setProperty("twitter4j.oauth.authorizationURL", getBase() + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", getBase() + "/oauth/authenticate");
	}

	// ---- Read access for the tests

	public synchronized long idDe(String alias) { return datos.usuario(alias).id(); }

	/** Whether the account follows that user. */
	public synchronized boolean sigue(String alias) { return datos.sigue(datos.cuenta, datos.usuario(alias)); }

	/** The status, or null. */
	public synchronized Tuit tuit(long id) { return datos.tuits.get(id); }

	/** The newest status of all. */
	public synchronized Tuit ultimoTuit() { return datos.tuits.lastEntry().getValue(); }

	// ---- HTTP

	private void atiende(HttpExchange intercambio) throws IOException {
		try (intercambio) {
			Respuesta r;
			try {
				Map<String, String> p = new HashMap<>(); // the query, the form body and the Authorization header's oauth_* values
				formulario(intercambio.getRequestURI().getRawQuery(), p);
				formulario(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
				Matcher m = OAUTH.matcher(Objects.toString(intercambio.getRequestHeaders().getFirst("Authorization"), ""));
				while (m.find()) p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
				r = responde(intercambio.getRequestMethod() + " " + intercambio.getRequestURI().getPath(), p);
			} catch (RuntimeException e) {
				r = Respuesta.error(500, 131, "Internal error: " + e);
			}
			if (r.destino() != null) intercambio.getResponseHeaders().set("Location", r.destino());
			intercambio.getResponseHeaders().set("Content-Type", r.tipo());
			intercambio.sendResponseHeaders(r.codigo(), r.cuerpo().length == 0 ? -1 : r.cuerpo().length);
			intercambio.getResponseBody().write(r.cuerpo());
		}
	}

	private synchronized Respuesta responde(String orden, Map<String, String> p) throws IOException {
		String ruta = orden.substring(orden.indexOf(' ') + 1);
		Matcher perfil = PERFIL.matcher(ruta), medio = MEDIO.matcher(ruta);
		Datos.Usuario autor = perfil.matches() ? datos.usuario(perfil.group(1)) : null;
		Tuit foto = medio.matches() ? datos.tuits.get(Long.valueOf(medio.group(1))) : null;
		if (autor != null) {
			int lado = perfil.group(2).equals("mini") ? 24 : 48;
			return png(lado, lado, autor.id());
		}
		if (foto != null && foto.foto) return png(640, 360, foto.id);
		if (ruta.startsWith("/oauth/")) return identifica(orden, p);
		if (!ruta.startsWith("/1.1/")) return NO_EXISTE;
		if (!datos.tokens.contains(p.get("oauth_token"))) return Respuesta.error(401, 89, "Invalid or expired token.");
		return api(orden.replace(" /1.1/", " /"), p);
	}

	// ---- OAuth 1.0a sign-in through the callback URL (signatures are not checked)

	private Respuesta identifica(String orden, Map<String, String> p) {
		String token = p.get("oauth_token"), retorno = retornos.get(token);
		return switch (orden) {
			case "POST /oauth/request_token" -> {
				String nuevo = "rt" + aleatorio();
				retornos.put(nuevo, p.get("oauth_callback"));
				yield Respuesta.texto(200, "text/plain",
						"oauth_token=" + nuevo + "&oauth_token_secret=" + aleatorio() + "&oauth_callback_confirmed=true");
			}
			case "POST /oauth/access_token" -> {
				if (!verificadores.remove(token, p.get("oauth_verifier"))) {
					yield Respuesta.texto(401, "text/plain", "Invalid request token or verifier.");
				}
				String acceso = datos.cuenta.id() + "-" + aleatorio();
				datos.tokens.add(acceso);
				yield Respuesta.texto(200, "text/plain", "oauth_token=" + acceso + "&oauth_token_secret=" + aleatorio()
						+ "&user_id=" + datos.cuenta.id() + "&screen_name=" + codifica(datos.cuenta.alias()));
			}
			case "GET /oauth/authorize", "POST /oauth/authorize" -> {
				if (retorno == null) yield Respuesta.texto(401, "text/plain", "Unknown request token.");
				if (orden.startsWith("GET")) yield Respuesta.texto(200, "text/html", pagina(token));
				retornos.remove(token); // the user's answer: back to the callback URL
				String verificador = aleatorio(), consulta = "denied=" + codifica(token);
				if ("aceptar".equals(p.get("accion"))) {
					verificadores.put(token, verificador);
					consulta = "oauth_token=" + codifica(token) + "&oauth_verifier=" + verificador;
				}
				yield new Respuesta(302, "text/plain", new byte[0], retorno + (retorno.contains("?") ? "&" : "?") + consulta);
			}
			default -> NO_EXISTE;
		};
	}

	private String pagina(String token) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Autorizar aplicaci&oacute;n</title></head><body>\n"
				+ "<p>&iquest;Dejar que la aplicaci&oacute;n use la cuenta de <b>" + Datos.html(datos.cuenta.nombre()) + "</b> (@"
				+ Datos.html(datos.cuenta.alias()) + ")?</p>\n<form method=\"post\" action=\"/oauth/authorize\">\n"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + Datos.html(token) + "\">\n"
				+ "<button type=\"submit\" name=\"accion\" value=\"aceptar\">Autorizar</button>\n"
				+ "<button type=\"submit\" name=\"accion\" value=\"denegar\">Cancelar</button>\n</form></body></html>\n";
	}

	// ---- REST API 1.1

	private Respuesta api(String orden, Map<String, String> p) {
		Datos.Usuario cuenta = datos.cuenta;
		String q = p.getOrDefault("q", "");
		// count is taken as given, with no upper limit, where Twitter caps it at 200 for timelines
		// and 100 for search.
		int cuantos = Integer.parseInt(p.getOrDefault("count", orden.contains("/search/") ? "15" : "20"));
		Matcher retuit = RETUIT.matcher(orden);
		return switch (orden) {
			case "GET /account/verify_credentials.json" -> Respuesta.json(datos.json(cuenta));
			case "GET /statuses/home_timeline.json" ->
					Respuesta.json(datos.json(datos.recientes(t -> t.autor == cuenta || datos.sigue(cuenta, t.autor), cuantos)));
			// Unlike Twitter, which lists the statuses that mention the account's user, this takes
			// any status whose text holds "@" plus the alias in any letter case.
			case "GET /statuses/mentions_timeline.json" ->
					Respuesta.json(datos.json(datos.recientes(t -> contiene(t.texto, "@" + cuenta.alias()), cuantos)));
			// The whole query is matched as one case-insensitive substring; Twitter's search
			// operators and word matching do not apply here.
			case "GET /search/tweets.json" -> {
				List<Tuit> tuits = datos.recientes(t -> contiene(t.texto, q), cuantos);
				yield Respuesta.json(Datos.obj("statuses", datos.json(tuits), "search_metadata", Datos.obj("query", codifica(q),
						"count", tuits.size(), "max_id", tuits.isEmpty() ? 0 : tuits.get(0).id, "since_id", 0)));
			}
			// No length or duplicate check: Twitter refuses an over-long or repeated status with
			// an error, while this server publishes it.
			case "POST /statuses/update.json" -> {
				Function<Tuit, Respuesta> publica = respondido ->
						Respuesta.json(datos.json(datos.publica(datos.siguienteId(), cuenta, p.get("status"), respondido)));
				String respondido = p.get("in_reply_to_status_id");
				yield respondido == null ? publica.apply(null) : conTuit(respondido, publica);
			}
			// Favoriting a status twice succeeds again here, where Twitter answers with error 139.
			case "POST /favorites/create.json" -> conTuit(p.get("id"), t -> {
				Tuit original = t.original != null ? t.original : t; // favoriting a retweet favorites its original
				if (!original.favorito) original.favoritos++;
				original.favorito = true;
				return Respuesta.json(datos.json(t));
			});
			case "POST /friendships/create.json", "POST /friendships/destroy.json" -> {
				String id = p.get("user_id"); // or screen_name
				Datos.Usuario u = id != null ? datos.usuario(Long.parseLong(id)) : datos.usuario(p.get("screen_name"));
				if (u == null) yield Respuesta.error(404, 50, "User not found.");
				datos.sigue(cuenta, u, orden.contains("create"));
				yield Respuesta.json(datos.json(u));
			}
			// Retweeting the same status twice makes a second retweet here; Twitter refuses it
			// with error 327.
			default -> retuit.matches()
					? conTuit(retuit.group(1), t -> Respuesta.json(datos.json(datos.retuitea(datos.siguienteId(), cuenta, t))))
					: NO_EXISTE;
		};
	}

	private Respuesta conTuit(String id, Function<Tuit, Respuesta> accion) {
		Tuit t = id == null || !id.matches("\\d{1,18}") ? null : datos.tuits.get(Long.valueOf(id));
		return t == null ? Respuesta.error(404, 144, "No status found with that ID.") : accion.apply(t);
	}

	/** A solid-colour PNG, the colour derived from the user's or status's id. */
	private static Respuesta png(int ancho, int alto, long id) throws IOException {
		int[] pixeles = new int[ancho * alto];
		Arrays.fill(pixeles, (int) ((id * 2654435761L) >>> 8) & 0xFFFFFF);
		BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
		imagen.setRGB(0, 0, ancho, alto, pixeles, 0, ancho);
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		ImageIO.write(imagen, "png", salida);
		return new Respuesta(200, "image/png", salida.toByteArray(), null);
	}

	// ---- Small helpers

	private static void formulario(String texto, Map<String, String> p) {
		for (String par : texto == null || texto.isEmpty() ? new String[0] : texto.split("&")) {
			String[] partes = par.split("=", 2);
			p.put(URLDecoder.decode(partes[0], StandardCharsets.UTF_8),
					partes.length < 2 ? "" : URLDecoder.decode(partes[1], StandardCharsets.UTF_8));
		}
	}

	private static boolean contiene(String texto, String buscado) {
		return texto.toLowerCase(Locale.ROOT).contains(buscado.toLowerCase(Locale.ROOT));
	}

	private static String aleatorio() { return UUID.randomUUID().toString().replace("-", ""); }
	private static String codifica(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
