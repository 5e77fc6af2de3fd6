/*
 * Holds one face's scores as public mutable fields: a gender score, eight emotion scores and an
 * Attractiveness value, with no checks or behavior.
 */
package com.beltelor.multifacetrackerlib.bean;

public class FaceAttributeScore {
    public float gender_score;
    public float emotion_neutral;
    public float emotion_happy;
    public float emotion_sad;
    public float emotion_surprised;
    public float emotion_afraid;
    public float emotion_disgusted;
    public float emotion_angry;
    public float emotion_contempt;
    public Attractiveness attractiveness;
}
