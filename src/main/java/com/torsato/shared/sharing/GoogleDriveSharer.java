package com.torsato.shared.sharing;

/** Hands the item to the installed Google Drive app */
public class GoogleDriveSharer extends SendSharer
{
	public String getName()
	{
		return "Google Drive";
	}

	public int getIcon()
	{
		return R.drawable.icon_google_drive;
	}

	public String getAppPackage()
	{
		return ".apps.docs";
	}
}
