/*
 * Which side of the device a camera faces.
 */
package com.hw.hanvonpentech;

public enum CameraFacing {
  BACK, FRONT
}
