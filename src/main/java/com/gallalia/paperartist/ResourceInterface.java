package com.gallalia.paperartist;

// The engine's requests for textures, shader programs and string textures
public interface ResourceInterface
{
	void requestTextureResourceData(String uri);
	void requestShaderProgramResourceData(String uri);
	void requestStringTextureResourceData(String uri, int height, int maxWidth);
}
