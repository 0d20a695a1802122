// Part of the stand-in Twitter server (see ServidorTwitter): one status, readable by the tests.
package servidor;

/** A status held by {@link ServidorTwitter}. Tests read it through the getters; the server changes it. */
public class Tuit {
	final long id;
	final Datos.Usuario autor;
	final String texto;
	final Tuit respondido; // the status this one answers, or null
	final Tuit original;   // the retweeted status, or null
	long fecha = System.currentTimeMillis();
	int favoritos, retuits;
	boolean foto, favorito; // favorito: the account has favorited it

	Tuit(long id, Datos.Usuario autor, String texto, Tuit respondido, Tuit original) {
		this.id = id;
		this.autor = autor;
		this.texto = texto;
		this.respondido = respondido;
		this.original = original;
	}

	public String getTexto() { return texto; }
	public String getAutor() { return autor.alias(); }
	public long getRespuestaA() { return respondido == null ? -1 : respondido.id; }
	public long getOriginal() { return original == null ? -1 : original.id; }
	public int getFavoritos() { return favoritos; }
	public int getRetuits() { return retuits; }
}
