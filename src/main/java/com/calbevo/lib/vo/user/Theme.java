/*
 * Describes a visual theme whose identity is its name alone. It holds a name, a set of string
 * fields, an overlay and an image border color, plus header colors that start at fixed defaults.
 * equals compares only names, and clone copies only the name. writeXML emits a title element with
 * empty text whatever the fields hold.
 */
package com.calbevo.lib.vo.user;

import android.graphics.Color;

import com.calbevo.lib.interfaces.XmlGenerator;

import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

public class Theme implements XmlGenerator, Serializable {

	protected String name;
	protected String tlc;
	protected String top;
	protected String trc;
	protected String rht;
	protected String brc;
	protected String bot;
	protected String blc;
	protected String lft;
	protected String cen;
	protected String overlay;	
	protected int img_border_color;

	/**
	 * The subject, source user, to-user and label colors start as Color.WHITE until their setters
	 * replace them.
	 */
	private int header_subject_color = Color.WHITE;
	private int header_src_user_color = Color.WHITE;
	private int header_to_user_color = Color.WHITE;
	private int header_label_color =Color.WHITE;
	private int header_background_color = 0x666666;
	
	public Theme() {}
	public Theme(String background) {
		this.name = background;
	}
	/**
	 * The only way to set the overlay and the border color, since neither has a setter; the other
	 * constructors leave them null and 0.
	 */
	public Theme(String title, String tlc, String top, String trc, String rht,
			String brc, String bot, String blc, String lft, String cen, String overlay, int imgBorderColor) {
		this.name = title;
		this.tlc = tlc;
		this.top = top;
		this.trc = trc;
		this.rht = rht;
		this.brc = brc;
		this.bot = bot;
		this.blc = blc;
		this.lft = lft;
		this.cen = cen;
		this.overlay = overlay;
		this.img_border_color = imgBorderColor;
	}
	
	/**
	 * Builds a new Theme from the name only, so the copy has null string fields, border color 0
	 * and default header colors, even if this one was built with the full constructor.
	 */
	@Override
	public Theme clone() {
		Theme b = new Theme(this.name);
		return b;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String bg) {
		this.name = bg;
	}
	public String getBlc() {
		return blc;
	}
	public void setBlc(String blc) {
		this.blc = blc;
	}
	public String getBot() {
		return bot;
	}
	public void setBot(String bot) {
		this.bot = bot;
	}
	public String getBrc() {
		return brc;
	}
	public void setBrc(String brc) {
		this.brc = brc;
	}
	public String getCen() {
		return cen;
	}
	public void setCen(String cen) {
		this.cen = cen;
	}
	public String getLft() {
		return lft;
	}
	public void setLft(String lft) {
		this.lft = lft;
	}
	public String getTlc() {
		return tlc;
	}
	public void setTlc(String tlc) {
		this.tlc = tlc;
	}
	public String getTop() {
		return top;
	}
	public void setTop(String top) {
		this.top = top;
	}
	public String getTrc() {
		return trc;
	}
	public void setTrc(String trc) {
		this.trc = trc;
	}
	public String getRht() {
		return rht;
	}
	public void setRht(String rht) {
		this.rht = rht;
	}
	/**
	 * Themes are equal when their names are the same reference, which covers both names being
	 * null, or equal strings. A Theme with a null name never equals one that has a name.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Theme) {
			Theme theme = (Theme)obj;
			return theme.getName()==this.name || (this.name!=null && this.name.equals(theme.getName()));
		}
		return false;
	}
	public String getHeaderOverlay() {
		return overlay;
	}
	public int getImageBorderColor() {
		return img_border_color;
	}
	public void setHeader_subject_color(int header_subject_color) {
		this.header_subject_color = header_subject_color;
	}
	public int getHeader_subject_color() {
		return header_subject_color;
	}
	public void setHeader_src_user_color(int header_src_user_color) {
		this.header_src_user_color = header_src_user_color;
	}
	public int getHeader_src_user_color() {
		return header_src_user_color;
	}
	public void setHeader_to_user_color(int header_to_user_color) {
		this.header_to_user_color = header_to_user_color;
	}
	public int getHeader_to_user_color() {
		return header_to_user_color;
	}
	public void setHeader_label_color(int header_label_color) {
		this.header_label_color = header_label_color;
	}
	public int getHeader_label_color() {
		return header_label_color;
	}
	public void setHeaderBackgroudColor(int color) {
		this.header_background_color = color;
	}
	public int getHeaderBackgroudColor() {
		return header_background_color;
	}
	/**
	 * Throws NullPointerException for a null serializer and wraps any exception from the
	 * serializer in a RuntimeException. The element is written with an empty namespace and empty
	 * text.
	 */
	@Override
	public void writeXML(XmlSerializer serializer) {
		if(serializer==null) throw new NullPointerException("Null XmlSerializer object");
		try {
			serializer.startTag("", "title");
			serializer.text("");
			serializer.endTag("", "title");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
