#version 120
// Distance-field text: passes the batched vertex, colour and texture coordinate through.

void main() {
    gl_Position = ftransform();
    gl_FrontColor = gl_Color;
    gl_TexCoord[0] = gl_MultiTexCoord0;
}
