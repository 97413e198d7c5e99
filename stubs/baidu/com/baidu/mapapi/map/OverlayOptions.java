/*
 * Stand-in for the Baidu map SDK. Base of the things that can be added to a map with
 * BaiduMap.addOverlay.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
