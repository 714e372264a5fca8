// Stand-in for the map SDK's overlay base class.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
