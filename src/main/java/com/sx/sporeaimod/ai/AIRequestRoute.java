/*
 * Which provider carried a request: the global one (the DeepSeek section) or a mind's independent
 * provider profile. Names are shown as spore_ai.tokens.route.NAME; ordinals go on the wire.
 */
package com.sx.sporeaimod.ai;

public enum AIRequestRoute { GLOBAL, INDEPENDENT }
