/* What a managed deployment of a mind's units is for: PERSONAL, the mind's own ends. */
package com.sx.sporeaimod;

public enum DeploymentPurpose { PERSONAL }
