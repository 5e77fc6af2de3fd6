package com.beltelor.multifacetrackerlib.bean;

/**
 * Attractiveness score named by FaceAttributeScore; nothing reads a member of it.
 */
public class Attractiveness {
}
