/*
 * Who may change a mind's AI profile, besides operators and the world's host: HYBRID, the mind's
 * own players and those on the allowlist; GLOBAL_ALLOWLIST, those on the allowlist;
 * PER_MIND_ALLOWLIST, the mind's own players; OP_ONLY, nobody else. Names go on the wire.
 */
package com.sx.sporeaimod.ai;

public enum MindAIProfilePermissionMode { HYBRID, GLOBAL_ALLOWLIST, PER_MIND_ALLOWLIST, OP_ONLY }
