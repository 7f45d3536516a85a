precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoord;
void main()
{
	gl_FragColor = vec4(1.0, 1.0, 1.0, texture2D(uTexture, vTexCoord).r);
}
