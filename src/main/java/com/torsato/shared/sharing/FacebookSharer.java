package com.torsato.shared.sharing;

/** Hands the item to the installed Facebook app */
public class FacebookSharer extends SendSharer
{
	public String getName()
	{
		return "Facebook";
	}

	public int getIcon()
	{
		return R.drawable.icon_facebook;
	}

	public String getAppPackage()
	{
		return ".facebook.";
	}
}
