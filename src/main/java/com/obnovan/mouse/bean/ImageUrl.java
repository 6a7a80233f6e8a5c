/*
 * Result holder with a status code, one URL, a message and URL array.
 */
package com.obnovan.mouse.bean;

public class ImageUrl {
	public int result;
	public String url;
	public String message;
	public String[] urls;
}
