// Stand-in for the Everyplay SDK's FaceCam colour (not served by any registry here).
package com.everyplay.Everyplay;

public class EveryplayFaceCamColor {
    public final float r, g, b, a;

    public EveryplayFaceCamColor(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
