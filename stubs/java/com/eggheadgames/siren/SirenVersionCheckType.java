// Stand-in for Siren's SirenVersionCheckType.
package com.eggheadgames.siren;

/** When the version file is read: each time checkVersion is called. */
public enum SirenVersionCheckType {
    IMMEDIATELY
}
