// Stand-in for the Everyplay SDK (video recording and sharing with sign-in, an outside service
// that no registry here serves). It keeps the recording and FaceCam state and calls the listener
// as the SDK would; it records no frames and writes no file.
package com.everyplay.Everyplay;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class Everyplay {
    private static Activity activity;
    private static IEveryplayListener listener;
    private static boolean recording;
    private static int maxRecordingMinutesLength;

    /**
     * Empty body, so the credentials are dropped, whereas the Everyplay SDK keeps them for sign-in
     * and sharing.
     */
    public static void configureEveryplay(String clientId, String clientSecret, String redirectUri) {
    }

    /** The listener hears onEveryplayReadyForRecording(1) from the main thread. */
    public static void initEveryplay(Activity activity, final IEveryplayListener listener) {
        Everyplay.activity = activity;
        Everyplay.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEveryplayReadyForRecording(1);
            }
        });
    }

    public static boolean isRecording() {
        return recording;
    }

    public static void startRecording() {
        recording = true;
        listener.onEveryplayRecordingStarted();
    }

    public static void stopRecording() {
        recording = false;
        listener.onEveryplayRecordingStopped();
    }

    public static void playLastRecording() {
        listener.onEveryplayShown();
    }

    /**
     * The limit is only stored and nothing here reads it, while the SDK uses it to cap how long a
     * recording runs.
     */
    public static void setMaxRecordingMinutesLength(int minutes) {
        maxRecordingMinutesLength = minutes;
    }

    public static class FaceCam {
        private static boolean sessionRunning;
        private static int previewPositionX, previewPositionY, previewSideWidth, previewBorderWidth;
        private static EveryplayFaceCamColor previewBorderColor;
        private static boolean monitorAudioLevels, audioOnly;
        private static EveryplayFaceCamPreviewOrigin previewOrigin;

        public static boolean isRecordingPermissionGranted() {
            return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        }

        /** Reports the app's RECORD_AUDIO permission: 1 granted, 0 not. */
        public static void requestRecordingPermission() {
            // No prompt is shown here, only the current grant is passed on, whereas the SDK asks
            // the user for the permission.
            listener.onEveryplayFaceCamRecordingPermission(isRecordingPermissionGranted() ? 1 : 0);
        }

        public static boolean isSessionRunning() {
            return sessionRunning;
        }

        public static void startSession() {
            sessionRunning = true;
            listener.onEveryplayFaceCamSessionStarted();
        }

        public static void setPreviewPositionX(int x) {
            previewPositionX = x;
        }

        public static void setPreviewPositionY(int y) {
            previewPositionY = y;
        }

        public static void setPreviewSideWidth(int width) {
            previewSideWidth = width;
        }

        public static void setPreviewBorderWidth(int width) {
            previewBorderWidth = width;
        }

        public static void setPreviewBorderColor(EveryplayFaceCamColor color) {
            previewBorderColor = color;
        }

        public static void setMonitorAudioLevels(boolean monitor) {
            monitorAudioLevels = monitor;
        }

        public static void setAudioOnly(boolean only) {
            audioOnly = only;
        }

        public static void setPreviewOrigin(EveryplayFaceCamPreviewOrigin origin) {
            previewOrigin = origin;
        }
    }
}
