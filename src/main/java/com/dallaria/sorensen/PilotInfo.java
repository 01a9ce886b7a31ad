package com.dallaria.sorensen;

/**
 * Pilot and glider data as stored in a GPS and in an IGC header. Strings start empty, never null.
 */
class PilotInfo {
    String name = "";
    String gliderType = "";
    String gliderId = "";
    String competitionClass = "";
    String competitionId = "";
    String site = "";
    String contactInfo = "";
    String club = "";
    String licenceNumber = "";
    String connectionType = "";
}
