// Stand-in for the Renren SDK (com.renren): the sign-in/sharing service is not available here.
package com.renren.api.connect.android.feed;

public class FeedPublishRequestParam
{
	private final String name;
	private final String description;
	private final String url;
	private final String imageUrl;
	private final String caption;
	private final String actionName;
	private final String actionLink;
	private final String message;

	public FeedPublishRequestParam(String name, String description, String url, String imageUrl, String caption, String actionName, String actionLink, String message)
	{
		this.name = name;
		this.description = description;
		this.url = url;
		this.imageUrl = imageUrl;
		this.caption = caption;
		this.actionName = actionName;
		this.actionLink = actionLink;
		this.message = message;
	}

	@Override
	public String toString()
	{
		return "feed{name=" + name + ", description=" + description + ", url=" + url + ", imageUrl=" + imageUrl
				+ ", caption=" + caption + ", action=" + actionName + " " + actionLink + ", message=" + message + "}";
	}
}
