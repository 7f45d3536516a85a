package com.gallalia.paperartist;

// The engine's calls to import, save and share pictures
public interface ImportExportInterface
{
	void requestImport(int importService);
	boolean isImportServiceSupported(int importService);
	boolean isShareServiceSupported(int shareService);
	void requestShare(int shareService);
	void requestSave(boolean isTemporarySave);
}
