/*
 * Holds one tweet bound for the watch as plain strings. The constructor sets only the name, alias
 * and text; every other field stays null until its setter runs, which EnviaSearch does for each
 * tweet before building the XML from the getters. All counts and ids are kept as decimal text, and
 * the class is Serializable so instances can go through Java serialization.
 */
package com.renrelio.twipster;

import java.io.Serializable;

//Clase para crear los mensajes que se enviaran al reloj
public class Mensaje implements Serializable {

	String nombre;
	String alias;
	String texto;	
	/**
	 * EnviaSearch fills this with encoded image text, either read from the avatar cache table or
	 * produced by BitMapToString, rather than with a link.
	 */
	String aliasImageUrl;
	String numFav;
	String numRT;
	/**
	 * Holds "NO" when the tweet has no media; otherwise it holds the URL of the first media
	 * entity.
	 */
	String picture;
	String idStatus;
	/**
	 * Both this and isFollow hold "SI" or "NO" rather than booleans, and usuarioRT is "NO" for a
	 * tweet that is not a retweet.
	 */
	String isRT;
	String usuarioRT;
	
	/**
	 * These describe the tweet's author, or the original author when the tweet is a retweet.
	 */
	String numTweets;
	String numFollow;
	String numFollowers;
	String descri;
	String isFollow;
	String idUser;

	
	public Mensaje(String nombre, String alias, String texto){
		this.nombre=nombre;
		this.alias=alias;
		this.texto=texto;				
	}




	public String getNombre() {
		return nombre;
	}




	public void setNombre(String nombre) {
		this.nombre = nombre;
	}




	public String getAlias() {
		return alias;
	}




	public void setAlias(String alias) {
		this.alias = alias;
	}




	public String getTexto() {
		return texto;
	}




	public void setTexto(String texto) {
		this.texto = texto;
	}




	public String getAliasImageUrl() {
		return aliasImageUrl;
	}




	public void setAliasImageUrl(String aliasImageUrl) {
		this.aliasImageUrl = aliasImageUrl;
	}




	public String getNumFav() {
		return numFav;
	}




	public void setNumFav(String numFav) {
		this.numFav = numFav;
	}




	public String getNumRT() {
		return numRT;
	}




	public void setNumRT(String numRT) {
		this.numRT = numRT;
	}




	public String getPicture() {
		return picture;
	}




	public void setPicture(String picture) {
		this.picture = picture;
	}




	public String getIdStatus() {
		return idStatus;
	}




	public void setIdStatus(String idStatus) {
		this.idStatus = idStatus;
	}




	public String getIsRT() {
		return isRT;
	}




	public void setIsRT(String isRT) {
		this.isRT = isRT;
	}




	public String getUsuarioRT() {
		return usuarioRT;
	}




	public void setUsuarioRT(String usuarioRT) {
		this.usuarioRT = usuarioRT;
	}




	public String getNumTweets() {
		return numTweets;
	}




	public void setNumTweets(String numTweets) {
		this.numTweets = numTweets;
	}




	public String getNumFollow() {
		return numFollow;
	}




	public void setNumFollow(String numFollow) {
		this.numFollow = numFollow;
	}




	public String getNumFollowers() {
		return numFollowers;
	}




	public void setNumFollowers(String numFollowers) {
		this.numFollowers = numFollowers;
	}




	public String getDescri() {
		return descri;
	}




	public void setDescri(String descri) {
		this.descri = descri;
	}




	public String getIsFollow() {
		return isFollow;
	}




	public void setIsFollow(String isFollow) {
		this.isFollow = isFollow;
	}




	public String getIdUser() {
		return idUser;
	}




	public void setIdUser(String idUser) {
		this.idUser = idUser;
	}
	
	

	
}
