// Plain stand-in for the Mbridge (Mintegral) SDK (not the real SDK).
package com.mbridge.msdk;

import android.content.Context;

public interface MBridgeSDK {
    void setConsentStatus(Context context);
}
