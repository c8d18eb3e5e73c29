// Stand-in for the simulator bridge's JXPLMDrawInfo: where an object instance is drawn. The project
// uses only the type, so the stand-in has no members.
package com.alnoro.jxplm.scenery;

public class JXPLMDrawInfo {
}
