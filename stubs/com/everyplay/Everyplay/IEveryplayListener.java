// Stand-in for the Everyplay SDK's listener (not served by any registry here): the callbacks that
// EveryplayRecordActivity implements.
package com.everyplay.Everyplay;

public interface IEveryplayListener {
    void onEveryplayShown();

    void onEveryplayHidden();

    void onEveryplayReadyForRecording(int enabled);

    void onEveryplayRecordingStarted();

    void onEveryplayRecordingStopped();

    void onEveryplayFaceCamSessionStarted();

    void onEveryplayFaceCamRecordingPermission(int granted);

    void onEveryplayFaceCamSessionStopped();

    void onEveryplayUploadDidStart(int videoNumber);

    void onEveryplayUploadDidProgress(int videoNumber, double progress);

    void onEveryplayUploadDidComplete(int videoNumber);

    void onEveryplayThumbnailReadyAtTextureId(int textureId, int portraitMode);

    void onEveryplayAccountDidChange();
}
