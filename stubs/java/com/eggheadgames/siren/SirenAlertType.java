// Stand-in for Siren's SirenAlertType.
package com.eggheadgames.siren;

/** How an update is offered: only "Update"; "Update" or "Next time"; "Update" or skip it; not at all. */
public enum SirenAlertType {
    FORCE, OPTION, SKIP, NONE
}
