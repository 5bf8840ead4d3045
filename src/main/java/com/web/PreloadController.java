package com.web;

public class PreloadController {
	public static String LOCAL_PATH = "";
}
