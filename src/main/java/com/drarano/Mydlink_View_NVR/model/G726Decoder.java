package com.drarano.Mydlink_View_NVR.model;

/**
 * Declares no members, and nothing refers to it.
 */
public class G726Decoder {
}
