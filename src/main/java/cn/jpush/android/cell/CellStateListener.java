package cn.jpush.android.cell;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Listens for signal strength and cell location changes for a CellInfoCollector: keeps the
 * collector's signalStrength current (GSM ASU, or CDMA dBm on CDMA networks) and, when the cell
 * changes, clears cdmaQueried so that the collector reads the cell location again.
 */
public class CellStateListener extends PhoneStateListener {
	private final CellInfoCollector collector;

	public CellStateListener(CellInfoCollector collector) {
		this.collector = collector;
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		if (signalStrength == null) {
			return;
		}
		// The unit depends on the network: GSM gives ASU and CDMA gives dBm. Readers of
		// signalStrength cannot tell which one they hold.
		collector.signalStrength = signalStrength.isGsm() ? signalStrength.getGsmSignalStrength()
				: signalStrength.getCdmaDbm();
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		// Any cell change clears the flag, whatever kind of location it is. The location argument
		// itself is not read.
		CellInfoCollector.resetCdmaQueried(collector, false);
	}
}
