/*
 * Distance classes for a ranged beacon, from unknown through nearest to farthest.
 */
package com.zalnobex.ibeacon;

/**
 * The ordinal is what the game receives as _range, so the order is fixed.
 */
enum BeaconRange {
    UNKNOWN, IMMEDIATE, NEAR, FAR
}
