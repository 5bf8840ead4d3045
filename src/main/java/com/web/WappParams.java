package com.web;

public class WappParams {
	public int mType;
	public String mTitle;
	public String mUrl;

	private WappParams(Builder builder) {
		mType = builder.type;
		mTitle = builder.title;
		mUrl = builder.url;
	}

	public static class Builder {
		int type;
		String title = "";
		String url = "";

		public Builder setType(int type) {
			this.type = type;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		public WappParams build() {
			return new WappParams(this);
		}
	}
}
