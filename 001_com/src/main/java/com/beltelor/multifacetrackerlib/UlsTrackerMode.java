/*
 * Lists four tracker modes as plain constants with no fields or behavior.
 */
package com.beltelor.multifacetrackerlib;

public enum UlsTrackerMode {
    TRACK_COMBINED,TRACK_FACE_AND_POSE, TRACK_FACE, TRACK_FACE_AND_PUPILS;



}
