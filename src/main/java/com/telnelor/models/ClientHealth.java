package com.telnelor.models;

/**
 * Type of ProfileFragment's currentClientHealth field. The health card itself is filled straight
 * from the client-health answer, read as a Map (grade/tier_info or health_score/health_level,
 * protocols, last_check), so no member of this class is read or written anywhere.
 */
public class ClientHealth {
}
