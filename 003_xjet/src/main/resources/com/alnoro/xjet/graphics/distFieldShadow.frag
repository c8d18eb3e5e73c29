#version 120
// Distance-field text with a soft black shadow about 1.5 pixels below and right of the glyph.

uniform sampler2D tex;

void main() {
    vec2 uv = gl_TexCoord[0].st;
    float d = texture2D(tex, uv).a;
    float w = max(fwidth(d), 0.01);
    float glyph = smoothstep(0.5 - w, 0.5 + w, d);
    float s = texture2D(tex, uv - 1.5 * dFdx(uv) + 1.5 * dFdy(uv)).a;
    float shadow = smoothstep(0.5 - 4.0 * w, 0.5 + 4.0 * w, s) * 0.6;
    float a = glyph + shadow * (1.0 - glyph);
    vec3 rgb = a > 0.0 ? gl_Color.rgb * glyph / a : gl_Color.rgb;
    gl_FragColor = vec4(rgb, gl_Color.a * a);
}
