// Stand-in for the Everyplay SDK's FaceCam preview corner (not served by any registry here).
package com.everyplay.Everyplay;

public enum EveryplayFaceCamPreviewOrigin {
    BOTTOM_RIGHT
}
