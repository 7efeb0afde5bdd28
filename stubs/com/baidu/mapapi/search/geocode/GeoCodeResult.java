// Stand-in for the Baidu search SDK's GeoCodeResult (forward geocoding result; the app never
// asks for one, so it carries nothing).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
