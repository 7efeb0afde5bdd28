package cn.jpush.android.cell;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One CDMA cell as CellInfoCollector reads it: base station, network and system ids, the mobile
 * country code and a type name. toString gives the fields as JSON object text.
 */
public class CdmaCellInfo {
	private int baseStationId;
	private int networkId;
	private int systemId;
	private int mobileCountryCode;
	private String type;

	public void setBaseStationId(int baseStationId) {
		this.baseStationId = baseStationId;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public void setMobileCountryCode(int mobileCountryCode) {
		this.mobileCountryCode = mobileCountryCode;
	}

	public void setType(String type) {
		this.type = type;
	}

	public JSONObject toJsonObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("baseStationId", baseStationId);
			object.put("networkId", networkId);
			object.put("systemId", systemId);
			object.put("mobileCountryCode", mobileCountryCode);
			// A null type is written as an empty string, so the "type" key is always present.
			object.put("type", type == null ? "" : type);
		} catch (JSONException e) {
			// keys are never null, so put does not fail
		}
		return object;
	}

	public JSONArray toJsonArray() {
		// Builds a new one-element array around a fresh object on every call.
		return new JSONArray().put(toJsonObject());
	}

	@Override
	public String toString() {
		return toJsonObject().toString();
	}
}
