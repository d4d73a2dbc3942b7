/* How two minds stand to each other: at peace, or in open conflict. */
package com.sx.sporeaimod;

public enum MindRelationState { PEACE, CONFLICT }
