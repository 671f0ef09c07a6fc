package com.cynovik;

/**
 * Type of DeviceInfo's serialVersion field, which nothing sets.
 */
public class SerialVersion {
}
