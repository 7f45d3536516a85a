package com.torsato.shared.sharing;

/** What is shared: a picture or a video (its file and MIME type) or the app, with a caption */
public class ShareItem
{
	public static final int TYPE_APP = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;

	private int mType;
	private String mCaption = "";
	private String mPath = null;
	private String mMimeType = null;

	public ShareItem(int type)
	{
		mType = type;
	}

	public ShareItem(int type, String path, String mimeType)
	{
		mType = type;
		mPath = path;
		mMimeType = mimeType;
	}

	public int getType()
	{
		return mType;
	}

	public String getCaption()
	{
		return mCaption;
	}

	public void setCaption(String caption)
	{
		mCaption = caption != null ? caption : "";
	}

	public String getPath()
	{
		return mPath;
	}

	public String getMimeType()
	{
		return mMimeType;
	}
}
