/* How the AI routed a player's prompt: a plain reply, or a reply meant to act in the world. */
package com.sx.sporeaimod.ai;

public enum PromptRouteDecision { REPLY, ACTION }
