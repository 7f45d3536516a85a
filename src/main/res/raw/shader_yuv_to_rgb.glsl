precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoord;
void main()
{
	vec3 yuv = texture2D(uTexture, vTexCoord).rgb - vec3(0.0625, 0.5, 0.5);
	gl_FragColor = vec4(mat3(1.164, 1.164, 1.164, 0.0, -0.392, 2.017, 1.596, -0.813, 0.0) * yuv, 1.0);
}
