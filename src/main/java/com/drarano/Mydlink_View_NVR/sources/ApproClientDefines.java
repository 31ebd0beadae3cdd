/*
 * Holds enum types shared by the client sources: error kinds, recording modes, media types and
 * play states.
 */
package com.drarano.Mydlink_View_NVR.sources;

public class ApproClientDefines {
    public enum ApproLHttpClientError {
        EOORO_AUTH,
        ERROR_TIMEOUT,
        ERROR_NETWORKLOSS,
        ERROR_UNKNOWN
    }
    public enum ApproDeviceRecordingMode{
        RM_Off,
        RM_Always,
        RM_Schedule,
        RM_Motion
    }
    public enum ApproMediaType{
        _A_VIDEO,
        _A_AUDIO
    }

    /**
     * Values the live client passes as the last argument of its listener's mediaPlayRequestStatus.
     */
    public enum ApproMediaPlayStatus{
        Status_Live_Success_And_Start,
        Status_Live_Start_Failed_By_Connection_Error,
        Status_Live_Get_ID_Failed,
        Status_Playback_Success_And_Start,
        Status_Playback_Start_Failed_By_Connection_Error,
        Status_Playback_Get_ID_Failed,
        Status_Playback_No_Data
    }
}
