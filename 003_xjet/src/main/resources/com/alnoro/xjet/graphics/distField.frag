#version 120
// Distance-field text: the texture's alpha holds the distance, 0.5 on the glyph's edge.

uniform sampler2D tex;

void main() {
    float d = texture2D(tex, gl_TexCoord[0].st).a;
    float w = max(fwidth(d), 0.01);
    gl_FragColor = vec4(gl_Color.rgb, gl_Color.a * smoothstep(0.5 - w, 0.5 + w, d));
}
