package com.baidu.recognize;

public class DemoException extends Exception {
	public DemoException(String message) {
		super(message);
	}
}
